/*
 * Robolectric tests of NcDataActivity's unpack screen. One test runs the activity until it starts
 * the game activity, then checks the unpacked file, the stored preference value and the texts
 * shown. The other puts a folder where the file must go, then expects a toast naming the file and
 * no next activity.
 */
package com.almeto.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NcDataActivityTest {

    @Test
    public void unpacksTheDataThenStartsTheGame() throws Exception {
        ActivityController<NcDataActivity> controller = Robolectric.buildActivity(NcDataActivity.class).create();
        // The header is filled before the extraction thread can post to the views.
        assertEquals("大小：1.65K", ((TextView) controller.get().findViewById(R.id.tv_size)).getText().toString());
        NcDataActivity activity = controller.start().postCreate(null).resume().visible().get();
        Intent next = null;
        // Each round sleeps so the extraction thread can progress, then idles the main looper to
        // run what it posted; the test gives up after 100 rounds, about a second of real time.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals("com.valvizo.PvZ2.PvZ2GameActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        File data = new File(activity.getFilesDir().getParentFile(), "files/nc_data.txt");
        assertTrue(new String(Files.readAllBytes(data.toPath())).startsWith("Game data unpacked by the data splash."));
        assertEquals(1, activity.getSharedPreferences("NcData-NCSO", Context.MODE_PRIVATE).getInt("NcData-NCSO", 0));

        assertNotNull(((ImageView) activity.findViewById(R.id.iv_icon)).getDrawable());
        assertEquals("Game", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("版本：1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        // Once the unpack is done, the copy layout stays visible with its label and a bar at 90 or
        // more.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nc_layout_copy_file).getVisibility());
        assertEquals("正在解压数据", ((TextView) activity.findViewById(R.id.nc_tv_init_data_name)).getText().toString());
        assertTrue(((ProgressBar) activity.findViewById(R.id.nc_pb_file_copy)).getProgress() >= 90);
    }

    @Test
    public void aFailedUnpackIsShownAndTheGameIsNotStarted() throws Exception {
        // A folder stands where the archive's file is to be written.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "nc_data.txt").mkdirs();
        NcDataActivity activity = Robolectric.buildActivity(NcDataActivity.class).setup().get();
        // This loop waits for a toast instead of a started activity, with the same limit of 100
        // rounds.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // The toast only has to contain the file name, so its exact wording is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nc_data.txt"));
        // A failed unpack must not go on to start the game.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
