package com.ralrobex.scanlibrary.dialog

import android.app.Dialog
import android.content.Context
import com.ralrobex.scanlibrary.bean.CurrencyInfoBean
import com.ralrobex.scanlibrary.bean.DiscernInfoBean
import com.ralrobex.scanlibrary.bean.WordInfoBean

class DiscernTipsDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    fun setInfoData(list: ArrayList<DiscernInfoBean>, pic: String) {}
    fun setWordsInfoData(words: WordInfoBean, pic: String) {}
    fun setCurrencyData(info: CurrencyInfoBean, pic: String) {}
}
