/*
 * Stand-in for the ST25 SDK's logger: the maker's library can't be had here.
 */
package com.st.st25sdk;

import android.util.Log;

public class STLog {
    public static void e(String message) {
        Log.e("ST25SDK", String.valueOf(message));
    }
}
