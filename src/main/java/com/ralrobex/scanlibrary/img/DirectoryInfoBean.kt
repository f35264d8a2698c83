/*
 * Holds one file entry: its path, a numeric type code, size, creation time and a selection flag,
 * and prints all five in toString.
 */
package com.ralrobex.scanlibrary.img

import java.io.Serializable

/**
 * 文件
 */
class DirectoryInfoBean : Serializable {
    var path: String = ""

    var pathType = 0

    var fileSize: Long = 0

    var isSelect = false

    var createTime: Long = 0L

    override fun toString(): String {
        return "DirectoryInfoBean(path='$path', pathType=$pathType, fileSize=$fileSize, isSelect=$isSelect, createTime='$createTime')"
    }


}
