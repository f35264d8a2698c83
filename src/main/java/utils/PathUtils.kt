package utils

import android.content.Context
import android.os.Environment
import com.ralrobex.pic_toolslibrary.utils.ToolsContextUtils

object PathUtils {
    /** The app's own Pictures folder on external storage, made when missing. */
    fun getExternalAppPicturesPath(context: Context = ToolsContextUtils.context): String {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        dir.mkdirs()
        return dir.absolutePath
    }
}
