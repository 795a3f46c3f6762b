/*
 * Global debounce: a click 1–999 ms after the last accepted click is throttled. For example, with
 * a click accepted at 5000, a click at 5400 is throttled and one at 6000 is accepted.
 */
package com.pririvan.dnewmusicplayer.util

object ClickThrottle {
    private var lastClickTime: Long = 0
    private var intervalMillis: Int = 1000
    fun isThrottled(): Boolean {    //debounce
        val time = System.currentTimeMillis()
        val elapsed = time - lastClickTime
        // Throttled clicks do not update lastClickTime, so they never extend the window. An
        // elapsed time of 0, or a negative one, is accepted.
        if (1 <= elapsed && elapsed <= intervalMillis - 1L) {
            return true
        }
        lastClickTime = time
        return false
    }
}
