/*
 * Checks runtime permissions and holds callbacks back until the user answers. checkPermission and
 * checkMultiplePermission run the callback at once when nothing is missing. Otherwise they request
 * the permission and store the callback in ArrayOfRunnables under the request code. requestResult
 * receives the result for that code. It runs and drops the stored callbacks when everything was
 * granted, or shows a toast and drops them when anything was denied. All state is static and
 * shared by every caller.
 */
package com.norvivia.shell.util;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivia.shell.WebView_Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

	public class PermissionsHandler {
        /**
         * Callbacks waiting for each request code. Calls for the same code before a result arrives
         * add to the same list, so one grant runs them all. Null callbacks are stored too and
         * skipped when run.
         */
        public static HashMap<Integer, ArrayList<RunnableWithParam>> ArrayOfRunnables = new HashMap<Integer, ArrayList<RunnableWithParam>> ();
        /**
         * Text for the combined-request denial toast. Only the latest call's text is kept, and it
         * is cleared after a denial.
         */
        public static String currentMultiplePermisionText = "";

        //Function to check and request permission.
        public static void checkPermission(AppCompatActivity activity, int perm, RunnableWithParam run) {
                    // NO_PERMISSIONS skips the permission check entirely.
                    if (perm == PermissionType.NO_PERMISSIONS)
                    {
                        if (run !=null) run.run();
                    }
                    else if (ContextCompat.checkSelfPermission(activity, PermissionType.getManifestPermission(perm)) != PackageManager.PERMISSION_GRANTED) {
                        //Request Permission
                        ActivityCompat.requestPermissions(activity, new String[]{PermissionType.getManifestPermission(perm)}, perm);
                        // Example: two calls with ACCESS_FINE_LOCATION (12) while it is not
                        // granted send two requests and leave two callbacks under key 12.
                        if (!ArrayOfRunnables.containsKey(perm)) ArrayOfRunnables.put(perm, new ArrayList<RunnableWithParam>(Arrays.asList(run)));
                        else ArrayOfRunnables.get(perm).add(run);
                    } else {
                        if (run != null) run.run();
                    }
         }
        //Function to check and request permission.
        public static void checkMultiplePermission(AppCompatActivity activity, int[] perm, String MultiplePermisionText, RunnableWithParam run) {
            currentMultiplePermisionText = MultiplePermisionText;
            List<String> allNeededPermissions = new ArrayList<>();
            List<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < perm.length; i++) {
                allNeededPermissions.add(PermissionType.getManifestPermission(perm[i]));
            if (ContextCompat.checkSelfPermission(activity, PermissionType.getManifestPermission(perm[i])) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(PermissionType.getManifestPermission(perm[i]));
                }
            }
                // If every permission is already granted, the callback runs right away and no
                // request is made.
                if (deniedPermissions.size() != 0) {
                    //Request Needed Permissions
                    ActivityCompat.requestPermissions(activity, allNeededPermissions.toArray(new String[allNeededPermissions.size()]), PermissionType.MULTIPLE_PERMISSIONS);
                    if (!ArrayOfRunnables.containsKey(PermissionType.MULTIPLE_PERMISSIONS)) ArrayOfRunnables.put(PermissionType.MULTIPLE_PERMISSIONS, new ArrayList<RunnableWithParam>(Arrays.asList(run)));
                    else ArrayOfRunnables.get(PermissionType.MULTIPLE_PERMISSIONS).add(run);
                }
                else if (run != null)
                    run.run();

        }

            public static void requestResult(int requestCode, String permissions[], int[] grantResults)
             {
                boolean isDenied = false;

                 // One denial marks the whole result as denied. For a combined request, the
                 // callbacks therefore run only when every permission was granted.
                 for (int i = 0; i < grantResults.length; i++)
                 {
                     if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                     {
                         isDenied = true;
                        break;
                     }
                 }
                // An empty result array, which Android delivers when the request is interrupted,
                // changes nothing. The stored callbacks stay queued until a later result for that
                // code.
                if (grantResults.length > 0) {
                    if (!isDenied) {
                        ArrayList<RunnableWithParam> a =  ArrayOfRunnables.get(requestCode);
                        if (a!=null) {
                            // The list is removed before its callbacks run, so a callback that
                            // asks again for a code that is still missing queues into a new list.
                            ArrayOfRunnables.remove(requestCode);
                            a.forEach((run) -> {
                                if (run != null) run.run();
                            });
                        }
                      } else {
                          String permissionName = PermissionType.getManifestPermissionErrorString(requestCode);
                          if (requestCode==PermissionType.MULTIPLE_PERMISSIONS && currentMultiplePermisionText.length() >0 ) permissionName = currentMultiplePermisionText;
                          //deny functions
                        Toast.makeText(WebView_Activity.getAppContext(), "Dovoljenje za " + permissionName + " ni odobreno! ", Toast.LENGTH_SHORT).show();
                          // On denial the stored callbacks are dropped without running, so callers
                          // get no sign of the failure beyond the toast.
                          ArrayList<RunnableWithParam> list = ArrayOfRunnables.get(requestCode);
                          if (list !=null)
                          {
                              ArrayOfRunnables.remove(requestCode);
                          }
                          currentMultiplePermisionText = "";
                    }
                }
            }


 }
