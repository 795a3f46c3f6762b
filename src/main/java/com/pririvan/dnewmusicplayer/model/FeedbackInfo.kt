/*
 * Bmob record for user feedback, carrying the message text with device, system and app version
 * details.
 */
package com.pririvan.dnewmusicplayer.model

import cn.bmob.v3.BmobObject

class FeedbackInfo : BmobObject() {
    var feedbackText: String? = null
    var deviceType: String? = null
    var systemVersion: String? = null
    var versionNme: String? = null
    var applicationId: String? = null
}
