/*
 * Connects layout ids and tags to bindings for the single layout it knows, dispose_dialog_layout.
 * A view of that layout is wrapped in DisposeDialogLayoutBinding, and its tag maps back to the
 * layout id. Any other id or tag gives null or 0.
 */
package androidx.databinding

import android.view.View
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.databinding.DisposeDialogLayoutBinding

/** The mapper that DataBindingUtil loads by this name; a Gradle build would generate it. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.dispose_dialog_layout) DisposeDialogLayoutBinding.bind(view) else null

    /**
     * Layouts with several root views are never bound here; every id gives null.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int =
        if (tag == "layout/dispose_dialog_layout_0") R.layout.dispose_dialog_layout else 0

    override fun convertBrIdToString(id: Int): String? = null
}
