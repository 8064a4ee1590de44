/*
 * Finds the files packed under assets/SyviTia/external_data, external_obb, internal and sdcard
 * inside the installed APK, and builds the paths that name these groups. It also reads this app's
 * manifest meta-data and version code, and starts another activity of the same package by class
 * name. The four per-group checks and hasUserArchive share one list of entry names. That list is
 * built by scanning the APK zip on the first check that needs it, and is then reused for the life
 * of the object without being rescanned.
 */
package com.syvitia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the files packed under assets/SyviTia in the installed APK and builds the paths used
 * to find and restore them.
 */
public class CommonUtil {
    /**
     * Used for the APK path, the package manager and package name, and, in startActivity, cast to
     * Activity, so that method needs an Activity here.
     */
    private final Context context;
    /**
     * 存储文件列表
     */
    private LinkedList<String> userArchives = null;

    public CommonUtil(Context context) {
        this.context = context;
    }

    /**
     * 是否包含外部数据文件
     */
    public boolean hasExternalDataArchive() {
        if (userArchives == null) {
            userArchives = findUserArchives();
        }

        // The prefix is assets/SyviTia/external_data, compared against the same full entry names
        // that findUserArchives stored.
        String dir_string = getDirSelfExternalData();

        for (String archive : this.userArchives) {
            if (archive.startsWith(dir_string)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否包含OBB文件
     */
    public boolean hasExternalObbArchive() {
        if (userArchives == null) {
            userArchives = findUserArchives();
        }

        // The prefix is assets/SyviTia/external_obb.
        String dir_string = getDirSelfExternalObb();

        for (String archive : this.userArchives) {
            if (archive.startsWith(dir_string)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否包含内部存储文件
     */
    public boolean hasInternalArchive() {
        if (userArchives == null) {
            userArchives = findUserArchives();
        }

        // The prefix is assets/SyviTia/internal.
        String dir_string = getDirSelfInternal();

        for (String archive : this.userArchives) {
            if (archive.startsWith(dir_string)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否包含SD卡中的文件
     */
    public boolean hasSdCardArchive() {

        if (userArchives == null) {
            userArchives = findUserArchives();
        }

        // A prefix test on full APK entry names, for example assets/SyviTia/sdcard/save.dat.
        String dir_string = getDirSelfSdCard();

        for (String archive : this.userArchives) {
            if (archive.startsWith(dir_string)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否包含任意需要还原的文件
     */
    public boolean hasUserArchive() {
        if (userArchives == null) {
            userArchives = findUserArchives();
        }

        // True when at least one entry matched any of the four group prefixes; an empty list,
        // including one left by a failed scan, gives false.
        return !userArchives.isEmpty();
    }

    /**
     * Walks every entry of the installed APK, which is a zip file, and keeps the names under the
     * four group folders. Each name can match at most one prefix, because none of the four
     * prefixes starts another, so no entry is added twice.
     */
    private LinkedList<String> findUserArchives() {
        LinkedList<String> list = new LinkedList<>();
        try {
            // The path of the base APK this app was installed from; its entry names start with
            // assets/ for packed assets.
            String path = this.context.getPackageResourcePath();
            ZipFile zf = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zf.entries();

            String dir_external_data = getDirSelfExternalData();
            String dir_external_obb = getDirSelfExternalObb();
            String dir_internal = getDirSelfInternal();
            String dir_sdcard = getDirSelfSdCard();

            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                String ze_name = ze.getName();

                // An entry whose name is exactly one of the four prefixes is skipped, so the
                // prefix string itself is never listed as a file.
                if (ze_name.equals(dir_external_data) || ze_name.equals(dir_external_obb) || ze_name.equals(dir_internal) || ze_name.equals(dir_sdcard)) {
                    continue;
                }

                if (ze_name.startsWith(dir_external_data)) {
                    list.add(ze_name);
                }

                if (ze_name.startsWith(dir_external_obb)) {
                    list.add(ze_name);
                }

                if (ze_name.startsWith(dir_internal)) {
                    list.add(ze_name);
                }

                if (ze_name.startsWith(dir_sdcard)) {
                    list.add(ze_name);
                }
            }
            zf.close();
        } catch (Exception e) {
            System.out.println("Failed to scan restore file list");
            e.printStackTrace();
        }

        return list;
    }

    public String getDirSelfExternalData() {
        // File.separator is "/" on Android, which is also the separator used in zip entry names,
        // so these strings compare directly with entry names.
        return getDirSelfMain() + File.separator + Config.dirExternalDataName;
    }

    public String getDirSelfExternalObb() {
        return getDirSelfMain() + File.separator + Config.dirExternalObbName;
    }

    public String getDirSelfInternal() {
        return getDirSelfMain() + File.separator + Config.dirInternalName;
    }

    public String getDirSelfSdCard() {
        return getDirSelfMain() + File.separator + Config.dirSdCardName;
    }

    public String getFileSelfBackground() {
        // There is no assets prefix here because this path is opened through AssetManager, which
        // is rooted at the assets folder; for example, SyviTia/bin/background.png.
        return Config.dirMainName + File.separator + Config.dirBinName + File.separator + Config.fileBackgroundName;
    }

    public String getDirBin() {
        // Builds assets/SyviTia/bin, the full path with the assets prefix.
        return getDirSelfMain() + File.separator + Config.dirBinName;
    }

    public String getDirSelfMain() {
        // Builds assets/SyviTia, the common root of every APK-entry path built here.
        return Config.dirRootName + File.separator + Config.dirMainName;
    }

    /**
     * Returns null when the manifest declares no meta-data at all. When the key is absent,
     * Bundle.getBoolean returns false.
     */
    public Boolean enableVersionCompare() throws Exception {
        Bundle meta_data = getMetaData();
        return meta_data != null ? meta_data.getBoolean(Config.meta_data_name_enable_version_compare) : null;
    }


    public Integer getTargetStartCount() throws Exception {
        Bundle meta_data = getMetaData();
        // When the key is absent, Bundle.getInt returns 0.
        return meta_data != null ? meta_data.getInt(Config.meta_data_name_target_start_count) : null;
    }

    public String getSourceStartClass() throws Exception {
        Bundle meta_data = getMetaData();
        // The value is the class name passed to startActivity by RestoreActivity.nextActivity; it
        // is null when the key is absent.
        return meta_data != null ? meta_data.getString(Config.meta_data_name_source_start_class) : null;
    }

    private Bundle getMetaData() throws Exception {
        PackageManager packageManager = this.context.getPackageManager();
        // Throws PackageManager.NameNotFoundException if the package cannot be found; callers
        // declare throws Exception.
        ApplicationInfo appInfo = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
        return appInfo.metaData;
    }

    /**
     * Launches the activity named className inside this app's own package as a main launcher entry
     * in a new task.
     */
    public void startActivity(String className) throws Exception {
        Activity activity = (Activity) this.context;

        Intent intent = new Intent();
        // 参数1：包名，参数2：要启动的Activity
        intent.setClassName(activity.getPackageName(), className);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 获取应用版本号
     */
    public Integer getVersionCode() throws Exception {
        PackageManager packageManager = this.context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
        // Uses the int versionCode field of PackageInfo and boxes it.
        return Integer.valueOf(packageInfo.versionCode);
    }
}
