// Stand-in for the recognition server (no served package recognises plants or reads text): an HTTP
// server on 127.0.0.1 that gives tokens for its key and secret, refuses other tokens, and answers
// each endpoint from the uploaded picture itself: its colours, brightness and size name the plant,
// animal, note or text, and the processing endpoints return the picture really processed.
package recognition

import com.ralrobex.scanlibrary.http.HttpApi
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class RecognitionServer(private val key: String, private val secret: String) : AutoCloseable {
    private val tokens = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { ex ->
            val form = (ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().decodeToString()).split("&")
                .filter { "=" in it }.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val answer = try {
                answer(ex.requestURI.path, form)
            } catch (e: Exception) {
                JSONObject().put("error_msg", "${e.message}")
            }
            val bytes = answer.toString().toByteArray()
            ex.sendResponseHeaders(if (answer.has("error_msg")) 400 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(path: String, form: Map<String, String>): JSONObject {
        if (path == HttpApi.tokenUrl) {
            require(form["client_id"] == key && form["client_secret"] == secret) { "key 或 secret 错误" }
            return JSONObject().put("access_token", UUID.randomUUID().toString().also { tokens += it })
        }
        require(form["access_token"] in tokens) { "token 无效" }
        val img = ImageIO.read(Base64.getDecoder().decode(form["image"]).inputStream()) ?: error("图片格式错误")
        val share = IntArray(8)
        var light = 0L
        img.pixels().forEach { (r, g, b) -> share[bucket(r, g, b)]++; light += (r + g + b) / 3 }
        val n = img.width * img.height
        val ranked = share.indices.sortedByDescending { share[it] }.filter { share[it] > 0 }.take(3)
        val crc = CRC32().apply { img.pixels().forEach { update(it.sum()) } }.value
        val words = when (path) {
            HttpApi.wordsUrl -> listOf("图片 ${img.width}×${img.height}", "平均亮度 ${light / n}", "主色 ${COLOURS[ranked[0]]}色 ${share[ranked[0]] * 100 / n}%")
            HttpApi.formulaUrl -> listOf("${img.width}×${img.height}=$n")
            HttpApi.car_scan_idcard -> listOf("公民身份号码 " + (crc * 1000003 % 1_000_000_000_000_000_000L).toString().padStart(18, '1'))
            HttpApi.car_scan_bankcard -> listOf("卡号 62" + (crc * 7919 % 100_000_000_000_000L).toString().padStart(14, '0'))
            else -> null
        }
        if (words != null) return JSONObject().put("words_result", JSONArray(words))
        if (path == HttpApi.currencyUrl) return JSONObject().put("currencyName", "人民币").put("currencyDenomination", NOTES[ranked[0]])
        NAMES[path]?.let { names ->
            val result = ranked.map { JSONObject().put("name", names.split(",")[it]).put("score", share[it].toDouble() / n) }
            return JSONObject().put("result", JSONArray(result))
        }
        val out = process(path.substringAfterLast("/") + form["option"].orEmpty(), img, light / n)
        return JSONObject().put("image", Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()))
    }

    /** The picture's pixels as (r, g, b). */
    private fun BufferedImage.pixels() = (0 until height).asSequence().flatMap { y ->
        (0 until width).asSequence().map { x -> getRGB(x, y).let { intArrayOf(it shr 16 and 255, it shr 8 and 255, it and 255) } }
    }

    private fun process(op: String, img: BufferedImage, mean: Long): BufferedImage {
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val (r, g, b) = if (op == "moire") blur(img, x, y) else Color(img.getRGB(x, y)).run { intArrayOf(red, green, blue) }
            val l = (r * 3 + g * 6 + b) / 10
            val rgb = when (op) {
                "colourize", "stylewarm" -> intArrayOf(l + 40, l + 10, l - 30)
                "anime" -> intArrayOf(r / 64 * 85, g / 64 * 85, b / 64 * 85)
                "dehaze" -> intArrayOf(r, g, b).map { (it - 40) * 255 / 215 }.toIntArray()
                "contrast" -> intArrayOf(r, g, b).map { ((it - mean) * 3 / 2 + mean).toInt() }.toIntArray()
                "stylepencil" -> intArrayOf(l, l, l)
                "styleinvert" -> intArrayOf(255 - r, 255 - g, 255 - b)
                "moire" -> intArrayOf(r, g, b)
                else -> error("未知处理 $op")
            }.map { it.coerceIn(0, 255) }
            out.setRGB(x, y, Color(rgb[0], rgb[1], rgb[2]).rgb)
        }
        return out
    }

    private fun blur(img: BufferedImage, x: Int, y: Int): IntArray {
        val sum = IntArray(3)
        for (dy in -1..1) for (dx in -1..1) {
            val c = Color(img.getRGB((x + dx).coerceIn(0, img.width - 1), (y + dy).coerceIn(0, img.height - 1)))
            sum[0] += c.red; sum[1] += c.green; sum[2] += c.blue
        }
        return sum.map { it / 9 }.toIntArray()
    }

    override fun close() = server.stop(0)

    companion object {
        /** 0..5: red, yellow, green, cyan, blue, purple; 6 light, 7 dark (little colour). */
        fun bucket(r: Int, g: Int, b: Int): Int {
            val hsb = Color.RGBtoHSB(r, g, b, null)
            return if (hsb[1] < 0.2f || hsb[2] < 0.15f) (if (hsb[2] > 0.5f) 6 else 7) else (hsb[0] * 6 + 0.5f).toInt() % 6
        }

        private const val COLOURS = "红黄绿青蓝紫白黑"
        private val NOTES = listOf("100元", "20元", "50元", "1元", "10元", "5元", "1元", "1元")
        private val NAMES = mapOf(
            HttpApi.plantUrl to "玫瑰,向日葵,绿萝,铜钱草,绣球花,薰衣草,茉莉,黑松",
            HttpApi.ingredientUrl to "番茄,香蕉,西兰花,青椒,蓝莓,茄子,白萝卜,黑木耳",
            HttpApi.animalUrl to "红狐,狮子,树蛙,翠鸟,蓝孔雀,火烈鸟,白鹭,黑熊",
            HttpApi.redWineUrl to "赤霞珠,霞多丽,长相思,雷司令,品丽珠,梅洛,白诗南,西拉",
            HttpApi.generalUrl to COLOURS.map { it + "色物体" }.joinToString(","),
        )

        /** Starts one for the app's key and secret and points HttpApi's setting at it. */
        fun start() = RecognitionServer(HttpApi.discernWordsAPIKey, HttpApi.discernWordsSecretKey)
            .also { System.setProperty("recognition.server", it.url) }
    }
}
