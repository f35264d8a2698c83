package tips

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.tools.box.R

/**
 * A notice at the top of the screen that tells why a permission is asked for. It closes itself
 * after the timeout, or through [dismiss]. Only one notice is shown at a time.
 */
class PermissionTipDialog private constructor(private val activity: Activity) {
    private var title = ""
    private var message = ""
    private var titleColor = 0
    private var timeout = 0L

    fun setTitle(title: String) = apply { this.title = title }

    fun setMessage(message: String) = apply { this.message = message }

    fun setTitleColor(color: Int) = apply { titleColor = color }

    fun setTimeout(ms: Long) = apply { timeout = ms }

    fun show() {
        dismiss()
        val dialog = Dialog(activity, R.style.dialog)
        dialog.setContentView(R.layout.permission_tip_dialog)
        dialog.findViewById<TextView>(R.id.tip_title).apply { text = title; setTextColor(titleColor) }
        dialog.findViewById<TextView>(R.id.tip_message).text = message
        dialog.window?.apply {
            setGravity(Gravity.TOP)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // The notice stays on top while the consent dialog below it takes the touches.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.show()
        current = dialog
        if (timeout > 0) handler.postDelayed({ dismiss() }, timeout)
    }

    companion object {
        private val handler = Handler(Looper.getMainLooper())
        private var current: Dialog? = null

        fun create(activity: Activity) = PermissionTipDialog(activity)

        fun dismiss() {
            handler.removeCallbacksAndMessages(null)
            current?.takeIf { it.isShowing }?.dismiss()
            current = null
        }
    }
}
