/*
 * Copies save data packed as entries inside the installed package file into the app's data, obb,
 * internal and shared-storage folders, after the app has been started a set number of times and
 * once per version code. staticRestore drives the flow: it increments a start counter, clears the
 * done flag when the installed version code has risen past the saved one, then checks the flag,
 * the counter and whether archive data exists before calling doRestore and showing a result toast.
 * SharedUtil holds the counter, flag and saved version code, while CommonUtil supplies the
 * entry-name prefixes, the target count and version data. Extraction reports progress to an
 * optional Handler.
 */
package com.syvitia;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class RestoreUtil {

    private final Context context;
    private final Handler handler;
    private final CommonUtil commonUtil;
    private final PermissionsUtil permissionsUtil;
    private final SharedUtil sharedUtil;

    /**
     * Static and synchronized, so concurrent calls run one at a time. The counter must be
     * incremented before isTargetStartCount compares it, and the flag reset must come before
     * isRestoreFinish reads it. Exceptions in that first block are printed and the gate checks
     * still run.
     */
    public static synchronized void staticRestore(Context context) throws Exception {
        RestoreUtil restoreUtil = null;
        try {
            restoreUtil = new RestoreUtil(context, null);
            restoreUtil.addStartCount();
            if (restoreUtil.isResetRestoreFinish()) {
                restoreUtil.resetRestoreFinish();
                System.out.println("Reset restore completion flag");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (restoreUtil.isRestoreFinish()) {
            System.out.println("Restore already completed: continue to game");
            return;
        }
        if (!restoreUtil.isTargetStartCount()) {
            System.out.println("Target start count not reached: continue to game");
            return;
        }
        if (!restoreUtil.hasArchive()) {
            System.out.println("No restore files found: continue to game");
            return;
        }
        if (restoreUtil.doRestore()) {
            restoreUtil.tipsSuccess();
        } else {
            restoreUtil.tipsFailed();
        }
    }

    /**
     * handler may be null, as staticRestore passes it; restoreProgress then sends nothing.
     */
    public RestoreUtil(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.commonUtil = new CommonUtil(context);
        this.permissionsUtil = new PermissionsUtil(context);
        this.sharedUtil = new SharedUtil(context);
    }

    public CommonUtil getCommonUtil() {
        return commonUtil;
    }

    public PermissionsUtil getPermissionsUtil() {
        return permissionsUtil;
    }

    public void tipsSuccess() {
        Toast toast = Toast.makeText(context, Config.successText, Toast.LENGTH_LONG);
        toast.show();
    }

    public void tipsFailed() {
        Toast toast = Toast.makeText(context, Config.failedText, Toast.LENGTH_LONG);
        toast.show();
    }

    public void tipsPermission() {
        Toast toast = Toast.makeText(context, Config.permissionTipsText, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Stops at Integer.MAX_VALUE instead of wrapping to negative. The stored count defaults to 0,
     * so the first start stores 1.
     */
    public void addStartCount() throws Exception {
        Integer count = sharedUtil.getStartCount();
        int upper = Integer.MAX_VALUE;
        if (count < upper) {
            count++;
        }
        sharedUtil.setStartCount(count);
    }

    /**
     * Mirror of addStartCount, stopping at Integer.MIN_VALUE.
     */
    public void subStartCount() throws Exception {
        int count = sharedUtil.getStartCount();
        int lower = Integer.MIN_VALUE;
        if (count > lower) {
            count--;
        }
        sharedUtil.setStartCount(count);
    }

    public boolean isRestoreFinish() throws Exception {
        return sharedUtil.getRestoreFlag();
    }

    /**
     * Saves the version code with the flag so isResetRestoreFinish can later detect an upgrade. A
     * missing version code throws before the flag is set, so restore stays eligible to run again.
     */
    public void setRestoreFinish() throws Exception {
        Integer versionCode = commonUtil.getVersionCode();
        if (versionCode == null) {
            throw new RuntimeException("Failed to get version code");
        }
        sharedUtil.setVersionCode(versionCode);
        sharedUtil.setRestoreFlag(true);
    }

    public void resetRestoreFinish() throws Exception {
        sharedUtil.setRestoreFlag(false);
    }

    /**
     * True only when comparison is enabled, a version code was saved earlier and the installed
     * code is strictly greater. For example, saved 5 and current 6 gives true, while current 5
     * gives false. If no code was ever saved, the result is false.
     */
    public boolean isResetRestoreFinish() throws Exception {
        Boolean result = commonUtil.enableVersionCompare();
        if (result == null) {
            throw new RuntimeException("Failed to read version comparison flag");
        }
        if (!result) {
            return false;
        }
        Integer currentVersionCode = commonUtil.getVersionCode();
        Integer saveVersionCode = sharedUtil.getVersionCode();
        return saveVersionCode != null && currentVersionCode > saveVersionCode;
    }

    public boolean hasArchive() throws Exception {
        return commonUtil.hasUserArchive();
    }

    /**
     * With a target of 3, restore is first attempted on the third start, because staticRestore
     * increments before it compares.
     */
    public boolean isTargetStartCount() throws Exception {
        return sharedUtil.getStartCount() >= commonUtil.getTargetStartCount();
    }

    public void requestPermission() {
        permissionsUtil.request(commonUtil.hasSdCardArchive());
    }

    /**
     * Opens the package file itself as a zip. Each entry whose name starts with one of four
     * prefixes is mapped to a real path by swapping that prefix for a folder: with prefix P and
     * dataDir /x, "P/save.dat" becomes "/x/save.dat". Entries equal to a bare prefix, or matching
     * none, are skipped. The first failed write returns false with the done flag unset. Only after
     * every entry succeeds is completion recorded.
     */
    public boolean doRestore() throws IOException {
        ZipFile zipFile = null;
        try {
            ZipEntry zipEntry;
            String packageResourcePath = context.getPackageResourcePath();
            zipFile = new ZipFile(packageResourcePath);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            String dirSelfExternalData = commonUtil.getDirSelfExternalData();
            String dirSelfExternalObb = commonUtil.getDirSelfExternalObb();
            String dirSelfInternal = commonUtil.getDirSelfInternal();
            String dirSelfSdCard = commonUtil.getDirSelfSdCard();
            // Touch the app directories so the system creates them
            context.getExternalFilesDir("");
            context.getObbDir();
            context.getFilesDir();
            // dataDir is the parent of the external cache folder and internalDir is the parent of
            // filesDir. Any trailing separator is removed so each base path ends without one
            // before the rest of the entry name is appended.
            String dataDir = context.getExternalCacheDir().getParent();
            String obbDir = context.getObbDir().getAbsolutePath();
            String internalDir = context.getFilesDir().getParent();
            String sdCardDir = Environment.getExternalStorageDirectory().getPath();
            if (dataDir.endsWith(File.separator)) {
                dataDir = dataDir.substring(0, dataDir.length() - 1);
            }
            if (obbDir.endsWith(File.separator)) {
                obbDir = obbDir.substring(0, obbDir.length() - 1);
            }
            if (internalDir.endsWith(File.separator)) {
                internalDir = internalDir.substring(0, internalDir.length() - 1);
            }
            if (sdCardDir.endsWith(File.separator)) {
                sdCardDir = sdCardDir.substring(0, sdCardDir.length() - 1);
            }
            while (enumeration.hasMoreElements()) {
                zipEntry = enumeration.nextElement();
                String fileOut = null;
                String name = zipEntry.getName();
                if (name.equals(dirSelfExternalData)) continue;
                if (name.equals(dirSelfExternalObb)) continue;
                if (name.equals(dirSelfInternal)) continue;
                if (name.equals(dirSelfSdCard)) continue;
                if (name.startsWith(dirSelfExternalData)) {
                    fileOut = name.replaceFirst(dirSelfExternalData, dataDir);
                }
                if (name.startsWith(dirSelfExternalObb)) {
                    fileOut = name.replaceFirst(dirSelfExternalObb, obbDir);
                }
                if (name.startsWith(dirSelfInternal)) {
                    fileOut = name.replaceFirst(dirSelfInternal, internalDir);
                }
                if (name.startsWith(dirSelfSdCard)) {
                    fileOut = name.replaceFirst(dirSelfSdCard, sdCardDir);
                }
                if (fileOut == null) continue;
                // A directory entry only creates the folder; nothing is written and no progress is
                // sent.
                if (zipEntry.isDirectory()) {
                    createDirs(new File(fileOut));
                    continue;
                }
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                boolean result = doWriteFile(fileOut, inputStream);
                // Closed before the result is checked, so the stream is released whether the loop
                // continues or returns.
                inputStream.close();
                if (result) continue;
                return false;
            }
            zipFile.close();
            setRestoreFinish();
            System.out.println("Restore completed; state saved");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) zipFile.close();
        }
        return false;
    }

    /**
     * Sends message what=200 with the file name, the size taken at the start and the bytes written
     * so far. Showing that progress is up to the receiving Handler.
     */
    private void restoreProgress(File fileOut, int max_size, int finish_size) {
        if (handler == null) {
            return;
        }
        try {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("file_name", fileOut.getName());
            bundle.putInt("max_size", max_size);
            bundle.putInt("finish_size", finish_size);
            message.setData(bundle);
            message.what = 200;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parent folder must exist or be creatable before the output stream is opened; otherwise
     * this returns false without writing.
     */
    private boolean doWriteFile(String fileOut, InputStream inputStream) {
        try {
            File file = new File(fileOut);
            if (createDirs(file.getParentFile())) {
                return fileWrite(file, inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tries mkdirs, then falls back to the recursive createDir, and judges each attempt only by
     * exists() afterwards.
     */
    private boolean createDirs(File file) {
        if (file.exists()) {
            return true;
        }
        if (file.mkdirs()) {
            if (file.exists()) {
                return true;
            }
        }
        System.out.println("Failed to create parent directories with mkdirs");
        createDir(file);
        if (file.exists()) {
            return true;
        }
        System.out.println("Failed to create directory with mkdir");
        System.out.println("Failed to create directory: " + file.getAbsolutePath());
        return false;
    }

    /**
     * Recurses up to the first existing ancestor, then creates each folder on the way back down.
     * mkdir results are ignored; callers check exists().
     */
    public void createDir(File file) {
        if (file.exists()) {
            return;
        }
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            if (!parentFile.exists()) {
                createDir(parentFile);
            }
        }
        file.mkdir();
    }

    /**
     * max_size is whatever available() reports before reading. Each read of up to 1 MB is written,
     * flushed and followed by a progress message with the running total. A final progress message
     * after the loop is sent only on failure.
     */
    private boolean fileWrite(File fileOut, InputStream inputStream) throws IOException {
        int max_size = 0;
        int finish_size = 0;
        FileOutputStream fileOutputStream = null;
        try {
            max_size = inputStream.available();
            fileOutputStream = new FileOutputStream(fileOut);
            int count = -1;
            byte[] bytes = new byte[1024 * 1024];
            // A read returning 0 or -1 ends the copy.
            while ((count = inputStream.read(bytes)) > 0) {
                fileOutputStream.write(bytes, 0, count);
                fileOutputStream.flush();
                finish_size += count;
                restoreProgress(fileOut, max_size, finish_size);
            }
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (fileOutputStream != null) fileOutputStream.close();
        }
        restoreProgress(fileOut, max_size, finish_size);
        return false;
    }

    /**
     * Permission matters only when CommonUtil reports archive data for shared storage; otherwise
     * this returns true without asking PermissionsUtil.
     */
    public boolean checkPermission() {
        boolean sdCardEnable = commonUtil.hasSdCardArchive();
        if (!sdCardEnable) {
            return true;
        }
        return permissionsUtil.check(sdCardEnable);
    }
}
