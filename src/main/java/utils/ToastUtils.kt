/*
 * Shows short toasts through the context that ToolsContextUtils holds, so callers pass none.
 */
package utils

import android.widget.Toast
import com.ralrobex.pic_toolslibrary.utils.ToolsContextUtils

object ToastUtils {
    fun show(text: String) {
        Toast.makeText(ToolsContextUtils.context, text, Toast.LENGTH_SHORT).show()
    }
}
