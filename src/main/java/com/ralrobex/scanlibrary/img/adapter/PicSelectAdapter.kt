package com.ralrobex.scanlibrary.img.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.scanlibrary.img.DirectoryInfoBean

class PicSelectAdapter(private val list: ArrayList<DirectoryInfoBean>, private val activity: Activity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnItemSelectClickListener {
        fun selectIndex(bean: ArrayList<DirectoryInfoBean>)
    }

    fun setOnItemSelectClickListener(listener: OnItemSelectClickListener) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun getItemCount() = list.size
}
