/*
 * Holds the shared constants: the folder and file names that CommonUtil joins into paths such as
 * assets/SyviTia/internal, the name of a settings store and its keys, user-facing texts, and the
 * manifest meta-data names that CommonUtil reads.
 */
package com.syvitia;

public class Config {
    /**
     * This is the top folder of asset entries inside the APK file. It is left out of paths opened
     * through AssetManager.
     */
    public static final String dirRootName = "assets";
    /**
     * 程序资源目录
     */
    public static final String dirMainName = "SyviTia";
    /**
     * 文件还原路径
     */
    public static final String dirExternalDataName = "external_data";
    /**
     * OBB还原路径
     */
    public static final String dirExternalObbName = "external_obb";
    /**
     * 应用内部存储还原路径
     */
    public static final String dirInternalName = "internal";
    /**
     * SD卡还原路径
     */
    public static final String dirSdCardName = "sdcard";
    /**
     * 程序资源文件夹
     */
    public static final String dirBinName = "bin";
    /**
     * 背景图文件路径
     */
    public static final String fileBackgroundName = "background.png";
    /**
     * 配置文件
     */
    public static final String fileSharedName = "syvitia";
    /**
     * Key strings for values kept under the fileSharedName store.
     */
    public static final String keyVersionCode = "version_code";
    public static final String keyStartCount = "start_count";
    public static final String keyRestoreFlag = "restore_flag";
    public static final String successText = "GameKillerApp";
    public static final String failedText = "Game data restore failed!";
    public static final String permissionTipsText = "Please grant all files access to continue.";
    /**
     * Each must equal the android:name of a meta-data element in the manifest, or CommonUtil gets
     * a default or null.
     */
    public static final String meta_data_name_target_start_count = "syvitia.target_start_count";
    public static final String meta_data_name_source_start_class = "syvitia.source_start_class";
    public static final String meta_data_name_enable_version_compare = "syvitia.enable_version_compare";
}
