/*
 * Queues analytics packs as JSON strings in the default shared preferences and uploads them one at
 * a time with HTTP PUT to a URL the game supplies. Two stored counters are shared by every thread:
 * CACHED_PACK_ID is the id of the newest stored pack and TOSEND_PACK_ID the next one to upload, so
 * packs TOSEND_PACK_ID through CACHED_PACK_ID are pending. CachePackForUpload stores a pack and
 * may start an upload thread, and OnApplicationGoBackgroundFocus uploads at once or sets an alarm.
 * The alarm broadcast comes back to onReceive, which uploads and reschedules with a higher count
 * until the queue is empty or three delays are used. ClearAlarmAndInit has to run first, because
 * the public methods read the URL it stores.
 */
package com.britevo.microsupport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Serves both as the alarm receiver and as the object the game calls into; the game-facing methods
 * take their context from UnityPlayer.currentActivity.
 */
public class MicroNative extends BroadcastReceiver
{

    /**
     * Trace in DoSendEvents: the first failure gives 0+1 <= 1, so it retries; the second gives 1+1
     * > 1, so it stops, which allows at most two attempts per pack in one run.
     */
    final int BAD_RESPONSE_LOOP_RETRY =	1; // 1 repeat, just 1
    /**
     * Indexed by the alarm count, so the array length of 3 also caps how many alarms follow each
     * other.
     */
    final int[] TIMES_BETWEEN =			{600, 4400, 21600}; // Seconds between attempts: 10 mins, 1h13m20s, and 6h
    /**
     * Intent extra keys that carry the URL and attempt count from ScheduleAlarm to onReceive.
     */
    final String MICRO_URL_EXT =		"MICRO_URL_EXT";
    final String COUNT_EXT =			"COUNT_EXT";
    /**
     * Preference keys for the newest stored pack id (default 0) and the next id to send (default
     * 1); equal defaults-plus-one means an empty queue.
     */
    final String CACHED_PACK_ID = 		"CACHED_PACK_ID";
    final String TOSEND_PACK_ID = 		"TOSEND_PACK_ID";
    /**
     * Each pack's JSON is stored under this prefix plus its id, e.g. pack 3 under
     * "MA_MICROANALYTICS_PACK_3".
     */
    final String PACK_CONTENTS_PREFIX = "MA_MICROANALYTICS_PACK_";
    /**
     * True while an upload thread started by CachePackForUpload or OnApplicationGoBackgroundFocus
     * runs; both check and set it under the lock so only one of them starts a thread.
     */
    volatile boolean threadIsWorking = 	false;
    /**
     * Null until ClearAlarmAndInit sets it.
     */
    String localMicroUrl;


    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // onReceive runs on the main thread, and Android forbids network calls there, so the
        // upload is moved to a new thread.
        Log.d("MicroNative", "On Receive");
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle bun = intent.getExtras();
                String url = bun.getString(MICRO_URL_EXT);
                // getInt yields 0 when the extra is absent.
                int count = bun.getInt(COUNT_EXT);
                // After this send the next alarm uses count + 1: an alarm at count 0 leads to one
                // 4400 s later, and one at count 2 passes 3, which ScheduleAlarm rejects.
                DoSendEvents(context, url);
                // schedule again
                ScheduleAlarm(context, url, count + 1, 0);
            }
        });
        th.start();
    }

    /**
     * Matches the alarm ScheduleAlarm set because PendingIntent matching compares the target class
     * and request code 0, not the extras.
     */
    void CancelPendingAlarm()
    {
        Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), MicroNative.class);
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
    }

    /**
     * Sets a one-shot wake-up alarm TIMES_BETWEEN[count] + additionalTime seconds ahead;
     * FLAG_UPDATE_CURRENT with the same intent replaces any earlier alarm, so at most one is
     * pending.
     */
    void ScheduleAlarm(Context context, String microUrl, int count, int additionalTime)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int toSendPackId;
        int cachedPackId;
        // Reads the counter pair under the same lock the writers use, so both values come from one
        // state.
        synchronized(this)
        {
            toSendPackId = sharedPref.getInt(TOSEND_PACK_ID, 1);
            cachedPackId = sharedPref.getInt(CACHED_PACK_ID, 0);
        }

        // if count >= 3 or nothing is left to send, don't schedule an alarm
        if (count >= TIMES_BETWEEN.length || toSendPackId > cachedPackId)
        {
            Log.d("MicroNative", "ScheduleAlarm not needed, toSendPackId = " + toSendPackId + " :cachedPackId = " + cachedPackId);
            return;
        }

        Intent intent = new Intent(context, MicroNative.class);
        intent.putExtra(MICRO_URL_EXT, microUrl);
        intent.putExtra(COUNT_EXT, count);
        // Example: count 0 with additionalTime 60 gives 600 + 60 = 660 seconds.
        int secondsFromNow = TIMES_BETWEEN[count] + additionalTime;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, secondsFromNow);
        Log.d("MicroNative", "ScheduleAlarm in seconds " + secondsFromNow + "; count " + count);
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
    }

    /**
     * Stores the upload URL and drops any alarm left from an earlier session.
     */
    public void ClearAlarmAndInit(String microurl)
    {
        localMicroUrl = microurl;
        CancelPendingAlarm();
    }

    /**
     * Cancels the pending alarm, then either starts an upload now or, when one is already running,
     * sets an alarm to cover what it leaves behind.
     */
    public void OnApplicationGoBackgroundFocus()
    {
        // Only logs; the method goes on with the null or empty URL.
        if (localMicroUrl == null || localMicroUrl.isEmpty())
        {
            Log.e("MicroNative", "OnApplicationGoBackgroundFocus localMicroUrl problem " + localMicroUrl);
        }
        CancelPendingAlarm();
        // The flag is claimed under the lock before the thread starts, so a call made just after
        // another send was asked for sees it.
        boolean working;
        synchronized(this)
        {
            working = threadIsWorking;
            threadIsWorking = true;
        }
        if (working)
        {
            // schedule alarm for remaining
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
            int cachedPackId;
            int toSendPackId;
            synchronized(this)
            {
                cachedPackId = sp.getInt(CACHED_PACK_ID, 0);
                toSendPackId = sp.getInt(TOSEND_PACK_ID, 1);
            }

            // Example: cached 5 and toSend 3 give 3 packs, a 60 s delay and an alarm 660 s away;
            // max keeps the count from going below zero.
            int packsToSend = Math.max(cachedPackId + 1 - toSendPackId, 0);
            // allow 20 seconds per pending pack
            int delay = packsToSend * 20;
            ScheduleAlarm(UnityPlayer.currentActivity.getApplicationContext(), localMicroUrl, 0, delay);
        }
        else
        {
            final Context context = UnityPlayer.currentActivity.getApplicationContext();
            Thread th = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is cleared after the send and before scheduling; ScheduleAlarm sets
                    // an alarm only if packs still remain.
                    DoSendEvents(context, localMicroUrl);
                    threadIsWorking = false;
                    ScheduleAlarm(context, localMicroUrl, 0, 0);
                }
            });
            th.start();
        }
    }

    /**
     * Stores content as the next pack id and commits synchronously, so the id and content are on
     * disk before any upload thread reads them; with sendToServer false the pack waits for a later
     * send.
     */
    public void CachePackForUpload(String content, boolean sendToServer)
    {
        if (localMicroUrl == null || localMicroUrl.isEmpty())
        {
            Log.e("MicroNative", "CachePackForUpload localMicroUrl problem " + localMicroUrl);
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        SharedPreferences.Editor edit = sharedPref.edit();
        synchronized(this)
        {
            int cachedPackId = sharedPref.getInt(CACHED_PACK_ID, 0);
            // The first pack gets id 1, matching the default of TOSEND_PACK_ID.
            cachedPackId++;
            // save data
            edit.putString(PACK_CONTENTS_PREFIX + cachedPackId, content);
            edit.putInt(CACHED_PACK_ID, cachedPackId);
            edit.commit();
        }
        // send it
        synchronized(this)
        {
            if (!threadIsWorking && sendToServer)
            {
                threadIsWorking = true;
                SendCachedEventsThread(UnityPlayer.currentActivity.getApplicationContext(), localMicroUrl);
            }
        }
    }


    /**
     * Runs DoSendEvents on a new thread and clears the busy flag when it ends.
     */
    void SendCachedEventsThread(final Context context, final String microUrl)
    {
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DoSendEvents(context, microUrl);
                threadIsWorking = false;
            }
        });
        th.start();
    }

    /**
     * Uploads pending packs in id order after a one-second pause; each success deletes the pack
     * and advances TOSEND_PACK_ID, and errors are logged and swallowed with the counters left as
     * last committed.
     */
    void DoSendEvents(Context context, String microUrl)
    {
        try
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPref.edit();
            Thread.sleep(1000);
            int cachedPackId;
            int toSendPackId;
            String jsonServerContent;
            synchronized(this)
            {
                cachedPackId = sharedPref.getInt(CACHED_PACK_ID, 0);
                toSendPackId = sharedPref.getInt(TOSEND_PACK_ID, 1);
                // A missing pack key reads as the empty string.
                jsonServerContent = sharedPref.getString(PACK_CONTENTS_PREFIX + toSendPackId, "");
            }
            int failureCnt = 0;
            Log.d("MicroNative", "Sending Data;; toSendPackId = " + toSendPackId + "; cachedPackId = " + cachedPackId);
            // Ends once toSend passes the newest id, e.g. toSend 4 against cached 3.
            while(toSendPackId <= cachedPackId)
            {
                if(jsonServerContent == null || jsonServerContent.isEmpty())
                {
                    Log.d("MicroNative", "Empty or null pack " + toSendPackId);
                    // skip the empty pack and stop for now
                    synchronized(this)
                    {
                        edit.putInt(TOSEND_PACK_ID, toSendPackId + 1);
                        edit.commit();
                    }
                    return;
                }
                // UploadToServer returns -1 on any exception, which counts as a failure here.
                int response = UploadToServer(microUrl, jsonServerContent);
                if(response >= 200 && response < 300)
                {
                    // Resetting on success gives each pack its own retry allowance.
                    failureCnt = 0;
                    synchronized(this)
                    {
                        edit.remove(PACK_CONTENTS_PREFIX + toSendPackId );
                        // The pre-increment moves the stored counter and the local variable to the
                        // next pack together.
                        edit.putInt(TOSEND_PACK_ID, ++toSendPackId );
                        edit.commit();
                        //get values again
                        cachedPackId = sharedPref.getInt(CACHED_PACK_ID, 0);
                        jsonServerContent = sharedPref.getString(PACK_CONTENTS_PREFIX + toSendPackId, "");
                    }
                    Log.d("MicroNative", "Data Sent, Http response " + response);
                }
                else
                {
                    Log.d("MicroNative", "Connection problem: Http Response " + response);
                    if(failureCnt+1 <=  BAD_RESPONSE_LOOP_RETRY)
                    {
                        failureCnt++;
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                            // ignore and retry
                        }

                    }
                    else
                    {
                        // Leaves the failed pack and the counters as they are, so a later run
                        // starts with the same pack.
                        return;
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            Log.d("MicroNative", "error " + e.getMessage());
        }
        catch(Exception e)
        {
            Log.d("MicroNative", "BIG error " + e.getMessage());
        }
    }

    /**
     * Sends jsonContent as the UTF-8 body of a PUT and returns the HTTP status code, or -1 if any
     * step throws.
     */
    int UploadToServer(String urlString, String jsonContent)
    {

        int responseCode = -1;
        OutputStream os = null;
        HttpURLConnection httpURLConnection = null;
        try
        {
            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("PUT");
            os = httpURLConnection.getOutputStream();
            byte[] input = jsonContent.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.flush();
            // Reading the status sends the request; error statuses come back as codes rather than
            // exceptions.
            responseCode = httpURLConnection.getResponseCode();
        }
        catch(Exception ex)
        {
            Log.d("MicroNative", "Http Sending Problem " + ex.getMessage() + "; " + ex.getStackTrace());
            responseCode = -1;
        }
        finally
        {
            // Closing runs in finally so the stream and connection are released on failure as
            // well.
            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception e)
                {
                    Log.w("MicroNative", "closing output stream exeption " + e.getMessage());
                }
            }
            if(httpURLConnection != null)
            {
                httpURLConnection.disconnect();
            }
        }
        return responseCode;
    }
}
