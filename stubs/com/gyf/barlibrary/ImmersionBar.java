/*
 * Plain stand-in for ImmersionBar (not served at this package): the app only releases it, and no
 * status bar styling is done.
 */
package com.gyf.barlibrary;

import android.app.Activity;

public class ImmersionBar {

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar();
    }

    public void destroy() {
    }
}
