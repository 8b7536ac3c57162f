// Stand-in for the Facebook SDK's session: there is never a login in progress, so no activity
// result belongs to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
    private static final Session sActiveSession = new Session();

    /**
     * Never null here, unlike in the Facebook SDK.
     */
    public static Session getActiveSession() {
        return sActiveSession;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
