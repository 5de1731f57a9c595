/*
 * ALL gathers these shadow classes for the Robolectric configuration; installed together, they let
 * a tab activity start the activities of its tabs.
 */
package com.fenvatra;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of the tab classes only store the tab intents; these empty ones let
 * the framework's code run, so that a tab's activity is created.
 */
public class TabShadows {
    public static final Class<?>[] ALL = {RealTabHost.class, RealTabSpec.class, RealActivityGroup.class, RealTabActivity.class, NoSdkSandbox.class};

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** sdk 35 asks the SDK sandbox while it launches an activity. */
    @Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        /**
         * Returning false keeps the activity launch off the SDK sandbox path.
         */
        @Implementation
        public static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }
}
