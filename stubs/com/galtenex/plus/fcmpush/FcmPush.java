// Stand-in for the app's Firebase Cloud Messaging client (the Firebase SDK can't be had here).
// Global starts it only when a Firebase class is present, which it never is on this host; with no
// Firebase there is no token.
package com.galtenex.plus.fcmpush;

import com.galtenex.plus.app.Global;

public class FcmPush {

    public static void init(Global application) {
    }

    public static String getToken() {
        return null;
    }
}
