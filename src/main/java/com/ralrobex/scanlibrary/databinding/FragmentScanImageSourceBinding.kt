/*
 * Holds the views of fragment_scan_image_source, each found by id once when inflate builds the
 * binding; getRoot returns the inflated view. inflate passes parent and attachToParent straight to
 * LayoutInflater. When attached, the view returned is the parent itself, so the lookups search the
 * whole parent.
 */
package com.ralrobex.scanlibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.ralrobex.scanlibrary.R

/** View binding of fragment_scan_image_source (written by hand: the build has no binding generator). */
class FragmentScanImageSourceBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The properties are non-null, so a missing id fails at construction rather than on later use.
     */
    val imageSourceList: RecyclerView = rootView.findViewById(R.id.image_source_list)
    val emptyLayout: View = rootView.findViewById(R.id.empty_layout)
    val selectNum: TextView = rootView.findViewById(R.id.select_num)
    val selectAll: View = rootView.findViewById(R.id.select_all)
    val selectCancel: View = rootView.findViewById(R.id.select_cancel)
    val sourceDeleteBt: View = rootView.findViewById(R.id.source_delete_bt)
    val sourceRecoverBt: View = rootView.findViewById(R.id.source_recover_bt)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            FragmentScanImageSourceBinding(inflater.inflate(R.layout.fragment_scan_image_source, parent, attachToParent))
    }
}
