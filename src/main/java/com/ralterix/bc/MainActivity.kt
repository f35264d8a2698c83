package com.ralterix.bc

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.ralterix.bc.accounts.ui.MenuFragment
import com.tools.box.R

/** The app's start: the tools menu, and the answer of the QR scan that the menu starts. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_container, MenuFragment.getOrCreate()).commit()
        }
    }

    @Deprecated("IntentIntegrator(activity) answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (result.contents != null) {
            AlertDialog.Builder(this).setTitle("扫描结果").setMessage(result.contents).setPositiveButton("确定", null).show()
        }
    }
}
