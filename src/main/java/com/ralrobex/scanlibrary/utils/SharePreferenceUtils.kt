package com.ralrobex.scanlibrary.utils

import android.annotation.SuppressLint
import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Boolean kept in the app's shared preferences under [key], used as a `by` delegate.
 * [setContext] must be called before the first read or write.
 */
class SharePreferenceUtils(private val key: String, private val default: Boolean) : ReadWriteProperty<Any?, Boolean> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
        preferences().getBoolean(key, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        preferences().edit().putBoolean(key, value).apply()
    }

    companion object {
        private const val FILE_NAME = "share_data"

        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        fun setContext(context: Context) {
            this.context = context.applicationContext
        }

        private fun preferences() =
            context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }
}
