// Stand-in for the recognition server (no served package recognises plants or reads text): an HTTP
// server on 127.0.0.1 that gives tokens for its key and secret, refuses other tokens, and answers
// each endpoint from the uploaded picture itself: its colours, brightness and size name the plant,
// animal, note or text, and the processing endpoints return the picture really processed.
package server

import com.ralrobex.scanlibrary.http.HttpApi
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class RecognitionServer(private val key: String, private val secret: String) {
    private val tokens = mutableSetOf<String>()

    /** The paths asked for, in order. */
    val paths = mutableListOf<String>()

    val url = serve(ENDPOINTS.associateWith { path ->
        { fields: Map<String, String> ->
            paths += path
            try {
                json(200, answer(path, fields))
            } catch (e: Exception) {
                json(400, JSONObject().put("error", "${e.message}"))
            }
        }
    })

    private fun answer(path: String, fields: Map<String, String>): JSONObject {
        if (path == HttpApi.tokenUrl) {
            require(fields["client_id"] == key && fields["client_secret"] == secret) { "key 或 secret 错误" }
            return JSONObject().put("access_token", UUID.randomUUID().toString().also { tokens += it })
        }
        require(fields["access_token"] in tokens) { "token 无效" }
        val img = ImageIO.read(Base64.getDecoder().decode(fields["image"]).inputStream()) ?: error("图片格式错误")
        val w = img.width
        val n = w * img.height
        val px = img.getRGB(0, 0, w, img.height, null, 0, w)
        val share = IntArray(8)
        var light = 0L
        val crc = CRC32()
        val hsb = FloatArray(3)
        for (p in px) {
            share[bucket(Color.RGBtoHSB(ch(p, 0), ch(p, 1), ch(p, 2), hsb))]++
            light += (ch(p, 0) + ch(p, 1) + ch(p, 2)) / 3
            crc.update(p)
        }
        val ranked = share.indices.sortedByDescending { share[it] }.filter { share[it] > 0 }.take(3)
        val words = when (path) {
            HttpApi.wordsUrl -> listOf("图片 $w×${img.height}", "平均亮度 ${light / n}", "主色 ${COLOURS[ranked[0]]}色 ${share[ranked[0]] * 100 / n}%")
            HttpApi.formulaUrl -> listOf("$w×${img.height}=$n")
            HttpApi.car_scan_idcard -> listOf("公民身份号码 " + (crc.value * 1000003 % 1_000_000_000_000_000_000L).toString().padStart(18, '1'))
            HttpApi.car_scan_bankcard -> listOf("卡号 62" + (crc.value * 7919 % 100_000_000_000_000L).toString().padStart(14, '0'))
            else -> null
        }
        if (words != null) return JSONObject().put("words_result", JSONArray(words))
        if (path == HttpApi.currencyUrl) return JSONObject().put("currencyName", "人民币").put("currencyDenomination", NOTES[ranked[0]])
        NAMES[path]?.let { names ->
            val result = ranked.map { JSONObject().put("name", names.split(",")[it]).put("score", share[it].toDouble() / n) }
            return JSONObject().put("result", JSONArray(result))
        }
        val out = BufferedImage(w, img.height, BufferedImage.TYPE_INT_RGB)
        out.setRGB(0, 0, w, img.height, process(path.substringAfterLast("/"), px, w, light / n), 0, w)
        return JSONObject().put("image", Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()))
    }

    /** Channel [k] (0 red, 1 green, 2 blue) of the pixel [p]. */
    private fun ch(p: Int, k: Int) = p shr (16 - 8 * k) and 255

    private fun process(op: String, px: IntArray, w: Int, mean: Long) = IntArray(px.size) { i ->
        val c = IntArray(3) { k -> if (op == "moire") blur(px, w, i, k) else ch(px[i], k) }
        val l = (c[0] * 3 + c[1] * 6 + c[2]) / 10
        val m = IntArray(3) { k ->
            when (op) {
                "colourize", "warm" -> l + 40 - 35 * k
                "anime" -> c[k] / 64 * 85
                "dehaze" -> (c[k] - 40) * 255 / 215
                "contrast" -> ((c[k] - mean) * 3 / 2 + mean).toInt()
                "pencil" -> l
                "invert" -> 255 - c[k]
                "moire" -> c[k]
                else -> error("未知处理 $op")
            }.coerceIn(0, 255)
        }
        m[0] shl 16 or (m[1] shl 8) or m[2]
    }

    /** Channel [k] of pixel [i] averaged with its neighbours. */
    private fun blur(px: IntArray, w: Int, i: Int, k: Int): Int {
        var sum = 0
        for (dy in -1..1) for (dx in -1..1) sum += ch(px[(i / w + dy).coerceIn(0, px.size / w - 1) * w + (i % w + dx).coerceIn(0, w - 1)], k)
        return sum / 9
    }

    companion object {
        /** 0..5: red, yellow, green, cyan, blue, purple; 6 light, 7 dark (little colour). */
        private fun bucket(hsb: FloatArray) =
            if (hsb[1] < 0.2f || hsb[2] < 0.15f) (if (hsb[2] > 0.5f) 6 else 7) else (hsb[0] * 6 + 0.5f).toInt() % 6

        private const val COLOURS = "红黄绿青蓝紫白黑"
        private val NOTES = listOf("100元", "20元", "50元", "1元", "10元", "5元", "1元", "1元")
        private val NAMES = mapOf(
            HttpApi.plantUrl to "玫瑰,向日葵,绿萝,铜钱草,绣球花,薰衣草,茉莉,黑松",
            HttpApi.ingredientUrl to "番茄,香蕉,西兰花,青椒,蓝莓,茄子,白萝卜,黑木耳",
            HttpApi.animalUrl to "红狐,狮子,树蛙,翠鸟,蓝孔雀,火烈鸟,白鹭,黑熊",
            HttpApi.redWineUrl to "赤霞珠,霞多丽,长相思,雷司令,品丽珠,梅洛,白诗南,西拉",
            HttpApi.generalUrl to COLOURS.map { it + "色物体" }.joinToString(","),
        )

        private val ENDPOINTS = NAMES.keys + listOf(HttpApi.tokenUrl, HttpApi.currencyUrl, HttpApi.wordsUrl, HttpApi.formulaUrl,
            HttpApi.car_scan_idcard, HttpApi.car_scan_bankcard, HttpApi.discerncolourizeUrl, HttpApi.stylePeopleUrl, HttpApi.dehazeUrl,
            HttpApi.contrast_enhanceUrl, HttpApi.remove_moireUrl) + listOf("pencil", "warm", "invert").map { HttpApi.styleTransUrl + "/" + it }

        /** Starts one for the app's key and secret and points the app's setting at it. */
        fun start() = RecognitionServer(HttpApi.discernWordsAPIKey, HttpApi.discernWordsSecretKey)
            .also { System.setProperty("bc.recognition.server", it.url) }
    }
}
