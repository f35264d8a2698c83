package com.ralterix.bc.translation.viewmodel

import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private val client = OkHttpClient()

/** 以表单请求服务器，返回 JSON；出错时抛出 IOException(带服务器的 error) */
internal fun postForm(url: String, vararg fields: Pair<String, String>): JSONObject {
    val body = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.build()
    client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
        val text = response.body!!.string()
        if (!response.isSuccessful) {
            throw IOException(runCatching { JSONObject(text).getString("error") }.getOrDefault("HTTP ${response.code}"))
        }
        return JSONObject(text)
    }
}
