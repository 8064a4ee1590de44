/*
 * Tests, under Robolectric, the launch screen that copies a bundled payload into the app's
 * internal and external folders, records the result in preferences and then starts the next
 * screen. Each screen test goes through start(), which lets the screen's background work run and
 * advances the main looper until a next activity is started or a toast appears. Tests then check
 * the copied note files, the "restore_flag", "version_code" and "start_count" preferences, and the
 * toast. Manifest metadata is edited in place to change the target start count and turn version
 * comparison on or off.
 */
package com.syvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {

    private Context context;
    /**
     * The preferences the restore code reads and writes; tests also seed it before a start to fake
     * an earlier restore or a counter value.
     */
    private SharedPreferences state;

    @Before
    public void mountStorage() {
        // Mounts an external storage folder so the context's external dirs resolve, which
        // externalNote() depends on.
        ShadowEnvironment.addExternalDir("storage");
        context = RuntimeEnvironment.getApplication();
        state = context.getSharedPreferences("Xwmqcfnb", Context.MODE_PRIVATE);
    }

    /** Starts the launch screen and runs its worker and main looper until it hands on or tips. */
    private RestoreActivity start(Intent[] next) throws InterruptedException {
        RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        // Each round sleeps 10 ms of real time so the worker can run, advances the paused main
        // looper 60 ms, then takes any started activity; the loop ends after 200 rounds, or once
        // an intent is captured or a toast exists.
        for (int i = 0; i < 200 && next[0] == null && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            // The started intent is written into the caller's one-slot array, which is how start()
            // hands it back while returning the activity.
            next[0] = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private File internalNote() {
        return new File(context.getFilesDir(), "restore_note.txt");
    }

    private File externalNote() {
        // The external note sits under "files" beside the external cache dir, that is, in the
        // app's external files folder.
        return new File(context.getExternalCacheDir().getParentFile(), "files/restore_note.txt");
    }

    private Bundle metaData() throws Exception {
        // The installed package's live metadata bundle; a put here changes what the next started
        // screen reads, with no rebuild.
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void firstStartAtStartCountRestoresPayloadAndStartsNextScreen() throws Exception {
        Intent[] next = new Intent[1];
        RestoreActivity activity = start(next);

        // With no metadata changes the first start counts 1, which meets the target, so both notes
        // are written, the flag and version code 1 are stored and the toast shows.
        assertEquals("com.almeto.game.sdk.NcDataActivity", next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("GameKillerApp", ShadowToast.getTextOfLatestToast());
        assertTrue(internalNote().isFile());
        assertTrue(externalNote().isFile());
        assertTrue(state.getBoolean("restore_flag", false));
        assertEquals(1, state.getInt("version_code", -1));
        assertEquals(1, state.getInt("start_count", 0));
    }

    @Test
    public void laterStartRestoresNothingAndGoesStraightOn() throws Exception {
        // The first start restores and sets the flag; the note and toasts are cleared so the
        // second start's effects can be told apart.
        start(new Intent[1]);
        internalNote().delete();
        ShadowToast.reset();

        Intent[] next = new Intent[1];
        RestoreActivity activity = start(next);

        assertEquals("com.almeto.game.sdk.NcDataActivity", next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // With the flag already set, the note is not written again and no toast shows, yet the
        // start is still counted.
        assertFalse(internalNote().exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, state.getInt("start_count", 0));
    }

    @Test
    public void belowStartCountNothingIsRestored() throws Exception {
        // A target of 2: the first start counts 1, so it goes on without restoring.
        metaData().putInt("syvitia.target_start_count", 2);
        Intent[] next = new Intent[1];
        start(next);

        assertEquals("com.almeto.game.sdk.NcDataActivity", next[0].getComponent().getClassName());
        assertFalse(internalNote().exists());
        assertFalse(state.getBoolean("restore_flag", false));

        // The second start reaches the count and restores.
        start(new Intent[1]);
        assertTrue(internalNote().isFile());
    }

    @Test
    public void failedRestoreShowsTipAndStays() throws Exception {
        // A folder where the payload file goes makes its write fail.
        assertTrue(internalNote().mkdirs());
        Intent[] next = new Intent[1];
        RestoreActivity activity = start(next);

        // A failed copy keeps the screen open with the failure toast, starts nothing and leaves
        // the flag false.
        assertEquals("Game data restore failed!", ShadowToast.getTextOfLatestToast());
        assertNull(next[0]);
        assertFalse(activity.isFinishing());
        assertFalse(state.getBoolean("restore_flag", false));
    }

    @Test
    public void newerVersionRestoresAgainOnlyWhenCompareIsEnabled() throws Exception {
        // Fakes an earlier restore at version 0; with comparison off the flag alone blocks a
        // restore, with it on the stored 0 against the app's 1 restores again and stores 1.
        state.edit().putBoolean("restore_flag", true).putInt("version_code", 0).commit();
        metaData().putBoolean("syvitia.enable_version_compare", false);
        start(new Intent[1]);
        assertFalse(internalNote().exists());

        metaData().putBoolean("syvitia.enable_version_compare", true);
        start(new Intent[1]);
        assertTrue(internalNote().isFile());
        assertEquals(1, state.getInt("version_code", -1));
    }

    @Test
    public void startCountStopsAtItsUpperBound() throws Exception {
        // At Integer.MAX_VALUE one more start must not wrap to a negative count; it stays at the
        // maximum and still meets the target.
        state.edit().putInt("start_count", Integer.MAX_VALUE).commit();
        RestoreUtil restoreUtil = new RestoreUtil(context, null);
        restoreUtil.addStartCount();
        assertEquals(Integer.MAX_VALUE, state.getInt("start_count", 0));
        assertTrue(restoreUtil.isTargetStartCount());
    }

    @Test
    public void payloadIsListedPerFolder() {
        // With the bundled payload, internal and external data archives are found but none for obb
        // or SD card, and a user archive is reported.
        CommonUtil commonUtil = new CommonUtil(context);
        assertTrue(commonUtil.hasInternalArchive());
        assertTrue(commonUtil.hasExternalDataArchive());
        assertFalse(commonUtil.hasExternalObbArchive());
        assertFalse(commonUtil.hasSdCardArchive());
        assertTrue(commonUtil.hasUserArchive());
    }

    @Test
    public void staticRestoreRestoresWithoutTheScreen() throws Exception {
        // The static entry point copies, sets the flag and shows the toast using only a Context,
        // with no screen.
        RestoreUtil.staticRestore(context);
        assertTrue(internalNote().isFile());
        assertTrue(externalNote().isFile());
        assertTrue(state.getBoolean("restore_flag", false));
        assertEquals("GameKillerApp", ShadowToast.getTextOfLatestToast());
    }
}
