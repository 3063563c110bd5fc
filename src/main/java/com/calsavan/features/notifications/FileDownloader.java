/*
 * Keeps two notification images in the app's internal files directory and downloads them again
 * when a remote JSON file reports a new "Version". DownloadFilesIfNeeded saves the context, asks
 * ShallDownloadFiles, which fetches and stores that JSON and compares its version with the stored
 * copy, then downloads each image to a fixed file name. GetBackgroudImage and GetBigPictureImage
 * later read those files through the saved context, so they return null until
 * DownloadFilesIfNeeded has run once. A single shared instance comes from GetInstance.
 */
package com.calsavan.features.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class FileDownloader
{
    /**
     * Fixed file names appended to the internal files directory path.
     */
    public static final String BACKGROUND_DISK_LOCATION =	"/NotifBG.png";
    public static final String BIGPICTURE_DISK_LOCATION =	"/BigBG.png";
    private static final String JSON_DISK_LOCATION =		"/NotifVersion.json";
    private static final int BUFFER_SIZE =  2048;
    private static FileDownloader instance =  null;

    /**
     * Set by DownloadFilesIfNeeded and read by GetImageFile.
     */
    Context context;

    protected FileDownloader()
    {
    }

    public static FileDownloader GetInstance()
    {
        if(instance == null)
        {
            instance = new FileDownloader();
        }
        return instance;
    }

    public Bitmap GetBackgroudImage()
    {
        return GetImageFile(BACKGROUND_DISK_LOCATION);
    }

    public Bitmap GetBigPictureImage()
    {
        return GetImageFile(BIGPICTURE_DISK_LOCATION);
    }

    public String GetTitle()
    {
        return null;
    }

    /**
     * Returns null when no context is saved yet, or when the file is missing or cannot be decoded.
     */
    Bitmap GetImageFile(String diskLocation)
    {
        Bitmap ret = null;
        if(context == null)
        {
            Log.d("AndroidNative", "Error, context null ");
            return ret;
        }
        try
        {
            File file = new File(context.getFilesDir().getPath() + diskLocation);
            InputStream is = new FileInputStream(file);
            ret = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch(Exception ex)
        {
            Log.d("AndroidNative", "GetBackgroundImage problem " + ex.getMessage() + " : " + ex.getCause());
        }
        return ret;
    }


    /**
     * Each image download sits in its own try, so a failed background download does not stop the
     * big picture; null or empty image URLs are skipped.
     */
    public void DownloadFilesIfNeeded(String backgroundUrl, String bigPictureUrl, String jsonUrl, Context context)
    {
        this.context = context;
        if
        (
            jsonUrl != null &&
            !jsonUrl.isEmpty() &&
            ShallDownloadFiles(jsonUrl, context)
        )
        {
                Log.d("AndroidNative", "Refreshing Files");
                if(backgroundUrl != null)
                {
                    try
                    {
                        if (!backgroundUrl.isEmpty())
                        {
                            Log.d("AndroidNative", "Downloading from : " + backgroundUrl);
                            DownloadFile(backgroundUrl, context.getFilesDir().getPath() + BACKGROUND_DISK_LOCATION);
                        }
                    }
                    catch (Exception ex) {
                        Log.d("AndroidNative", "DownloadProblem Background " + ex.getMessage() + " : " + ex.getCause());
                    }
                }
                try
                {
                    if (bigPictureUrl != null && !bigPictureUrl.isEmpty())
                    {
                        Log.d("AndroidNative", "Downloading from : " + bigPictureUrl);
                        DownloadFile(bigPictureUrl, context.getFilesDir().getPath() + BIGPICTURE_DISK_LOCATION);
                    }
                } catch (Exception ex)
                {
                    Log.d("AndroidNative", "DownloadProblem BigPicture " + ex.getMessage() + " : " + ex.getCause());
                }
        }
        else
        {
            Log.d("AndroidNative", "Files are fresh" );
        }
    }

    /**
     * Reads the whole response in 2048-byte chunks before opening the target file, so a failed
     * read leaves the old file untouched; exceptions go to the caller.
     */
    void DownloadFile(String imageUrl, String diskPath) throws Exception
    {
        // Download from url to byte []
        byte[] buffer = new byte[BUFFER_SIZE];
        URL url = new URL(imageUrl);
        InputStream is = url.openStream();
        int length = 0;
        ArrayList<Byte> fileByteArray = new ArrayList<Byte>();
        while ((length = is.read(buffer)) != -1)
        {
            for(int i = 0; i < length; i++)
            {
                fileByteArray.add(buffer[i]);
            }
        }
        byte[] ret = new byte[fileByteArray.size()];
        for(int i = 0; i < fileByteArray.size(); i++)
        {
            ret[i] = fileByteArray.get(i);
        }
        is.close();
        // write disk
        OutputStream output = new FileOutputStream(diskPath);
        output.write(ret, 0, ret.length);
        output.flush();
        output.close();
    }

    /**
     * Returns true unless the remote version equals the stored one; the stored version counts only
     * when both the JSON and background files exist, and otherwise the comparison value stays
     * "NonVersionedYet".
     */
    boolean ShallDownloadFiles(String jsonUrl, Context context)
    {
        boolean shallDownload = true;
        try
        {
            File jsonFile = new File(context.getFilesDir().getPath() + JSON_DISK_LOCATION);
            File backGroundFile = new File(context.getFilesDir().getPath() + BACKGROUND_DISK_LOCATION);
            String currentVersionJsonFile = "NonVersionedYet";
            if(jsonFile.exists() && backGroundFile.exists())
            {
                try
                {
                    String jsonString = ReadContentFile(context.getFilesDir().getPath() + JSON_DISK_LOCATION);
                    JSONObject jobj = new JSONObject(jsonString);
                    currentVersionJsonFile = jobj.getString("Version");
                }
                catch(Exception e)
                {
                    Log.d("AndroidNative", "Warn: ShallDownloadFiles, deep: " + e.getMessage());
                    currentVersionJsonFile = "NonVersionedYet";
                }
            }
            URL url = new URL(jsonUrl);
            InputStream is = url.openStream();
            // The stored JSON is replaced with the new copy before any image is fetched.
            FileOutputStream fos = new FileOutputStream(context.getFilesDir().getPath() + JSON_DISK_LOCATION);
            StringBuilder sb = new StringBuilder();
            byte [] buffer = new byte[BUFFER_SIZE];
            while(true)
            {
                int cnt =  is.read(buffer, 0, BUFFER_SIZE);
                if(cnt == -1)
                {
                    break;
                }
                else
                {
                    // Keeps the text for parsing and writes the same bytes to disk in one pass.
                    sb.append(new String(buffer, 0, cnt));
                    fos.write(buffer, 0, cnt);
                }
            }
            fos.close();
            is.close();
            String readValue = sb.toString();
            JSONObject jobj = new JSONObject(readValue);
            String newVersion = jobj.getString("Version");
            // the same version means the stored files are fresh
            shallDownload = !newVersion.equals(currentVersionJsonFile);
        }
        catch (Exception ex)
        {
            Log.d("AndroidNative", "Warn: ShallDownloadFile: " + ex.getMessage());
        }
        finally
        {
            // Returning from finally discards any exception thrown above, so on any error the
            // caller gets the true set at the start.
            return shallDownload;
        }
    }

    /**
     * Joins the file's lines without newline characters; returns the empty string if reading
     * fails.
     */
    String ReadContentFile(String filename)
    {
        String result = "";
        try
        {
            FileReader fr = new FileReader(filename);
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            StringBuilder sb = new StringBuilder();
            line = br.readLine();
            while (line != null)
            {
                sb.append(line);
                line = br.readLine();
            }
            result = sb.toString();
            fr.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
}
