/*
 * Hosts three tabs in main_container, and each tab click replaces the current fragment. The menu
 * comes from MenuFragment.getOrCreate, while the translation and correction screens are built new
 * on every click. The activity also receives the result of a ZXing IntentIntegrator scan and shows
 * the scanned text in a dialog.
 */
package com.ralterix.bc

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator
import com.ralterix.bc.accounts.ui.MenuFragment
import com.ralterix.bc.translation.ui.ArticleCorrectionFragment
import com.ralterix.bc.translation.ui.TextTranslationFragment
import com.tools.box.R

/** The app's start: the tools menu, and the answer of the QR scan that the menu starts. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was shown.
        if (savedInstanceState == null) {
            show(MenuFragment.getOrCreate())
        }
        findViewById<View>(R.id.tab_tools).setOnClickListener { show(MenuFragment.getOrCreate()) }
        findViewById<View>(R.id.tab_translate).setOnClickListener { show(TextTranslationFragment()) }
        findViewById<View>(R.id.tab_correct).setOnClickListener { show(ArticleCorrectionFragment()) }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }

    @Deprecated("IntentIntegrator(activity) answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // A null parse means the result is not a scan answer, so it goes to the normal handling.
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // contents is null when the scan was cancelled, and then no dialog is shown.
        if (result.contents != null) {
            AlertDialog.Builder(this).setTitle("扫描结果").setMessage(result.contents).setPositiveButton("确定", null).show()
        }
    }
}
