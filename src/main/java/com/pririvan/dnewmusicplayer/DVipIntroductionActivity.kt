/*
 * Shows the shared config's promotion text as HTML and opens the VIP store page through
 * LinkOpener. The text is read once in onCreate and the VIP id at each tap, so both are
 * FreeMusic's defaults until the Bmob fetch replaces appConfig.
 */
package com.pririvan.dnewmusicplayer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.widget.Button
import android.widget.TextView
import com.pririvan.dnewmusicplayer.util.LinkOpener

/**
 * Shows the configured promotion text and opens the VIP app's store page.
 */
class DVipIntroductionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.d_activity_vip_introduction)
        findViewById<TextView>(R.id.tv_promotion).text =
            Html.fromHtml(DMyApplication.appConfig.promotionHtml ?: "")
        findViewById<Button>(R.id.btn_open_vip).setOnClickListener {
            // A null vipID makes the button do nothing.
            DMyApplication.appConfig.vipID?.let { LinkOpener.open(this, it) }
        }
    }
}
