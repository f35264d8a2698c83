// Stand-in for the essay correction server: marks an English essay from its own text (word and
// sentence counts, sentences without a capital, a lone lower-case "i", repeated words) for a grade.
package server

import org.json.JSONArray
import org.json.JSONObject

object CorrectServer {
    /** Grades and the words an essay of that grade should have at least. */
    private val minWords = mapOf("小学" to 30, "初中" to 60, "高中" to 100, "大学" to 150)

    val url: String by lazy { serve(mapOf("/correct" to ::correct)) }

    private fun correct(fields: Map<String, String>): Answer {
        val essay = fields["essay"].orEmpty()
        val grade = fields["grade"].orEmpty()
        val words = Regex("[A-Za-z']+").findAll(essay).count()
        if (words == 0) return json(400, JSONObject().put("error", "作文中没有英文单词"))
        val least = minWords[grade] ?: return json(400, JSONObject().put("error", "未知的年级：$grade"))
        val sentences = essay.trim().split(Regex("(?<=[.!?])\\s+"))
        val comments = mutableListOf("共${words}个单词、${sentences.size}个句子，${grade}作文建议至少${least}个单词")
        val lowerStarts = sentences.filter { it.first().isLowerCase() }
        val loneI = Regex("\\bi\\b").findAll(essay).count()
        val repeats = Regex("\\b([A-Za-z]+)\\s+\\1\\b", RegexOption.IGNORE_CASE).findAll(essay).map { it.value }.toList()
        if (lowerStarts.isNotEmpty()) comments += "${lowerStarts.size}个句子没有以大写字母开头，如：${lowerStarts.first().take(30)}"
        if (loneI > 0) comments += "单独的 i 应大写为 I（${loneI}处）"
        if (repeats.isNotEmpty()) comments += "重复的单词：${repeats.joinToString("，")}"
        if (comments.size == 1) comments += "没有发现大小写和重复用词的问题"
        // Higher grades lose more for each mistake; a short essay loses up to 30.
        val mistakes = lowerStarts.size + loneI + repeats.size
        val short = maxOf(0, least - words) * 30 / least
        val score = (100 - mistakes * (3 + minWords.keys.indexOf(grade)) - short).coerceIn(0, 100)
        return json(200, JSONObject().put("score", score).put("comments", JSONArray(comments)))
    }
}
