/*
 * Checks runtime permissions for an activity. When one is missing, it either asks the system for
 * it or shows a rationale dialog that leads to the app's settings screen. Each method returns true
 * only if the checked permission was already granted at call time. False means a request or dialog
 * was started, and the outcome comes later through the activity's permission-result or
 * activity-result callback under the same request code. Rationale dialogs are not cancelable, so
 * only their two buttons close them.
 */
package com.mobile.android.grptalk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Checks only CALL_PHONE but asks for it together with PROCESS_OUTGOING_CALLS, always directly
     * and with no dialog. When CALL_PHONE is already granted, nothing is asked for even if the
     * other permission is missing.
     */
    public static boolean requestCallPermission(Activity activity, int requestCode) {
        boolean permissionsGranted = true;

        int callPermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE);
        if (callPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.PROCESS_OUTGOING_CALLS);

            // Request the permissions directly.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE,
                    Manifest.permission.PROCESS_OUTGOING_CALLS}, requestCode);
        }

        return permissionsGranted;

    }

    /**
     * Checks READ_CALENDAR. After an earlier denial it shows the settings dialog; otherwise it
     * asks for read and write calendar access together.
     */
    public static boolean requestCalendarPermission(final Activity activity, final int requestCode, ViewGroup viewGroup) {
        boolean permissionsGranted = true;

        int callPermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CALENDAR);
        if (callPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            // The platform returns true after the user has denied before. It returns false on a
            // first request and after "don't ask again"; in that case the system prompt is
            // requested instead, and the platform may deny it without showing anything.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)) {
                // Permission is not granted
                ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 2, viewGroup)
                        .setOkText("Allow")
                        .setTitle("Allow Groupcall to store your call schedules")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                // Dismissed before settings opens, so the dialog is not left over
                                // the activity on return.
                                dialog.dismiss();
                                //Go to settings
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                // Opens this app's details page in system settings. The caller
                                // gets onActivityResult with the same request code on return and
                                // has to check the permission again, since nothing here does.
                                activity.startActivityForResult(intent, requestCode);
                            }


                        })
                        .setExtraButtonText("Cancel")
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                // Only closes the dialog. The method has already returned false
                                // and makes no request, so no permission result arrives for this
                                // code.
                                dialog.dismiss();

                            }
                        });
                dialog.setCancelable(false);
                dialog.show();

            } else {

                // Request the permissions directly.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR}, requestCode);
            }
        }

        return permissionsGranted;

    }


    /**
     * Checks and asks only for READ_EXTERNAL_STORAGE, always through the system prompt with no
     * dialog.
     */
    public static boolean requestStoragePermission(Activity activity, int requestCode) {
        boolean permissionsGranted = true;

        int callPermissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (callPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            // Request the permission directly.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
            }, requestCode);
        }

        return permissionsGranted;

    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE and asks for it together with READ_EXTERNAL_STORAGE. Unlike
     * the calendar, contacts and camera variants, Cancel in its dialog finishes the activity, so
     * the calling screen cannot go on without the permission.
     */
    public static boolean requestWriteStoragePermission(final Activity activity, final int requestCode, ViewGroup viewGroup) {
        boolean permissionsGranted = true;

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 2, viewGroup)
                        .setOkText("Allow")
                        .setTitle("Allow Groupcall to store all your Groupcall data")
                        .setExtraButtonText("Cancel")
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                // Finishing is the only outcome of Cancel: no request is made and
                                // no result callback arrives.
                                activity.finish();

                            }
                        }).setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                //Go to settings
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, requestCode);
                            }
                        });
                dialog.setCancelable(false);
                // isDestroyed exists only from API 17, so older versions skip the check. On newer
                // ones the dialog is not shown on a destroyed activity, and the method still
                // returns false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())
                dialog.show();

            } else {

                // Request the permissions directly.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, requestCode);
            }
        }

        return permissionsGranted;

    }


    /**
     * Checks and asks for READ_PHONE_STATE; Cancel in its dialog finishes the activity, as with
     * write storage. The dialog is shown without the destroyed-activity check that the storage and
     * contacts variants use.
     */
    public static boolean requestPhoneStatePermission(final Activity activity, final int requestCode, ViewGroup viewGroup) {
        boolean permissionsGranted = true;

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 2, viewGroup)
                        .setOkText("Allow")
                        .setTitle("Allow Groupcall to Access phone state")
                        .setExtraButtonText("Cancel")
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                activity.finish();

                            }
                        }).setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                //Go to settings
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, requestCode);
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();

            } else {

                // Request the permission directly.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_PHONE_STATE
                }, requestCode);
            }
        }

        return permissionsGranted;

    }

    /**
     * Checks READ_CONTACTS and asks for it together with WRITE_CONTACTS. Cancel only closes the
     * dialog, and the dialog is skipped on a destroyed activity, as in the write-storage case.
     */
    public static boolean requestContactsPermission(final Activity activity, final int requestCode, ViewGroup viewGroup) {
        boolean permissionsGranted = true;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 2, viewGroup)
                        .setOkText("Allow")
                        .setTitle("Allow Groupcall to call & join selected contacts to your conference")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                //Go to settings
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, requestCode);
                            }


                        })
                        .setExtraButtonText("Cancel")
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();

                            }
                        });
                dialog.setCancelable(false);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())
                    dialog.show();

            } else {

                // Contact permissions have not been granted yet. Request them directly.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                }, requestCode);
            }
        }

        return permissionsGranted;

    }

    /**
     * Checks CAMERA and asks for it together with READ_EXTERNAL_STORAGE. Cancel only closes the
     * dialog, which is shown without a destroyed-activity check.
     */
    public static boolean requestCameraPermission(final Activity activity, final int requestCode, ViewGroup viewGroup) {
        boolean permissionsGranted = true;

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 2, viewGroup)
                        .setOkText("Allow")
                        .setTitle("Allow Groupcall to Scan The QR Code To Login To web.groupcall.example")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                //Go to settings
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, requestCode);
                            }


                        })
                        .setExtraButtonText("Cancel")
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();

                            }
                        });
                dialog.setCancelable(false);
                dialog.show();

            } else {

                // Request the permissions directly.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, requestCode);
            }
        }

        return permissionsGranted;

    }

    /**
     * The permission set the launch and entry screens wait for: calls, phone state, contacts and
     * the call log, which no screen asks for on its own. Only what is still missing is requested.
     * As with write storage, Cancel in the rationale dialog finishes the activity.
     */
    public static boolean checkPermissions(final Activity activity, final int requestCode, ViewGroup viewGroup) {
        // Unlike the single-permission methods, every entry of this set is checked; its order sets
        // the order of the array passed to the system prompt.
        String[] permissionSet = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
        List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissionSet) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // One missing permission that needs a rationale is enough to show the dialog.
                // Example: CALL_PHONE is granted, READ_CONTACTS was denied before and
                // READ_CALL_LOG was never asked. That gives missing [READ_CONTACTS, READ_CALL_LOG]
                // and showRationale true, so the dialog appears and neither permission is asked
                // for directly.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        // All four are granted, so nothing is shown or asked for.
        if (missing.isEmpty()) {
            return true;
        }

        if (showRationale) {
            // One dialog covers every missing permission. Allow leads to settings instead of the
            // system prompt, so the user must grant them there by hand.
            ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 2, viewGroup)
                    .setOkText("Allow")
                    .setTitle("Allow Groupcall to make calls, read your contacts and call log")
                    .setExtraButtonText("Cancel")
                    .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                        @Override
                        public void onAction(ConfirmAlertDialog dialog) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    }).setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                        @Override
                        public void onAction(ConfirmAlertDialog dialog) {
                            dialog.dismiss();
                            //Go to settings
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI with the activity's own package name opens this app's
                            // details page in settings.
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, requestCode);
                        }
                    });
            dialog.setCancelable(false);
            // Skipped on a destroyed activity; the method still returns false, so in that case
            // nothing is shown or asked for.
            if (!activity.isDestroyed())
                dialog.show();
        } else {
            // Request the missing permissions directly.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        // False whenever anything was missing, even though the grant outcome is still pending.
        return false;
    }
}
