/*
 * Checks that a fresh start loads the main server URL and seeds the default log and location
 * settings. It also checks that a URL stored through the bridge is the page that the next activity
 * loads.
 */
package com.norvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.norvivia.shell.util.Common_Data;
import com.norvivia.shell.util.DB.AppDB;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ShellTestBase {

    @Test
    public void startLoadsTheSettingsPageAndRegistersTheBridge() {
        assertNotNull(bridge);
        assertEquals("https://main.invalid/", shadowOf(WebView_Activity.mainWebView).getLastLoadedUrl());
        assertEquals("1", AppDB.getItem_Value(AppDB.DO_LOG, ""));
        assertEquals("3000", AppDB.getItem_Value(AppDB.BACKGROUND_LOCATION_MIN_INTERVAL_MILISECONDS, ""));
        assertEquals(Common_Data.defaultLogPathDir, AppDB.getItem_Value(AppDB.LOG_PATH, ""));

        bridge.settings_Set(AppDB.URL, "https://app.invalid/page");
        // A second activity is built so that the stored URL is read at start; mainWebView is
        // static, so the assertion sees the new activity's WebView.
        Robolectric.buildActivity(WebView_Activity.class).setup();
        assertEquals("https://app.invalid/page", shadowOf(WebView_Activity.mainWebView).getLastLoadedUrl());
    }
}
