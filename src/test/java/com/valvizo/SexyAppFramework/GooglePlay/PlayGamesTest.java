/*
 * Tests the Play Games facades the engine calls for connection, achievements, leaderboards and the
 * cloud player id, with a game activity running. Each test starts signed out with a freshly built
 * activity, then clears engine lines and the log; signIn() marks the player signed in, connects
 * and idles the main looper, because results arrive through posted tasks. Outcomes are read from
 * three places: engine lines, "PlayGames" log messages, and activities started for result.
 * savedElsewhere() writes the cloud slot directly, as another device would, so a later sync has
 * something to load.
 */
package com.valvizo.SexyAppFramework.GooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.valvizo.PvZ2.PvZ2GameActivity;
import com.valvizo.SexyAppFramework.EngineOutput;
import com.valvizo.SexyAppFramework.cloud.AuthCodeRequestCallback;
import com.valvizo.SexyAppFramework.cloud.Cloud;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The facades the engine gets, on the running game activity, over the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    @Rule
    public final EngineOutput engine = new EngineOutput();

    private ActivityController<PvZ2GameActivity> controller;
    /**
     * The facades are plain instances that take no activity, so they act through what the activity
     * set up at launch.
     */
    private final GooglePlayConnect connect = new GooglePlayConnect();
    private final GooglePlayAchievements achievements = new GooglePlayAchievements();
    private final GooglePlayLeaderboard leaderboard = new GooglePlayLeaderboard();
    private final Cloud cloud = new Cloud();

    @Before
    public void startGameSignedOut() {
        // The player is marked signed out before the build, so the sign-in that runs on launch
        // finds no player; the idle then lets posted work finish before the clear.
        GamesSignInClient.setPlayerSignedIn(false);
        controller = Robolectric.buildActivity(PvZ2GameActivity.class).setup();
        idle();
        engine.lines().clear();
        ShadowLog.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        GamesSignInClient.setPlayerSignedIn(true);
        connect.Play_Connect();
        idle();
    }

    private List<String> playGamesLog() {
        return ShadowLog.getLogsForTag("PlayGames").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** What another device saved in the player's cloud slot. */
    private void savedElsewhere(String pcpId) {
        SnapshotsClient snapshots = PlayGames.getSnapshotsClient(controller.get());
        // Opens the slot, creating it if absent, writes the id as UTF-8 and commits, so the next
        // sync loads that id.
        Snapshot snapshot = snapshots.open("PvZ2-1.pvz2", true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).getResult().getData();
        snapshot.getSnapshotContents().writeBytes(pcpId.getBytes(StandardCharsets.UTF_8));
        snapshots.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
    }

    @Test
    public void signInReachesTheEngineAndSyncs() throws Exception {
        assertFalse(connect.Play_IsConnected());
        savedElsewhere("pcp-sign-in");

        // Signing in reports the auth change first, then loads the id saved in the slot.
        signIn();
        assertTrue(connect.Play_IsConnected());
        assertEquals(Arrays.asList("AuthStatusChanged(true)", "CloudStateLoaded(pcp-sign-in)"), engine.lines());

        connect.Play_Disconnect();
        assertFalse(connect.Play_IsConnected());

        // Every resume signs in silently again, and leaves the player's cloud slot as it was.
        controller.pause().resume();
        idle();
        assertTrue(connect.Play_IsConnected());
        // Opened without create to read back the slot; its content is unchanged, so the sync on
        // resume only reads it.
        Snapshot slot = PlayGames.getSnapshotsClient(controller.get()).open("PvZ2-1.pvz2", false,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).getResult().getData();
        assertEquals("pcp-sign-in", new String(slot.getSnapshotContents().readFully(), StandardCharsets.UTF_8));
    }

    @Test
    public void cloudKeepsThePlayerIdAndHandsOnNewOnes() {
        signIn();
        engine.lines().clear();

        cloud.Cloud_SetPcpId("pcp-set");
        idle();
        assertEquals(Collections.singletonList("CloudStateLoaded(pcp-set)"), engine.lines());
        assertEquals("pcp-set", cloud.Cloud_GetPcpId());

        // An unchanged id is not handed on twice.
        cloud.Cloud_attemptSilentSync();
        idle();
        // Still one line: the same id is not handed on again.
        assertEquals(1, engine.lines().size());

        savedElsewhere("pcp-synced");
        cloud.Cloud_attemptSilentSync();
        idle();
        // A different saved id is loaded by the sync and handed on as the second line.
        assertEquals("CloudStateLoaded(pcp-synced)", engine.lines().get(1));
        assertEquals("pcp-synced", cloud.Cloud_GetPcpId());
    }

    @Test
    public void nothingIsHandedOnBeforeTheActivityIsReady() throws Exception {
        // Clears GameHelper's static instance by reflection, so Instance() builds a new helper
        // that has not yet been marked activity-ready.
        Field instance = GameHelper.class.getDeclaredField("sm_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GameHelper helper = GameHelper.Instance();
        helper.Initialize(controller.get(), false, controller.get(), cloud);
        helper.onStart(controller.get());
        signIn();

        cloud.Cloud_SetPcpId("pcp-early");
        idle();
        assertTrue(engine.lines().stream().noneMatch(line -> line.startsWith("CloudStateLoaded")));
        // Before the ready mark, a set id neither reaches the engine nor is kept, so the id reads
        // empty.
        assertEquals("", cloud.Cloud_GetPcpId());

        helper.SetActivityReady();
        cloud.Cloud_SetPcpId("pcp-ready");
        idle();
        assertTrue(engine.lines().contains("CloudStateLoaded(pcp-ready)"));
    }

    @Test
    public void authCodeIsGivenOnceWithTheCodeOrEmpty() {
        // Signed out, the callback still reports once, with an empty code.
        cloud.Cloud_RequestAuthCode("client-1", new AuthCodeRequestCallback());
        idle();
        assertEquals(Collections.singletonList("AuthCodeRetrieved()"), engine.lines());

        signIn();
        engine.lines().clear();
        cloud.Cloud_RequestAuthCode("client-1", new AuthCodeRequestCallback());
        idle();
        assertEquals(1, engine.lines().size());
        // Signed in, exactly one line arrives, with the client id, a colon and 36 characters of
        // hex digits and dashes.
        assertTrue(engine.lines().get(0).matches("AuthCodeRetrieved\\(client-1:[0-9a-f-]{36}\\)"));

        // The player left Play Games since: the request fails.
        GamesSignInClient.setPlayerSignedIn(false);
        cloud.Cloud_RequestAuthCode("client-1", new AuthCodeRequestCallback());
        idle();
        assertEquals("AuthCodeRetrieved()", engine.lines().get(1));
    }

    @Test
    public void achievementsAndLeaderboardsReachPlayGames() {
        signIn();
        ShadowActivity activity = shadowOf(controller.get());

        // 100 unlocks the achievement, 37.9 sets 37 steps, and the later 50 sets 50 steps; 0.5
        // logs nothing, and the reset logs two entries under its own tag.
        achievements.Play_QueueAchievement_Percentage("ach_garden", 100f);
        achievements.Play_QueueAchievement_Percentage("ach_sun", 37.9f);
        // The percentage is the whole progress; below one step there is nothing to set.
        achievements.Play_QueueAchievement_Percentage("ach_sun", 50f);
        achievements.Play_QueueAchievement_Percentage("ach_moon", 0.5f);
        achievements.Play_ResetAchievements();
        // The submitted score is logged along with the best score kept for that leaderboard.
        leaderboard.Play_SubmitScoreToLeaderboard(1200, "lb_endless");
        assertEquals(Arrays.asList("achievement ach_garden unlocked", "achievement ach_sun: 37 steps", "achievement ach_sun: 50 steps",
                "leaderboard lb_endless: score 1200, best 1200"), playGamesLog());
        assertEquals(2, ShadowLog.getLogsForTag("ResetAchievements").size());

        achievements.Play_ShowAchievementView();
        leaderboard.Play_ShowLeaderboardView("lb_endless");
        leaderboard.Play_ShowLeaderboardViewAll();
        idle();
        // The most recent comes first.
        assertEquals(68, activity.getNextStartedActivityForResult().requestCode);
        ShadowActivity.IntentForResult one = activity.getNextStartedActivityForResult();
        assertEquals(67, one.requestCode);
        assertEquals("lb_endless", one.intent.getStringExtra("leaderboardId"));
        assertEquals(66, activity.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signedOutCallsDoNothing() {
        // After disconnecting, each facade call below must log nothing, start no activity and send
        // nothing to the engine.
        connect.Play_Disconnect();
        achievements.Play_QueueAchievement_Percentage("ach_garden", 100f);
        achievements.Play_ShowAchievementView();
        leaderboard.Play_SubmitScoreToLeaderboard(5, "lb_endless");
        leaderboard.Play_ShowLeaderboardView("lb_endless");
        leaderboard.Play_ShowLeaderboardViewAll();
        cloud.Cloud_SetPcpId("pcp-signed-out");
        cloud.Cloud_attemptSilentSync();
        idle();

        assertFalse(connect.Play_IsConnected());
        assertTrue(playGamesLog().isEmpty());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertTrue(engine.lines().isEmpty());
    }
}
