// Stand-in for the Facebook SDK's app event logger: a sign-in and ad service that is not rebuilt.
// Activation is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Log.d("Facebook", "activateApp " + applicationId);
    }
}
