/*
 * Maps the app's integer permission codes to Android manifest permission strings, to short
 * Slovenian labels for denial messages, and back from strings to codes. The codes also serve as
 * request codes, and PermissionsHandler uses them to match permission results to waiting
 * callbacks. Each code must stay distinct. MULTIPLE_PERMISSIONS (0) and NO_PERMISSIONS (-1) have
 * no manifest string.
 */
package com.norvivia.shell.util;

import android.Manifest;

        /**
         * Package-private, so only classes in this package can use these codes.
         */
        class PermissionType {
                /**
                 * Request code shared by every combined request. It also equals the fallback
                 * result of getManifestPermissionID.
                 */
                public static final int MULTIPLE_PERMISSIONS = 0;
                /**
                 * Marks an action that needs no permission; checkPermission runs its callback at
                 * once.
                 */
                public static final int NO_PERMISSIONS = -1;
                public static final int SEND_SMS = 1;
                public static final int WRITE_EXTERNAL_STORAGE = 2;
                public static final int READ_EXTERNAL_STORAGE = 3;
                public static final int ACCESS_FINE_LOCATION = 12;
                public static final int ACCESS_COARSE_LOCATION = 13;
                public static final int ACCESS_BACKGROUND_LOCATION = 16;
                public static final int BLUETOOTH = 14;
                public static final int BLUETOOTH_ADMIN = 15;
                /**
                 * The values are not in order of declaration, so all lookups go through the
                 * switches and never through arithmetic on the codes.
                 */
                public static final int BLUETOOTH_SCAN = 10;
                public static final int BLUETOOTH_CONNECT = 11;

                //Utility function that returns String value of permission
                public static String getManifestPermission(int perm) {
                        // Any code without a case, including MULTIPLE_PERMISSIONS and
                        // NO_PERMISSIONS, falls through to the empty string below.
                        switch (perm) {
                                case SEND_SMS:
                                        return Manifest.permission.SEND_SMS;
                                case WRITE_EXTERNAL_STORAGE:
                                        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                case READ_EXTERNAL_STORAGE:
                                        return Manifest.permission.READ_EXTERNAL_STORAGE;
                                case ACCESS_FINE_LOCATION:
                                        return Manifest.permission.ACCESS_FINE_LOCATION;
                                case ACCESS_COARSE_LOCATION:
                                        return Manifest.permission.ACCESS_COARSE_LOCATION;
                                case ACCESS_BACKGROUND_LOCATION:
                                        return Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                                case BLUETOOTH:
                                        return Manifest.permission.BLUETOOTH;
                                case BLUETOOTH_ADMIN:
                                        return Manifest.permission.BLUETOOTH_ADMIN;
                                case BLUETOOTH_CONNECT:
                                        return Manifest.permission.BLUETOOTH_CONNECT;
                                case BLUETOOTH_SCAN:
                                        return Manifest.permission.BLUETOOTH_SCAN;
                }
        return "";
        }

        /**
         * Returns the label placed after "Dovoljenje za" in PermissionsHandler's denial toast.
         * Read and write storage share one label. MULTIPLE_PERMISSIONS has its own label, which a
         * caller-supplied text can replace.
         */
        public static String getManifestPermissionErrorString(int perm)
        {
                switch (perm) {
                        case SEND_SMS:
                                return "pošiljanje SMS-ov";
                        case READ_EXTERNAL_STORAGE:
                        case WRITE_EXTERNAL_STORAGE:
                                return "dostop do datotek";
                        case ACCESS_FINE_LOCATION:
                                return "BT lokacija";
                        case ACCESS_COARSE_LOCATION:
                                return "Coarse lokacija";
                        case ACCESS_BACKGROUND_LOCATION:
                                return "lokacija v ozadju";
                        case BLUETOOTH:
                                return "BT";
                        case BLUETOOTH_ADMIN:
                                return "BT Admin";
                        case BLUETOOTH_SCAN:
                                return "iskanje BT naprav";
                        case BLUETOOTH_CONNECT:
                                return "povezovanje BT naprav";
                        case MULTIPLE_PERMISSIONS:
                                return "več dovolenj";
                        }
                return "";
        }

        /**
         * Reverse of getManifestPermission; the string switch matches with equals. A string it
         * does not know, such as android.permission.CAMERA, returns 0. That is the same value as
         * MULTIPLE_PERMISSIONS, so callers cannot tell the two apart.
         */
        public static int getManifestPermissionID(String perm) {
                switch (perm) {
                        case Manifest.permission.SEND_SMS:
                                return SEND_SMS;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                return WRITE_EXTERNAL_STORAGE;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                                return READ_EXTERNAL_STORAGE;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                                return ACCESS_FINE_LOCATION;
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                                return ACCESS_COARSE_LOCATION;
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                                return ACCESS_BACKGROUND_LOCATION;
                        case Manifest.permission.BLUETOOTH:
                                return BLUETOOTH;
                        case Manifest.permission.BLUETOOTH_ADMIN:
                                return BLUETOOTH_ADMIN;
                        case Manifest.permission.BLUETOOTH_CONNECT:
                                return BLUETOOTH_CONNECT;
                        case Manifest.permission.BLUETOOTH_SCAN:
                                return BLUETOOTH_SCAN;
                }
                return 0;
        }

}
