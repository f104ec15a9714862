/*
 * Resets the static fields that outlive a test, so one test's database, log file, pending
 * permission runnables or callbacks don't reach the next. It then builds WebView_Activity and
 * takes the object it registered on the WebView as NativeBridge. Tests call bridge methods
 * directly, use awaitJs to pump the main looper until a matching script is sent, and use
 * callbackResult to cut out its argument.
 */
package com.norvivia.shell;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.norvivia.shell.util.BTAdapter;
import com.norvivia.shell.util.Common_Data;
import com.norvivia.shell.util.DB.Database;
import com.norvivia.shell.util.Log;
import com.norvivia.shell.util.Payment.PaymentService;
import com.norvivia.shell.util.PermissionsHandler;
import com.norvivia.shell.util.WebView_JavascriptNativeBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

/** Launches WebView_Activity as the host does and hands the tests the bridge the page sees. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    protected WebView_Activity activity;
    protected WebView_JavascriptNativeBridge bridge;

    @Before
    public void launch() {
        // The activity reads this during setup, so it must be set before the activity is built;
        // StartTest expects this exact URL as the loaded page.
        Common_Data.mainServerURL = "https://main.invalid/";
        Database.db = null;
        Log.logFile = null;
        PermissionsHandler.ArrayOfRunnables.clear();
        BTAdapter.currentCallback = null;
        PaymentService.currentCallback = null;
        activity = Robolectric.buildActivity(WebView_Activity.class).setup().get();
        // If nothing is registered under NativeBridge, this is null rather than a failure;
        // StartTest's assertNotNull catches that.
        bridge = (WebView_JavascriptNativeBridge) shadowOf(WebView_Activity.mainWebView).getJavascriptInterface("NativeBridge");
    }

    /** Runs the main looper until the page has been sent a script that matches, or fails. */
    protected String awaitJs(Predicate<String> expected) throws InterruptedException {
        WebView webView = WebView_Activity.mainWebView;
        // 500 rounds with a 20 ms sleep give about 10 seconds, so work finished on other threads
        // has time to post to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest script is checked, so a match that is followed by another script
            // within the same idle is missed.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && expected.test(js)) return js;
            Thread.sleep(20);
        }
        fail("no matching script; last: " + shadowOf(webView).getLastEvaluatedJavascript());
        // Not reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    /** The result a callback-style answer hands to the page's function. */
    protected static String callbackResult(String js, String callback) {
        String head = "new Function (" + callback + ".call(this, ";
        assertTrue(js, js.startsWith(head));
        // For callback cb and the script new Function (cb.call(this, {'a':1}, ...window['k']) this
        // gives {'a':1}. lastIndexOf keeps a result intact even when it contains that text itself.
        return js.substring(head.length(), js.lastIndexOf(", ...window['"));
    }
}
