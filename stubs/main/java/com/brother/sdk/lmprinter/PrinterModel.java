/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

public enum PrinterModel { PJ_722, PJ_723, PJ_762, PJ_763, PJ_773, PJ_822, PJ_823, PJ_862, PJ_863, PJ_883 }
