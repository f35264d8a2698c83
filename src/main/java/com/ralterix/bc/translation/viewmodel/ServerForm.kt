/*
 * Sends form POSTs with OkHttp for view models and turns the JSON answer or any failure into a
 * callback.
 */
package com.ralterix.bc.translation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * One client serves all requests, so they share its connection pool.
 */
private val client = OkHttpClient()

/** 在 IO 线程以表单请求服务器：JSON 答复交给 onAnswer，出错的原因(含服务器的 error)交给 onError */
internal fun ViewModel.postForm(url: String, vararg fields: Pair<String, String>, onError: (String?) -> Unit, onAnswer: (JSONObject) -> Unit) {
    viewModelScope.launch {
        try {
            // The blocking call runs on Dispatchers.IO, and both callbacks run back on
            // viewModelScope's main dispatcher. Exceptions thrown by onAnswer itself are also
            // caught.
            onAnswer(withContext(Dispatchers.IO) { post(url, fields) })
        } catch (e: Exception) {
            onError(e.message)
        }
    }
}

private fun post(url: String, fields: Array<out Pair<String, String>>): JSONObject {
    val body = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.build()
    client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
        val text = response.body!!.string()
        if (!response.isSuccessful) {
            // On a failed status, the server's JSON "error" field becomes the message; without one
            // it falls back to, for example, "HTTP 500".
            throw IOException(runCatching { JSONObject(text).getString("error") }.getOrDefault("HTTP ${response.code}"))
        }
        return JSONObject(text)
    }
}
