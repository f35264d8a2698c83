package com.ralrobex.scanlibrary.http

import androidx.lifecycle.ViewModel

class DiscernViewMode : ViewModel() {
    fun getDiscernToken(key: String, secret: String) {}
    fun toUploadWordInfo(token: String, path: String, viewType: Int) {}
    fun toUploadCurrency(token: String, path: String, viewType: Int) {}
    fun toUploadFormulaInfo(token: String, path: String, viewType: Int) {}
    fun getPicspecial(token: String, path: String, viewType: Int, url: String) {}
    fun getRedWine(token: String, path: String, viewType: Int) {}
    fun getIDcardInfo(token: String, path: String, viewType: Int, url: String, side: String) {}
    fun getBankCardInfo(token: String, path: String, viewType: Int, url: String) {}
    fun toUploadPicInfo(token: String, path: String, viewType: Int) {}
}
