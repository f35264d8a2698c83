/*
 * Minimal view binding for fragment_menu: inflate builds the view, and the constructor looks up
 * compose_view once, so the layout must contain that id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.viewbinding.ViewBinding
import com.tools.box.R

/** View binding of fragment_menu (written by hand: the build has no binding generator). */
class FragmentMenuBinding private constructor(private val rootView: View) : ViewBinding {
    val composeView: ComposeView = rootView.findViewById(R.id.compose_view)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The defaults inflate with no parent and without attaching, which is how ComposeFragment
         * calls it.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            FragmentMenuBinding(inflater.inflate(R.layout.fragment_menu, parent, attachToParent))
    }
}
