package com.pririvan.dnewmusicplayer.util

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.pririvan.dnewmusicplayer.DMyApplication

/**
 * Asks for an update. Its button opens this app's store page and leaves the dialog up; only an
 * update that is not forced can be put off or dismissed.
 */
class UpdateDialog(private val activity: Activity) {
    fun show() {
        val forced = DMyApplication.appConfig.forcedUpdate
        val builder = AlertDialog.Builder(activity)
            .setTitle("New version")
            .setMessage("A new version is available, please update.")
            .setCancelable(!forced)
            .setPositiveButton("Update", null)
        if (!forced) {
            builder.setNegativeButton("Later", null)
        }
        builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            LinkOpener.open(activity, activity.packageName)
        }
    }
}
