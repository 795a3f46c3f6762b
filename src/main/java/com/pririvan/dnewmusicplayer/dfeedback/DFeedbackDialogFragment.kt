/*
 * Builds an AlertDialog whose positive button starts DFeedbackActivity from the fragment's
 * context. The negative button has no listener, so it only dismisses the dialog.
 */
package com.pririvan.dnewmusicplayer.dfeedback

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

/**
 * Offered after a download: asks for feedback and opens DFeedbackActivity.
 */
class DFeedbackDialogFragment : DialogFragment() {

    /**
     * requireContext throws when the fragment is not attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage("Did the download work for you? Tell us what you think.")
            .setPositiveButton("Feedback") { _, _ ->
                startActivity(Intent(context, DFeedbackActivity::class.java))
            }
            .setNegativeButton("Not now", null)
            .create()
}
