/*
 * A dialog that inflates and binds its own layout in each constructor and then exposes the delete,
 * save and message text views. Callers fill in the text and attach click listeners through these
 * getters.
 */
package com.ralrobex.scanlibrary.img

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.databinding.DataBindingUtil

import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.databinding.DisposeDialogLayoutBinding

/**
 * 提示删除/保存弹窗
 */
class DisposeDialog : Dialog {
    private var mContext:Context
    private var dataBind:DisposeDialogLayoutBinding? = null

    public constructor(context: Context) : super(context){
        mContext = context
        initView()
    }

    public constructor(context: Context, themeResId:Int) : super(context, themeResId){
        mContext = context
        initView()
    }

    public constructor(context: Context, cancelable:Boolean, cancelListener: DialogInterface.OnCancelListener?)
            : super(context, cancelable, cancelListener){
        mContext = context
        initView()
    }
    private fun initView() {
        // The layout is inflated with no parent, so the root view's layout parameters are not
        // applied from a container.
        val rootView:View = LayoutInflater.from(mContext).inflate(R.layout.dispose_dialog_layout, null)
        // The binding is stored so the getters below can reach the views; if it came back null,
        // setContentView would throw on the non-null assertion.
        dataBind = DataBindingUtil.bind(rootView)

        setContentView(dataBind?.root!!)

    }

    fun getDeleteText(): TextView {
        return dataBind?.textDelete!!
    }
    fun getSaveText(): TextView {
        return dataBind?.textSave!!
    }

   fun getTipsText(): TextView {
       return dataBind?.txtMsg!!
   }
}
