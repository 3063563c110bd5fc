/*
 * Loads a bitmap by file name from the app's external files directory, reached through one lazily
 * created shared instance.
 */
package com.calsavan.features.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileDiskHelper
{
    private static FileDiskHelper instance = null;

    protected FileDiskHelper()
    {
    }

    public static FileDiskHelper GetInstance()
    {
        if (instance == null)
        {
            instance = new FileDiskHelper();
        }
        return instance;
    }

    public Bitmap GetBitmapPictureFromPath(Context context, String pictureName)
    {
        // The path is the directory from getExternalFilesDir, a slash and pictureName.
        String loc = context.getExternalFilesDir("").getAbsolutePath() + "/" + pictureName;

        return GetImageFile(loc);
    }

    /**
     * Returns null when the file cannot be opened or decoded; exceptions are logged, and
     * decodeStream itself yields null for data it cannot decode.
     */
    Bitmap GetImageFile(String diskPath)
    {
        Bitmap ret = null;
        try
        {
            File file = new File(diskPath);
            InputStream is = new FileInputStream(file);
            ret = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (Exception ex)
        {
            Log.d("AndroidNative", "GetImage problem " + ex.getMessage() + " : " + ex.getCause());
        }
        return ret;
    }
}
