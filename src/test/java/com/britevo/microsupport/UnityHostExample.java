/*
 * Runs a whole session against a server URL given as -D properties: it starts an Activity as the
 * game would and caches each line of the packs file with MicroNative, sending on the last. It then
 * goes to background and fires every standing alarm until none is left, printing each step. Last,
 * it prints the pending pack count, downloads the notification images and the version file from
 * the same URL, and loads a copied picture through FileDiskHelper.
 */
package com.britevo.microsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calsavan.features.notifications.FileDiskHelper;
import com.calsavan.features.notifications.FileDownloader;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the Unity game's part and Android's, against the server stand-in, as the README shows.
 * mvn -q test -Dtest=UnityHostExample -Dserver=URL -Dpacks=FILE -Dpicture=PNG
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * fail throws AssertionError, so an absent or empty property stops the run before any step.
     */
    static String Arg(String name)
    {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty())
        {
            fail("missing -D" + name);
        }
        return value;
    }

    /**
     * Prints width x height, for example 4x3, or null when no bitmap came back.
     */
    static String Size(Bitmap bitmap)
    {
        return bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void Run() throws Exception
    {
        String server = Arg("server");
        List<String> packs = Files.readAllLines(new File(Arg("packs")).toPath());
        File picture = new File(Arg("picture"));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        UnityPlayer.currentActivity = activity;
        System.out.println("game started");

        MicroNative micro = new MicroNative();
        micro.ClearAlarmAndInit(server);
        System.out.println("init with " + server);

        for (int i = 0; i < packs.size(); i++)
        {
            // Only the last pack asks for a send, so the earlier ones stay cached until then.
            micro.CachePackForUpload(packs.get(i), i == packs.size() - 1);
        }
        TestHost.AwaitSend();
        System.out.println("cached " + packs.size() + " packs, the last sent");

        micro.OnApplicationGoBackgroundFocus();
        TestHost.AwaitSend();
        System.out.println("background send done");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Each fire may set the next alarm, which the next peek finds; the loop ends once none
        // stands.
        for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null; )
        {
            System.out.println("alarm in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s, fired");
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            TestHost.AwaitSend();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Last cached id + 1 - next id to send; CACHED 5 and TOSEND 5 give 1, and the defaults 0
        // and 1 give 0.
        System.out.println("pending packs: " + (prefs.getInt("CACHED_PACK_ID", 0) + 1 - prefs.getInt("TOSEND_PACK_ID", 1)));

        FileDownloader downloader = FileDownloader.GetInstance();
        downloader.DownloadFilesIfNeeded(server + "/NotifBG.png", server + "/BigBG.png", server + "/NotifVersion.json", activity);
        System.out.println("background image: " + Size(downloader.GetBackgroudImage()) + "; big picture: " + Size(downloader.GetBigPictureImage()) + "; title: " + downloader.GetTitle());

        // Files.copy without REPLACE_EXISTING throws if a file of that name is already there.
        Files.copy(picture.toPath(), new File(activity.getExternalFilesDir(""), picture.getName()).toPath());
        System.out.println("saved picture " + picture.getName() + ": " + Size(FileDiskHelper.GetInstance().GetBitmapPictureFromPath(activity, picture.getName())));
    }
}
