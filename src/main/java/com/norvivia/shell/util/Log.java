/*
 * Appends diagnostic lines to .log files inside the folder stored under AppDB.LOG_PATH, and finds
 * a writable app folder on external storage. OpenOrCreate builds the folder and the file, and both
 * writers use it. AppendSQL keeps its file in the static logFile and reuses it. AppendFile reopens
 * a named file on each call and adds a timestamp to each line. Both writers check AppDB.DO_LOG
 * first, so with logging off they touch no files.
 */
package com.norvivia.shell.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.norvivia.shell.WebView_Activity;
import com.norvivia.shell.util.DB.AppDB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static helpers that append lines to .log files in the folder stored under AppDB.LOG_PATH.
 * Writing happens only while AppDB.DO_LOG is true.
 */
public class Log
{
    private Context context;
    /**
     * Shared target of AppendSQL and delete. It is set on first use to the default "test" log and
     * never reset, so a later change of LOG_PATH does not move it.
     */
    public static File logFile;
    public static String filePath;

    public static File OpenOrCreate(Context context)
    {
        // The default name is fixed, so every caller of this overload shares the same test.log in
        // the log folder.
        return OpenOrCreate(context, "test");
    }
    public static File OpenOrCreate(Context context, String fName)
    {
        // An empty name gets a timestamped one: "log_" plus the yyyyMMdd_HHmmss pattern. That
        // gives a new file for each second in which it is called.
        if (fName.isEmpty())
        {
            Calendar today = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            fName = "log_" + sdf.format(today.getTime());
        }
        // With no LOG_PATH stored, the path is empty and the file ends up at "/" + fName + ".log".
        String path = AppDB.getItem_Value(AppDB.LOG_PATH, "");
        File file = new File(path);
        file.mkdirs();
        File myFile = new File(path + "/" + fName + ".log");
        if (!myFile.exists())
        {
            try
            {
                // A failed create is only printed and the File is still returned. The later write
                // to it then throws, and that error is printed in turn.
                myFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return myFile;
    }



    public static void AppendSQL(Context context, String Sql, String parms)
    {
        if(AppDB.getItem_Value(AppDB.DO_LOG,false))
         {
            // Opened lazily on the first logged statement, so the first call after logging is
            // switched on creates the file.
            if (logFile==null)logFile = OpenOrCreate(context);
             if (logFile != null) {
                 //BufferedWriter for performance, true to set append to file flag
                 try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                     buf.append("SQL: " + Sql + "    Params: " + parms);
                     buf.newLine();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
        }
    }

    public static void AppendFile(Context context,String fName, String text)
         {
             if(AppDB.getItem_Value(AppDB.DO_LOG,false))
             {
                 // Reopened on every call, so each fName maps to its own file and repeated calls
                 // append to it.
                 File logfile = OpenOrCreate(context,fName);
                 if (logfile != null) {
                     try {
                         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                         Calendar cal = Calendar.getInstance();
                         //BufferedWriter for performance, true to set append to file flag
                         try (BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true))) {
                             buf.append("Timestamp: " + sdf.format(cal.getTime()) + "    Text: " + text);
                             buf.newLine();
                         }
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                 }
             }
             }



    /**
     * Removes the shared file without checking DO_LOG. logFile still points at the path, so the
     * next AppendSQL recreates the file through FileWriter.
     */
    public static void delete(Context context)
    {
        if (logFile==null)logFile = OpenOrCreate(context);
        if (logFile != null) {
            logFile.delete();
        }
    }

    private static File getDirectory(String name, String path2add) {
        String variable = System.getenv(name);
        File file = null;
        if(path2add!= "") variable+="/"+path2add;
        // For a colon-separated value, each entry replaces the previous candidate. The result is
        // the last entry if it exists, else null.
        if (!TextUtils.isEmpty(variable)) {
            if (variable.contains(":")) {
                String[] paths = variable.split(":");
                for (String path : paths) {
                    file = new File(path);
                    if (!file.exists()) {
                        file = null;
                    }
                }
            } else {
                file = new File(variable);
                if (!file.exists()) {
                    file = null;
                }
            }
        }
        if (file != null && !file.exists()) {
            file = null;
        }
        return file;
    }

    /**
     * Picks the storage root, preferring the SECONDARY_STORAGE variable over the primary external
     * storage directory. Returns root/Android/Data/<package>/files and creates "files" when it is
     * missing. Returns null unless the package folder already exists and is writable.
     */
    public static File Search_SDPath(String folderPath)
    {
        File file = null;
        String sdRoot =null;
        if (System.getenv("SECONDARY_STORAGE")==null)
        {
            sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else
        {
            sdRoot = System.getenv("SECONDARY_STORAGE");
        }

        if (sdRoot != null) {

            String sdcardPath = sdRoot + "/Android/Data/" + WebView_Activity.getAppPackageName();
            if (new File(sdcardPath).isDirectory()) {
                if (new File(sdcardPath).canWrite()) {
                    String sdcardPath_files = sdcardPath + "/files";
                    File f = new File(sdcardPath_files);
                    if (!f.isDirectory()) f.mkdirs();
                    // Checks again because mkdirs can fail; in that case the method returns null.
                    if ((new File(sdcardPath_files)).isDirectory())
                    {
                     file= (new File(sdcardPath_files));
                    }
                }
            }
        }
    return file;
    }
}
