/*
 * Checks the platform services the game activity offers the engine: typed config values, device
 * diagnostics, folders and storage, app and locale info, orientation and keyboard, utilities,
 * tracing, graphics queries on the surface view, and push registration. Before each test, shadow
 * external storage is mounted and the activity is launched with a bundle extra under
 * "data.fields". The intent extra lookup reads its values from that bundle. The default locale is
 * saved before each test and put back afterwards, because several tests change it. Private
 * graphics methods on the surface view are called through reflection in graphics().
 */
package com.valvizo.SexyAppFramework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.valvizo.PvZ2.PvZ2GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {

    private PvZ2GameActivity activity;
    private Locale locale;

    @Before
    public void startGame() {
        // Storage is mounted before the activity is built; the resources test needs
        // getExternalFilesDir(null) to be non-null.
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        locale = Locale.getDefault();
        Bundle fields = new Bundle();
        fields.putString("campaign", "spring");
        // The "campaign" value stored here is the one infoDescribesTheAppAndTheUser reads back
        // through Info_SysGetIntentExtraDataString.
        Intent launch = new Intent().putExtra("data.fields", fields);
        activity = Robolectric.buildActivity(PvZ2GameActivity.class, launch).setup().get();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private AndroidSurfaceView surface() {
        // The surface is taken as the first child of the content frame; the cast fails if some
        // other view comes first.
        return (AndroidSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a private method of the surface view the way the engine does over JNI. */
    private Object graphics(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod matches the exact parameter types, so primitive parameters must be
        // passed as int.class or float.class, not their boxed classes.
        Method method = AndroidSurfaceView.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(surface(), args);
    }

    @Test
    public void configKeepsTypedValuesWithTheirFallBacks() {
        assertTrue(activity.Config_ConfigWriteString("name", "Dave"));
        assertTrue(activity.Config_ConfigWriteInteger("level", 12));
        assertTrue(activity.Config_ConfigWriteBoolean("music", true));
        assertTrue(activity.Config_ConfigKeyExists("name"));
        assertEquals("Dave", activity.Config_ConfigReadString("name"));
        assertEquals(12, activity.Config_ConfigReadInteger("level"));
        assertTrue(activity.Config_ConfigReadBoolean("music"));

        // A key of another type.
        assertEquals("", activity.Config_ConfigReadString("level"));
        // Reading a key with the wrong type gives that type's fallback instead of an error: an
        // empty string, 0 or false.
        assertEquals(0, activity.Config_ConfigReadInteger("name"));
        assertFalse(activity.Config_ConfigReadBoolean("name"));

        // A missing key.
        activity.Config_ConfigEraseKey("name");
        assertFalse(activity.Config_ConfigKeyExists("name"));
        // A missing key reads as null for strings, unlike the empty string returned for a key of
        // another type; integers and booleans still fall back to 0 and false.
        assertNull(activity.Config_ConfigReadString("name"));
        assertEquals(0, activity.Config_ConfigReadInteger("missing"));
        assertFalse(activity.Config_ConfigReadBoolean("missing"));
    }

    @Test
    public void diagnosticsDescribeTheDevice() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.Diag_GetDeviceID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // An empty ANDROID_ID is reported as the fixed "UNKNOWN/EMULATOR" value.
        assertEquals("UNKNOWN/EMULATOR", activity.Diag_GetDeviceID());

        assertEquals(Build.VERSION.RELEASE, activity.Diag_GetOSVersion());
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Maker Tab 8");
        // A model that already starts with the manufacturer is returned unchanged. Otherwise the
        // manufacturer and a space are put in front, so "Tab 8" gives the same full name.
        assertEquals("Maker Tab 8", activity.Diag_GetHardwareModel());
        ShadowBuild.setModel("Tab 8");
        assertEquals("Maker Tab 8", activity.Diag_GetHardwareModel());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1_500_000_000L;
        memory.threshold = 216_000_000L;
        memory.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Available memory is availMem minus the low-memory threshold: 1,500,000,000 − 216,000,000
        // = 1,284,000,000. The total is totalMem unchanged.
        assertEquals(1_284_000_000L, activity.Diag_GetMemoryAvailable());
        assertEquals(4_000_000_000L, activity.Diag_GetMemoryTotal());
        // Used memory is only checked to be non-negative.
        assertTrue(activity.Diag_GetMemoryUsed() >= 0);
    }

    @Test
    public void resourcesGiveFoldersFilesAssetsAndStorage() throws Exception {
        // The resource folder is the internal files directory; user data, cache and app support
        // all map to the same external files directory.
        assertEquals(activity.getFilesDir().toString(), activity.Resources_GetResourceFolder());
        String userData = activity.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(userData, activity.Resources_GetUserDataFolder());
        assertEquals(userData, activity.Resources_GetCacheDataFolder());
        assertEquals(userData, activity.Resources_GetAppSupportDataFolder());

        File save = new File(activity.getFilesDir(), "save.dat");
        try (FileOutputStream out = new FileOutputStream(save)) {
            out.write(new byte[42]);
        }
        // info is filled with two values: index 0 is the offset and index 1 is the length. A plain
        // file gives its own path, offset 0 and its 42-byte size.
        long[] info = new long[2];
        assertEquals(save.getPath(), activity.Resources_GetAssetFileInfo(save.getPath(), info));
        assertArrayEquals(new long[] {0, 42}, info);

        // "ASSET:" names are asset paths, given the .smf suffix.
        assertEquals(activity.getPackageResourcePath(), activity.Resources_GetAssetFileInfo("ASSET:main", info));
        // An asset name resolves inside the package file at getPackageResourcePath, so the offset
        // is positive and the length is the asset's 25 bytes.
        assertEquals(25, info[1]);
        assertTrue(info[0] > 0);
        assertEquals(25, activity.Resources_GetAssetFileSize("ASSET:main"));
        // An empty name and a missing asset both give size -1, and an empty name gives a null
        // path.
        assertEquals(-1, activity.Resources_GetAssetFileSize(""));
        assertEquals(-1, activity.Resources_GetAssetFileSize("ASSET:missing"));
        assertNull(activity.Resources_GetAssetFileInfo("", info));

        // The stats are 1000 blocks in total, 250 free and 200 available. The free-block query
        // returns 200, so it reports the available count, not the free one.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 250, 200);
        String files = activity.getFilesDir().getPath();
        assertEquals(1000, activity.Resources_GetFileSystemBlockCount(files));
        assertEquals(200, activity.Resources_GetFileSystemBlocksFree(files));
        assertTrue(activity.Resources_GetFileSystemBlockSize(files) > 0);

        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.Resources_GetExternalStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Once the storage is unmounted, the external directory is reported as null, not as a
        // stale path.
        assertNull(activity.Resources_GetExternalStorageDirectory());
    }

    @Test
    public void infoDescribesTheAppAndTheUser() {
        assertEquals(1, activity.Info_SysGetProductVersion());
        assertEquals("1.0", activity.Info_SysGetProductVersionString());
        assertEquals("com.ea.game.pvz2_row", activity.Info_SysGetPackageName());
        assertEquals("com.valvizo.PvZ2.PvZ2GameActivity", activity.Info_SysGetActivityName());
        assertEquals("spring", activity.Info_SysGetIntentExtraDataString("campaign"));
        // A key missing from the launch bundle gives null.
        assertNull(activity.Info_SysGetIntentExtraDataString("missing"));

        // Currency, locale and country follow Locale.getDefault(); the @After method restores the
        // saved default.
        Locale.setDefault(Locale.US);
        assertEquals("$", activity.Info_SysGetUserCurrencySymbol());
        assertEquals("USD", activity.Info_SysGetUserCurrencyCode());
        assertEquals("en_US", activity.Info_SysGetUserLocale());
        assertEquals("US", activity.Info_SysGetCountryCodeString());
        // A locale without a country has no currency.
        Locale.setDefault(Locale.ENGLISH);
        assertNull(activity.Info_SysGetUserCurrencyCode());
    }

    @Test
    public void deviceOrientationKeyboardAndExit() {
        // Default qualifiers report orientation 1, and adding the land qualifier changes it to 4.
        assertEquals(1, activity.Device_GetCurrentUIOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(4, activity.Device_GetCurrentUIOrientation());
        // The forced orientation is set as the activity's requested orientation unchanged.
        activity.Device_ForceRotateToOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.Device_IsSupportedUIOrientation(4));
        assertFalse(activity.Device_IsSupportedUIOrientation(0));

        Settings.Global.putString(activity.getContentResolver(), Settings.Global.DEVICE_NAME, "Dave's tablet");
        // The device name comes from the global DEVICE_NAME setting.
        assertEquals("Dave's tablet", activity.Device_GetDeviceName());
        assertEquals(activity.getCacheDir().getAbsolutePath(), activity.Device_GetCachesDir());
        assertFalse(activity.Device_IsTablet());

        // After the numeric keyboard is requested, the surface's input connection declares a
        // number input type. Hiding the keyboard clears the showing flag.
        activity.Device_ShowNumericKeyboard();
        assertTrue(activity.Device_IsKeyboardShowing());
        EditorInfo editor = new EditorInfo();
        surface().onCreateInputConnection(editor);
        assertEquals(EditorInfo.TYPE_CLASS_NUMBER, editor.inputType);
        activity.Device_HideKeyboard();
        assertFalse(activity.Device_IsKeyboardShowing());

        activity.Device_ExitToHome();
        // The looper is idled before the check, so any posted work from the exit call has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void utilitiesOpenUrlsAndFindTheExpansionFile() {
        String uuid = activity.Util_GetUUIDString();
        // 36 characters is the length of a hyphenated UUID string, and two calls give different
        // values.
        assertEquals(36, uuid.length());
        assertNotEquals(uuid, activity.Util_GetUUIDString());

        // Opening a URL returns true and starts an ACTION_VIEW intent carrying that exact URI.
        assertTrue(activity.Web_SysOpenURL("https://example.com/news"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/news"), opened.getData());

        assertEquals("com.ea.game.pvz2_row", SexyAppFrameworkActivity.getAndroidPackageName());
        assertFalse(SexyAppFrameworkActivity.getHasCrashReport());

        // With no download records, the main expansion path is built as
        // main.<version>.<package>.obb under the external obb folder; the version is 1, as
        // Info_SysGetProductVersion reports.
        String obb = Environment.getExternalStorageDirectory() + "/Android/obb/com.ea.game.pvz2_row/";
        assertEquals(obb + "main.1.com.ea.game.pvz2_row.obb", SexyAppFrameworkActivity.FrameworkInfo_SysGetMainExpansionFilePath());
        try (SQLiteDatabase downloads = activity.openOrCreateDatabase("DownloadsDB", Context.MODE_PRIVATE, null)) {
            // The table must already exist for this insert, and once it has rows the main file
            // name is taken from them, here main.7.obb, instead of the built name.
            downloads.execSQL("INSERT INTO downloads VALUES (1, 'patch.1.obb'), (0, 'main.7.obb')");
        }
        assertEquals(obb + "main.7.obb", SexyAppFrameworkActivity.FrameworkInfo_SysGetMainExpansionFilePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage gives an empty string, not null.
        assertEquals("", SexyAppFrameworkActivity.FrameworkInfo_SysGetMainExpansionFilePath());
    }

    @Test
    public void tracingKeepsOneRunningTracePerName() {
        ShadowLog.clear();
        // A second StartTracing under the same name keeps the running trace, so the increments 2
        // and 3 add up to 5. The increment after the stop is lost, and the second stop logs
        // nothing, which leaves exactly one line for the trace.
        activity.StartTracing("level_load");
        activity.IncrementMetrics("level_load", "assets", 2);
        activity.StartTracing("level_load");
        activity.IncrementMetrics("level_load", "assets", 3);
        activity.PutMetrics("level_load", "zombies", 7);
        activity.StopTracing("level_load");
        activity.IncrementMetrics("level_load", "assets", 1);
        activity.StopTracing("level_load");

        long stopped = ShadowLog.getLogsForTag("FirebasePerf").stream().filter(item -> item.msg.startsWith("level_load ")).count();
        assertEquals(1, stopped);
        assertTrue(ShadowLog.getLogsForTag("FirebasePerf").stream()
                .anyMatch(item -> item.msg.startsWith("level_load ") && item.msg.endsWith("{assets=5, zombies=7}")));
    }

    @Test
    public void surfaceAnswersTheGraphicsQueries() throws Exception {
        int[] size = new int[2];
        graphics("Graphics_GetScreenSizeInPixels", new Class<?>[] {int[].class}, (Object) size);
        // The pixel size and the point size both equal the display size, and points to pixels
        // equals the display density.
        assertArrayEquals(new int[] {activity.getDisplaySize().x, activity.getDisplaySize().y}, size);
        graphics("Graphics_GetScreenSizeInPoints", new Class<?>[] {int[].class}, (Object) size);
        assertArrayEquals(new int[] {activity.getDisplaySize().x, activity.getDisplaySize().y}, size);
        assertEquals(activity.getResources().getDisplayMetrics().density, (float) graphics("Graphics_GetPointSizeInPixels", new Class<?>[0]), 0);
        // The entries are filled with 9 beforehand, so the check fails unless all four insets are
        // written as 0.
        int[] inset = {9, 9, 9, 9};
        graphics("Graphics_GetSafeRect", new Class<?>[] {int[].class}, (Object) inset);
        assertArrayEquals(new int[4], inset);
        assertEquals(0, graphics("Graphics_GetGLViewSysFBO", new Class<?>[0]));
        assertEquals(true, graphics("Graphics_CanSetGLViewScaleFactor", new Class<?>[0]));
        // The scale factor can be set and is read back exactly as 0.75.
        graphics("Graphics_SetGLViewScaleFactor", new Class<?>[] {float.class}, 0.75f);
        assertEquals(0.75f, (float) graphics("Graphics_GetGLViewScaleFactor", new Class<?>[0]), 0);
        graphics("Graphics_SetFramerate", new Class<?>[] {int.class}, 30);
        // The framerate is checked on the renderer's private field, since the surface offers no
        // getter for it.
        Field renderer = AndroidSurfaceView.class.getDeclaredField("mAndroidRenderer");
        renderer.setAccessible(true);
        Field framerate = renderer.getType().getDeclaredField("mFramerate");
        framerate.setAccessible(true);
        assertEquals(30, framerate.get(renderer.get(surface())));
    }

    @Test
    public void pushRegistrationReachesTheServer() throws Exception {
        // The locale is set so that the registration records en_US.
        Locale.setDefault(Locale.US);
        PushServer server = new PushServer(0, "game", "s3cret");
        // The server is stopped in finally even if an assertion fails, and the final check below
        // depends on it being stopped.
        try {
            PusherServiceRequest request = new PusherServiceRequest(server.endpoint(), "game", "s3cret");
            // A registration returns 201 and is stored under the device token, with the package
            // name as deployment id, the alias, the message type, the locale and the time zone.
            assertEquals(201, request.registerWithDeviceToken("player-7", "token-1"));
            JSONObject registration = server.registrations().get("token-1");
            assertEquals("com.ea.game.pvz2_row", registration.getString("deploymentId"));
            assertEquals("player-7", registration.getString("userAlias"));
            assertEquals("gcm", registration.getString("messageType"));
            assertEquals("en_US", registration.getString("locale"));
            assertEquals(java.util.TimeZone.getDefault().getID(), registration.getString("timeZone"));

            // A wrong credential returns 401 and stores nothing.
            assertEquals(401, new PusherServiceRequest(server.endpoint(), "game", "wrong").registerWithDeviceToken("player-7", "token-2"));
            assertFalse(server.registrations().containsKey("token-2"));

            // Unregistering returns 200 and removes the stored entry.
            assertEquals(200, request.unregisterWithDeviceToken("player-7", "token-1"));
            assertTrue(server.registrations().isEmpty());
        } finally {
            server.stop();
        }
        // Nobody listens any more.
        assertEquals(-1, new PusherServiceRequest(server.endpoint(), "game", "s3cret").registerWithDeviceToken("player-7", "token-3"));
    }
}
