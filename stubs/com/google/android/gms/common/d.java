/*
 * Plain stand-in for the Play services class that DMusicBrowserService calls under its shrunk
 * name (not served): the call does nothing.
 */
package com.google.android.gms.common;

import android.content.Context;

public class d {
    private static final d INSTANCE = new d();

    public static d a() {
        return INSTANCE;
    }

    public void a(Context context) {
    }
}
