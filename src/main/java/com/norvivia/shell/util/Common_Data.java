/*
 * Holds process-wide settings as mutable static fields: server and log locations, the JSON file
 * names for server file metadata, the asset folder name with its old and new suffixes, a location
 * sync endpoint and the current tour number.
 */
package com.norvivia.shell.util;

public class Common_Data {
    public static String defaultLogPathDir = "";
    public static String mainServerURL = "";
    public static String fileName_ServerInfo =  "serverFiles.json";
    public static String fileName_DateInfo =  "serverFiles_MaxDate.json";
    public static String assetDirName = "Asset";
    public static String assetOldDirNamePrefix = "_Old";
    public static String assetNewDirNamePrefix = "_New";
    public static String LogDirName = "Log";
    /**
     * Where PostGPS_old posts the stored locations.
     */
    public static String locationSyncURL = "https://location-sync.example/Location/SyncCurrent";
    public static long currentTour = 0;
}
