/*
 * Shows recognition results in discern_tips_dialog. Each setter turns one kind of answer into
 * text, and fill puts that text in tips_text and loads the photo at pic with Glide.
 */
package com.ralrobex.scanlibrary.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.bean.CurrencyInfoBean
import com.ralrobex.scanlibrary.bean.DiscernInfoBean
import com.ralrobex.scanlibrary.bean.WordInfoBean

/** The photo that was recognised and what the server answered about it. */
class DiscernTipsDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    init {
        setContentView(R.layout.discern_tips_dialog)
    }

    /**
     * One line per guess, with the score as a whole percent rounded down: a score of 0.876 gives
     * "rose  可信度 87%".
     */
    fun setInfoData(list: ArrayList<DiscernInfoBean>, pic: String) =
        fill(list.joinToString("\n") { it.name + "  可信度 " + (it.score * 100).toInt() + "%" }, pic)

    fun setWordsInfoData(words: WordInfoBean, pic: String) = fill(words.words_result.joinToString("\n"), pic)

    fun setCurrencyData(info: CurrencyInfoBean, pic: String) = fill(info.currencyName + " " + info.currencyDenomination, pic)

    private fun fill(text: String, pic: String) {
        findViewById<TextView>(R.id.tips_text).text = text
        Glide.with(context).load(pic).into(findViewById<ImageView>(R.id.tips_pic))
    }
}
