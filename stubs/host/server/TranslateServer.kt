// Stand-in for the translation server: word by word between Chinese and English from words.txt
// (unknown words kept), and the audio its answers point to, a tone as long as the text.
package server

import java.io.File
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

object TranslateServer {
    private val pairs = File("stubs/host/server/words.txt").readLines().map { it.split('=') }
    private val zhToEn = pairs.associate { it[0] to it[1] }
    private val enToZh = pairs.associate { it[1].lowercase() to it[0] }

    val url: String by lazy { serve(mapOf("/translate" to ::translate, "/audio" to { f -> Answer(200, wav(f["q"].orEmpty())) })) }

    private fun translate(fields: Map<String, String>): Answer {
        val q = fields["q"].orEmpty()
        val zh = Regex("\\p{IsHan}").containsMatchIn(q)
        val result = if (zh) {
            Regex("\\p{IsHan}+").replace(q) { " ${words(it.value).joinToString(" ")} " }.trim().replace(Regex(" +"), " ")
        } else {
            Regex("[A-Za-z]+").replace(q) { enToZh[it.value.lowercase()] ?: it.value }.replace(Regex("(?<=\\p{IsHan}) +(?=\\p{IsHan})"), "")
        }
        return json(200, JSONObject().put("translation", result)
            .put("from", if (zh) "zh" else "en").put("to", if (zh) "en" else "zh")
            .put("speakUrl", audioUrl(q)).put("tSpeakUrl", audioUrl(result)))
    }

    /** Longest known word first; an unknown character stays as it is. */
    private fun words(s: String): List<String> = if (s.isEmpty()) emptyList() else
        (s.length downTo 1).first { it == 1 || s.take(it) in zhToEn }.let { listOf(zhToEn[s.take(it)] ?: s.take(it)) + words(s.drop(it)) }

    private fun audioUrl(text: String) = "$url/audio?q=" + URLEncoder.encode(text, "UTF-8")

    /** 8 kHz 8-bit WAV: 0.3 s plus 0.1 s a character of a square tone. */
    private fun wav(text: String): ByteArray {
        val n = 800 * (3 + text.length)
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        for (i in 0 until n) b.put(if (i / 9 % 2 == 0) -56 else 56)
        return b.array()
    }
}
