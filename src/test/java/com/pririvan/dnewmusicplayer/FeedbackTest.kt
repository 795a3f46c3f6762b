/*
 * Tests DFeedbackActivity against the Bmob table that TestHost.start empties. An empty submit
 * shows a toast, saves nothing and keeps the screen open. A filled submit saves one FeedbackInfo
 * row with the text and the package name, then finishes the screen.
 */
package com.pririvan.dnewmusicplayer

import android.widget.EditText
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import com.pririvan.dnewmusicplayer.dfeedback.DFeedbackActivity
import com.pririvan.dnewmusicplayer.model.FeedbackInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @Before
    fun setUp() = TestHost.start()

    private fun savedFeedback(): List<FeedbackInfo> {
        var rows: List<FeedbackInfo> = emptyList()
        // rows is returned right after findObjects, so it only holds results if done runs before
        // findObjects returns, as it does here. Otherwise the list is empty.
        BmobQuery<FeedbackInfo>().findObjects(object : FindListener<FeedbackInfo>() {
            override fun done(result: List<FeedbackInfo>?, e: BmobException?) {
                rows = result.orEmpty()
            }
        })
        return rows
    }

    @Test
    fun feedbackTextIsSavedAsARowAndEmptyTextIsRefused() {
        val screen = Robolectric.buildActivity(DFeedbackActivity::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.btn_submit).performClick()
        TestHost.waitFor { ShadowToast.showedToast("Please fill in your specific feedback and we will process it as soon as possible.") }
        assertTrue(savedFeedback().isEmpty())
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.et_feedback).setText("More songs, please")
        screen.findViewById<android.view.View>(R.id.btn_submit).performClick()
        // single fails on zero or several rows, so one submit must save exactly one row.
        val row = savedFeedback().single()
        assertEquals("More songs, please", row.feedbackText)
        assertEquals(screen.packageName, row.applicationId)
        assertTrue(screen.isFinishing)
    }
}
