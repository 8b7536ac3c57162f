/*
 * Chooses its layout once in onCreate from the stored acceptance flag. The layout's back button
 * and the system Back both go through onBackPressed.
 */
package com.cyveria.unbornheart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The end user licence agreement. Until it is accepted it is shown with an accept button, and
 * Back leaves the app; once accepted it opens read-only.
 */
public class EulaViewerActivity extends Activity {

    private static final String EULA_ACCEPTED_KEY = "EULA_FTU_ACCEPTED";

    private boolean mAccepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once; accepting finishes this screen, so the flag isn't checked again here.
        mAccepted = preferences().getBoolean(EULA_ACCEPTED_KEY, false);
        if (mAccepted) {
            setContentView(R.layout.eulaviewer2);
        } else {
            setContentView(R.layout.eulaviewer);
        }
    }

    public void acceptClicked(View v) {
        // apply() stores the flag asynchronously, and finish returns to the screen that opened
        // this one.
        preferences().edit().putBoolean(EULA_ACCEPTED_KEY, true).apply();
        finish();
    }

    public void backClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (mAccepted) {
            super.onBackPressed();
        } else {
            // Closes this activity and those beneath it in the task, so declining leaves the app.
            finishAffinity();
        }
    }

    private SharedPreferences preferences() {
        return UHApplication.getInstance().getSharedPreferences("unbornheart", MODE_PRIVATE);
    }
}
