/*
 * Holds the request codes passed with startActivityForResult, such as BTRequest when asking the
 * user to turn Bluetooth on.
 */
package com.norvivia.shell.util;

public class ActivityRequestCode {
    public static int FileChooser = 10;
    public static int BackgroundRunningIntent = 1;
    public static int GPSRequest = 1001;
    public static int BTRequest = 1002;
    public static int TapOnMobilePayment = 1003;
    public static int NLBPayment = 1004;
}
