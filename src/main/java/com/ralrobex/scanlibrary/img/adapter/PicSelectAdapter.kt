/*
 * Binds picture rows from a shared list of DirectoryInfoBean, loading each thumbnail with Glide
 * and keeping each bean's isSelect in step with its checkbox. Every checkbox click, and every full
 * onChanged notification, rebuilds the selected subset and passes it to the registered listener.
 * Tapping a picture starts ImgDetailsActivity for a result through the fragment that hosts the
 * grid, passing the path and the row's adapter position.
 */
package com.ralrobex.scanlibrary.img.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.img.DirectoryInfoBean
import com.ralrobex.scanlibrary.img.ImgDetailsActivity

/** The grid of pictures; hands on the selection whenever it or the list changes. */
class PicSelectAdapter(private val list: ArrayList<DirectoryInfoBean>, private val activity: Activity) :
    RecyclerView.Adapter<PicSelectAdapter.Holder>() {
    interface OnItemSelectClickListener {
        fun selectIndex(bean: ArrayList<DirectoryInfoBean>)
    }

    private var listener: OnItemSelectClickListener? = null

    init {
        // Only onChanged is overridden, so notifyDataSetChanged reports the selection again, while
        // item-range notifications do not.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = onSelect()
        })
    }

    fun setOnItemSelectClickListener(listener: OnItemSelectClickListener) {
        this.listener = listener
    }

    private fun onSelect() {
        listener?.selectIndex(list.filterTo(ArrayList()) { it.isSelect })
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val pic: ImageView = view.findViewById(R.id.pic)
        val select: CheckBox = view.findViewById(R.id.select)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.pic_select_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list[position]
        Glide.with(activity).load(bean.path).into(holder.pic)
        // Set from the bean on every bind, so a recycled holder shows this row's state rather than
        // the previous row's.
        holder.select.isChecked = bean.isSelect
        holder.select.setOnClickListener {
            bean.isSelect = holder.select.isChecked
            onSelect()
        }
        holder.pic.setOnClickListener {
            // findFragment needs the view to sit inside a fragment, and that fragment's
            // onActivityResult gets the answer with request code 0.
            it.findFragment<Fragment>().startActivityForResult(Intent(activity, ImgDetailsActivity::class.java)
                .putExtra(ImgDetailsActivity.PATH, bean.path).putExtra(ImgDetailsActivity.POSITION, holder.bindingAdapterPosition), 0)
        }
    }

    override fun getItemCount() = list.size
}
