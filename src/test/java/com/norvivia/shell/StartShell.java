package com.norvivia.shell;

import static org.robolectric.Shadows.shadowOf;

import com.norvivia.shell.util.Common_Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start: launches WebView_Activity in Robolectric with the page given as
 * -Dshell.url, then prints the page the WebView loaded and the bridge it registered. Not a test;
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartShell {
    @Test
    public void start() {
        Common_Data.mainServerURL = System.getProperty("shell.url", Common_Data.mainServerURL);
        WebView_Activity activity = Robolectric.buildActivity(WebView_Activity.class).setup().get();
        System.out.println("Loaded page: " + shadowOf(WebView_Activity.mainWebView).getLastLoadedUrl());
        if (shadowOf(WebView_Activity.mainWebView).getJavascriptInterface("NativeBridge") != null) {
            System.out.println("Bridge registered: NativeBridge");
        }
    }
}
