/*
 * Chooses the storage permissions that fit the device API level, then checks and requests them for
 * an Activity context. When the device is on API 30 or higher and sdcard files must be written,
 * the only test is all-files access. That access is asked for through a settings screen, whose
 * result comes back with REQUEST_SETTINGS_ACTION. Otherwise the runtime permissions in the
 * permissions field are checked and requested, and their result comes back with
 * REQUEST_STORAGE_RESULT.
 */
package com.syvitia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class PermissionsUtil {
    /**
     * 权限返回码
     */
    public int REQUEST_STORAGE_RESULT = 10086;
    /**
     * 设置返回码
     */
    public int REQUEST_SETTINGS_ACTION = 10087;
    private final Context context;
    /**
     * 权限列表
     */
    public String[] permissions = null;

    private final String READ_AND_WRITE_PERMISSIONS[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String MEDIA_PERMISSIONS[] = {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    public PermissionsUtil(Context context) {
        this.context = context;
        int deviceSDK = Build.VERSION.SDK_INT;
        int targetSDK = context.getApplicationInfo().targetSdkVersion;
        System.out.println("Device SDK: " + deviceSDK);
        System.out.println("Target SDK: " + targetSDK);

        // On API 33 and above, the media read permissions are used instead of the read/write pair.
        if (deviceSDK >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, only the three media read permissions are checked and
            // requested.
            this.permissions = this.MEDIA_PERMISSIONS;
        } else {
            this.permissions = this.READ_AND_WRITE_PERMISSIONS;
        }
    }


    boolean isAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * On API 30 and higher, only all-files access counts. Below that, both legacy read and write
     * permissions must be granted.
     */
    boolean hasExternalStorageManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            for (String permission : READ_AND_WRITE_PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 检查权限
     */
    public boolean check(boolean has_sdcard_archive) {
        // On API 30 or higher with sdcard files, only all-files access counts. Otherwise every
        // permission in the chosen list must be granted, for example all three media permissions
        // on API 33 when no sdcard files are packed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && has_sdcard_archive) {
            System.out.println("Checking all files access: " + Environment.isExternalStorageManager());
            return Environment.isExternalStorageManager();
        } else {
            for (String permission : this.permissions) {
                System.out.println("Checking runtime permission: permission = " + permission + " ret = " + ActivityCompat.checkSelfPermission(this.context, permission));
                if (ActivityCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        }
    }


    /**
     * 请求权限
     */
    public void request(boolean has_sdcard_archive) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && has_sdcard_archive) {
                jumpSettingsAction();
            } else {
                // The answer arrives in the Activity's onRequestPermissionsResult with
                // REQUEST_STORAGE_RESULT.
                ActivityCompat.requestPermissions((Activity) context, this.permissions, REQUEST_STORAGE_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置权限
     */
    public void jumpSettingsAction() {
        // Returns without opening any screen when below API 30 or when access is already granted,
        // so no onActivityResult follows in those cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
        } catch (Exception e) {
            // Runs when the device has no screen for the all-files action; it opens this app's
            // details page instead, with the same request code.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
        }
    }
}
