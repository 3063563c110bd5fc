/*
 * Tests MicroNative's pack caching, uploads and alarm scheduling under Robolectric, against a real
 * HTTP server that is started once per class on a free loopback port. Each test builds a fresh
 * Activity, points UnityPlayer.currentActivity at it, and reads the default SharedPreferences and
 * the shadow AlarmManager. Uploads run on their own threads. A test that sends therefore calls
 * TestHost.AwaitSend before it reads packs.txt, where the server appends one line per PUT body.
 * The preference counters and MA_MICROANALYTICS_PACK_n keys are the state the tests observe
 * between calls.
 */
package com.britevo.microsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MicroNativeTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static Process server;
    /**
     * Only PUT matters on this URL, and the server appends every PUT body to packs.txt whatever
     * the path.
     */
    static String url;

    Activity activity;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;
    /**
     * JUnit builds a new test object per test method, so each test gets its own MicroNative.
     */
    MicroNative micro = new MicroNative();

    @BeforeClass
    public static void StartServer() throws Exception
    {
        // FreePort binds port 0 and then closes the socket, so the port is only likely still free
        // when the server binds it.
        int port = TestHost.FreePort();
        server = TestHost.StartServer(port, folder.getRoot());
        url = "http://127.0.0.1:" + port + "/packs";
    }

    @AfterClass
    public static void StopServer()
    {
        server.destroy();
    }

    @Before
    public void StartGame()
    {
        // Removes packs left by earlier tests so Received() shows only this test's uploads; delete
        // returns false when there is no file.
        new File(folder.getRoot(), "packs.txt").delete();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        UnityPlayer.currentActivity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    List<String> Received() throws Exception
    {
        File packs = new File(folder.getRoot(), "packs.txt");
        // The server creates packs.txt on the first PUT, so before any upload this returns an
        // empty list.
        return packs.exists() ? Files.readAllLines(packs.toPath()) : Collections.<String>emptyList();
    }

    /** Seconds from now to the standing alarm, or -1 when none stands. */
    long AlarmDelay()
    {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Rounding to whole seconds hides the time that passed since scheduling; a trigger 600,300
        // ms ahead gives round(600.3) = 600.
        return alarm == null ? -1 : Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0);
    }

    void FireAlarm() throws Exception
    {
        // Runs the main looper so the fired broadcast is delivered, then waits for the send thread
        // it starts; callers fire only after checking that an alarm stands.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.AwaitSend();
    }

    @Test
    public void InitKeepsUrlAndCancelsStandingAlarm()
    {
        // A pack is cached without sending so something is pending, and the alarm is expected 600
        // s out.
        micro.CachePackForUpload("{\"n\":1}", false);
        micro.ScheduleAlarm(activity.getApplicationContext(), url, 0, 0);
        assertEquals(600, AlarmDelay());

        // A second instance plays a fresh game start: its ClearAlarmAndInit must store the URL and
        // cancel the alarm the first instance set.
        MicroNative game = new MicroNative();
        game.ClearAlarmAndInit(url);
        assertEquals(url, game.localMicroUrl);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void CachedPacksGoOutInOrderAndLeavePreferences() throws Exception
    {
        // CACHED_PACK_ID is the last cached id (0 when none) and TOSEND_PACK_ID the next id to
        // upload (1 when none), so ids start at 1.
        micro.ClearAlarmAndInit(url);
        micro.CachePackForUpload("{\"n\":1}", false);
        assertEquals(1, prefs.getInt("CACHED_PACK_ID", 0));
        assertEquals("{\"n\":1}", prefs.getString("MA_MICROANALYTICS_PACK_1", null));

        // Passing true asks for a send, which must upload every cached pack in id order, including
        // pack 1 cached with false, then leave TOSEND_PACK_ID at 3 and drop both keys.
        micro.CachePackForUpload("{\"n\":2}", true);
        TestHost.AwaitSend();
        assertEquals(Arrays.asList("{\"n\":1}", "{\"n\":2}"), Received());
        assertEquals(3, prefs.getInt("TOSEND_PACK_ID", 1));
        assertFalse(prefs.contains("MA_MICROANALYTICS_PACK_1"));
        assertFalse(prefs.contains("MA_MICROANALYTICS_PACK_2"));
    }

    @Test
    public void NoAnswerGivesTwoAttemptsAndKeepsPack() throws Exception
    {
        // Nothing listens on a freshly found free port, so every connection fails; exactly two
        // logged attempts are expected, with the pack and counters kept.
        micro.ClearAlarmAndInit("http://127.0.0.1:" + TestHost.FreePort() + "/packs");
        micro.CachePackForUpload("{\"n\":1}", true);
        TestHost.AwaitSend();
        assertEquals(2, ShadowLog.getLogsForTag("MicroNative").stream().filter(log -> log.msg.startsWith("Connection problem")).count());
        assertEquals(1, prefs.getInt("TOSEND_PACK_ID", 1));
        assertEquals(1, prefs.getInt("CACHED_PACK_ID", 0));
        assertEquals("{\"n\":1}", prefs.getString("MA_MICROANALYTICS_PACK_1", null));
    }

    @Test
    public void BackgroundSendsPendingAndSchedulesNoAlarmWhenDone() throws Exception
    {
        micro.ClearAlarmAndInit(url);
        micro.CachePackForUpload("{\"n\":1}", false);
        // With one pack pending, going to background must upload it and, with nothing left, set no
        // alarm.
        micro.OnApplicationGoBackgroundFocus();
        TestHost.AwaitSend();
        assertEquals(Arrays.asList("{\"n\":1}"), Received());
        assertEquals(-1, AlarmDelay());
    }

    @Test
    public void EmptyPackEndsRunAndBackgroundSchedules600sForTheRest() throws Exception
    {
        micro.ClearAlarmAndInit(url);
        // The empty pack 1 must end the send run: TOSEND_PACK_ID moves past it to 2, pack 2 stays
        // cached, and a 600 s alarm is left.
        micro.CachePackForUpload("", false);
        micro.CachePackForUpload("{\"n\":2}", false);
        micro.OnApplicationGoBackgroundFocus();
        TestHost.AwaitSend();
        assertEquals(Collections.emptyList(), Received());
        assertEquals(2, prefs.getInt("TOSEND_PACK_ID", 1));
        assertEquals("{\"n\":2}", prefs.getString("MA_MICROANALYTICS_PACK_2", null));
        assertEquals(600, AlarmDelay());
    }

    @Test
    public void BackgroundWhileSendingOnlySchedulesAlarm() throws Exception
    {
        micro.ClearAlarmAndInit(url);
        micro.CachePackForUpload("{\"n\":1}", true);
        micro.OnApplicationGoBackgroundFocus();
        // Checked before AwaitSend, while the send from the line above may still run, so the
        // background call sets a 620 s alarm and sends nothing itself.
        assertEquals(620, AlarmDelay());
        TestHost.AwaitSend();
        assertEquals(Arrays.asList("{\"n\":1}"), Received());
    }

    @Test
    public void FiredAlarmSendsPending() throws Exception
    {
        micro.ClearAlarmAndInit(url);
        micro.CachePackForUpload("", false);
        micro.CachePackForUpload("{\"n\":2}", false);
        micro.OnApplicationGoBackgroundFocus();
        TestHost.AwaitSend();

        // Fires the 600 s alarm left by the empty pack; it must send pack 2 and, with nothing
        // pending, set no new alarm.
        FireAlarm();
        assertEquals(Arrays.asList("{\"n\":2}"), Received());
        assertEquals(-1, AlarmDelay());
    }

    @Test
    public void FiredAlarmsChainAndStopAtTheThird() throws Exception
    {
        micro.ClearAlarmAndInit(url);
        // Four empty packs, then one real one. Each run stops after one empty pack, so the alarms
        // are 600, 4400, then 21600 s. After the third fire no alarm is set, TOSEND_PACK_ID stands
        // at 5, and pack 5 is never received.
        for (String pack : new String[] {"", "", "", "", "{\"n\":5}"})
        {
            micro.CachePackForUpload(pack, false);
        }
        micro.OnApplicationGoBackgroundFocus();
        TestHost.AwaitSend();
        assertEquals(600, AlarmDelay());
        FireAlarm();
        assertEquals(4400, AlarmDelay());
        FireAlarm();
        assertEquals(21600, AlarmDelay());
        FireAlarm();
        assertEquals(-1, AlarmDelay());
        assertEquals(5, prefs.getInt("TOSEND_PACK_ID", 1));
        assertEquals(Collections.emptyList(), Received());
    }
}
