/*
 * Starts OmsServer and SoundCloudServer and writes their URLs into the app's preferences. It then
 * resolves the manifest's launcher activity and runs it through setup and window focus. It prints
 * every visible text on the screen and the class of the activity started next, then stops both
 * servers.
 */
package com.cyveria.unbornheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyveria.unbornheart.data.Common;

import java.io.File;
import java.util.List;

import standin.OmsServer;
import standin.SoundCloudServer;

/**
 * The README's start command: runs the app in its host as Android would. Robolectric creates
 * UHApplication, then the activity of the manifest's launcher intent, with the stand-in servers
 * running; this prints what the screen shows and which activity the app opened next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        OmsServer oms = OmsServer.start();
        SoundCloudServer soundCloud = SoundCloudServer.start(new File("target/soundcloud-tracks"));
        // commit writes synchronously, so the URLs are stored before the launched activity can
        // read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("unbornheart", Context.MODE_PRIVATE).edit()
                .putString(Common.PREFERENCE_KEY_OMS_URL, oms.url())
                .putString(SoundCloudInterface.PREFERENCE_KEY_URL, soundCloud.url()).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the launcher intent within this package and takes the first match; the intent's
        // target and the activity class both come from that entry.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        Class<? extends Activity> screen = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(screen, launcher).setup().windowFocusChanged(true).get();

        System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started "
                + screen.getSimpleName() + "; the screen shows:");
        print(activity.getWindow().getDecorView());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("== next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        oms.stop();
        soundCloud.stop();
    }

    /**
     * Walks the views depth-first. A hidden view ends the walk for its whole subtree. Only
     * TextViews with non-empty text are printed, under their resource entry name, or "-" when they
     * have no id.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
