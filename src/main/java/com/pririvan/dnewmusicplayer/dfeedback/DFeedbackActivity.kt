/*
 * Collects free-text feedback on one screen and saves it, with device details, through Bmob.
 * onCreate inflates the layout, wires the back icon and submit button, then hides one text view.
 * Submit passes non-empty text to saveFeedback, which fills a FeedbackInfo and hands it to a
 * SaveCallback. The callback is an inner class, so it can show toasts through this activity and
 * close it on success.
 */
package com.pririvan.dnewmusicplayer.dfeedback

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener

import com.pririvan.dnewmusicplayer.R
import com.pririvan.dnewmusicplayer.model.FeedbackInfo
import com.pririvan.dnewmusicplayer.util.LogUtil
import com.pririvan.dnewmusicplayer.util.ToastUtil

class DFeedbackActivity : AppCompatActivity() {

    private val logTag = LogUtil.tag(DFeedbackActivity::class.java)
    private lateinit var ivBack: ImageView
    private lateinit var etFeedbackText: EditText
    private lateinit var btnSubmit: Button
    private var hiddenTextView: TextView? = null

    /**
     * The view is looked up on every call, and the !! throws if the layout has no view with that
     * id.
     */
    private fun hideHiddenTextView() {
        hiddenTextView = findViewById(R.id.tv_vip_kg_majia_gone)
        hiddenTextView!!.visibility = View.GONE
    }

    /**
     * The back icon and a successful save both come through here, so any code added to this method
     * runs in both cases.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.d_activity_feeback)

        etFeedbackText = findViewById(R.id.et_feedback)

        ivBack = findViewById(R.id.iv_lf_icon)
        ivBack.setOnClickListener {
                onBackPressed()
        }

        btnSubmit = findViewById(R.id.btn_submit)
        btnSubmit.setOnClickListener {

            val feedbackText = etFeedbackText.text.toString()
            // Only the exact empty string is rejected, so text made only of spaces is still saved.
            if (feedbackText != "") {

                // The save runs asynchronously; SaveCallback tells the user how it went.
                saveFeedback(feedbackText)
            } else {
                ToastUtil.show(this, "Please fill in your specific feedback and we will process it as soon as possible.")
            }
        }

        // 隐藏该文本视图
        hideHiddenTextView()
    }

    /**
     * The record is filled when this is called: the package name, Build.PRODUCT and the Android
     * release string; versionNme is a fixed literal and is not read from the package.
     */
    private fun saveFeedback(feedbackText : String) {

        val feedbackInfo = FeedbackInfo()
        feedbackInfo.applicationId = applicationContext.packageName
        feedbackInfo.deviceType = Build.PRODUCT
        feedbackInfo.feedbackText = feedbackText
        feedbackInfo.systemVersion = Build.VERSION.RELEASE
        feedbackInfo.versionNme = "1.0.5"

        feedbackInfo.save(SaveCallback())
    }

    /**
     * Receives the Bmob save result. A null e means success, and the screen closes; otherwise the
     * message and error code are logged under "bmob", and the user is told to try again.
     */
    inner class SaveCallback : SaveListener<String>() {

        override fun done(objectId: String?, e: BmobException?) {

            logResult(objectId, e)
            if (e == null) {
                ToastUtil.show(this@DFeedbackActivity, "Feedback sent successfully")
                onBackPressed()
            } else {
                ToastUtil.showError(this@DFeedbackActivity)
            }
        }

        /**
         * Both lines are logged under the tag "bmob". The failure line joins the message and
         * errorCode with a comma, and a null message is written as the text null.
         */
        private fun logResult(objectId: String?, e: BmobException?) {
            if (e == null) {
                LogUtil.debug("bmob", "发送反馈数据成功")
            } else {
                LogUtil.debug("bmob", "失败：" + e.message + "," + e.errorCode)
            }
        }
    }
}
