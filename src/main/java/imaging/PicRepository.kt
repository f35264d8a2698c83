package imaging

import java.io.File

/** The pictures kept in a folder. */
object PicRepository {
    private val extensions = setOf("jpg", "jpeg", "png", "webp")

    /** Paths of the picture files in [dir], oldest first, so the last one is the newest. */
    fun list(dir: String): List<String> =
        File(dir).listFiles { f -> f.isFile && f.extension.lowercase() in extensions }
            ?.sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
            ?.map { it.absolutePath }
            ?: emptyList()
}
