package com.ralrobex.pic_toolslibrary.utils

import android.annotation.SuppressLint
import android.content.Context

/** Holds the application context that the helpers and the tool screens read. */
object ToolsContextUtils {
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
