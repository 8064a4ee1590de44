package com.almeto.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

@RunWith(RobolectricTestRunner.class)
public class NcDataActivityTest {

    @Test
    public void unpacksTheDataThenStartsTheGame() throws Exception {
        NcDataActivity activity = Robolectric.buildActivity(NcDataActivity.class).setup().get();
        Intent next = null;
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
        assertEquals("大小：1.65K", ((TextView) activity.findViewById(R.id.tv_size)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nc_layout_copy_file).getVisibility());
        assertEquals("正在解压数据", ((TextView) activity.findViewById(R.id.nc_tv_init_data_name)).getText().toString());
        assertTrue(((ProgressBar) activity.findViewById(R.id.nc_pb_file_copy)).getProgress() >= 90);
    }
}
