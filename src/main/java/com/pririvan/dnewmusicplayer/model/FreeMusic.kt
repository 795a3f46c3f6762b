/*
 * Settings record stored in Bmob that holds flags and values for updates, sharing, promotion, ads,
 * popups, feedback, the web tab and play quality.
 */
package com.pririvan.dnewmusicplayer.model

import cn.bmob.v3.BmobObject

class FreeMusic : BmobObject() {
    var forcedUpdate: Boolean = false
    var shareID: String? = null
    var promotionID: String? = null
    var vipID: String? = null
    var promotionHtml: String? = null
    var showAD = true
    var popupProbability = 4
    var feedbackProbability = 10
    var isShowWebTab: Boolean = false
    var showUpdate: Boolean = false
    var playQuality = "M500"
}
