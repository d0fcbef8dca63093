/*
 * Checks that both callback activities are exported in the merged manifest and finish by
 * themselves when started with a callback intent.
 */
package com.yz365.app.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    /** Job 28: both callback activities are declared, exported, and finish on a callback intent. */
    @Test
    public void callbackActivitiesStartFromTheManifestAndFinish() throws Exception {
        for (Class<? extends Activity> type : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
            // getActivityInfo throws NameNotFoundException when an activity is not declared, which
            // fails the test before the exported check.
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(name, PackageManager.GET_META_DATA);
            assertTrue(info.exported);
            // Each activity receives the same explicit intent, carrying only a command-type extra
            // of 1.
            Intent callback = new Intent().setComponent(name).putExtra("_wxapi_command_type", 1);
            // setup runs create, start and resume, so finishing must already be requested during
            // that startup.
            Activity activity = Robolectric.buildActivity(type, callback).setup().get();
            assertTrue(activity.isFinishing());
        }
    }
}
