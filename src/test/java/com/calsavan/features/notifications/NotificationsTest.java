/*
 * Tests FileDownloader and FileDiskHelper under Robolectric against a local HTTP server that
 * serves files written into the class's temporary folder. Before each test the folder serves a 4x3
 * NotifBG.png, a 5x2 BigBG.png and version 1; tests rewrite these files to change what the server
 * answers. AssertStored compares served bytes with the copy in the app's files dir, which is how a
 * test sees whether a download happened. The tests expect images to be fetched again only on a new
 * version or when the stored background is missing.
 */
package com.calsavan.features.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.britevo.microsupport.TestHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * Shared by the whole class so the server started once keeps serving it; files persist across
     * tests, which is why ServeFirstVersion rewrites all three.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static Process server;
    static String url;

    Context context = RuntimeEnvironment.getApplication();
    FileDownloader downloader = FileDownloader.GetInstance();

    @BeforeClass
    public static void StartServer() throws Exception
    {
        int port = TestHost.FreePort();
        server = TestHost.StartServer(port, folder.getRoot());
        // Has no path, because each test appends the file name it requests.
        url = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void StopServer()
    {
        server.destroy();
    }

    @Before
    public void ServeFirstVersion() throws Exception
    {
        Serve("NotifBG.png", 4, 3);
        Serve("BigBG.png", 5, 2);
        ServeVersion("1");
    }

    static File Png(File file, int width, int height) throws Exception
    {
        // A blank RGB image; only its size and bytes matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    void Serve(String name, int width, int height) throws Exception
    {
        Png(new File(folder.getRoot(), name), width, height);
    }

    void ServeVersion(String version) throws Exception
    {
        // Rewrites the JSON with only a Version field; changing that field is what makes a new
        // download expected.
        Files.writeString(new File(folder.getRoot(), "NotifVersion.json").toPath(), "{\"Version\": \"" + version + "\"}");
    }

    void Download(String background, String bigPicture)
    {
        downloader.DownloadFilesIfNeeded(background, bigPicture, url + "/NotifVersion.json", context);
    }

    void Download()
    {
        Download(url + "/NotifBG.png", url + "/BigBG.png");
    }

    /** Asserts that the stored file holds the bytes the server serves now. */
    void AssertStored(String name, boolean servedNow) throws Exception
    {
        byte[] served = Files.readAllBytes(new File(folder.getRoot(), name).toPath());
        // If nothing was stored under the name, this throws and the test fails.
        byte[] stored = Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
        // false means the stored copy must differ from what is served now, so no new download
        // replaced it.
        assertEquals(servedNow, Arrays.equals(served, stored));
    }

    @Test
    public void DownloadStoresVersionAndImages() throws Exception
    {
        Download();
        AssertStored("NotifVersion.json", true);
        AssertStored("NotifBG.png", true);
        AssertStored("BigBG.png", true);
    }

    @Test
    public void StoredImagesReadBack()
    {
        Download();
        Bitmap background = downloader.GetBackgroudImage();
        Bitmap bigPicture = downloader.GetBigPictureImage();
        assertEquals(4, background.getWidth());
        assertEquals(3, background.getHeight());
        assertEquals(5, bigPicture.getWidth());
        assertEquals(2, bigPicture.getHeight());
        // The served JSON holds only Version, so no title is expected.
        assertNull(downloader.GetTitle());
    }

    @Test
    public void MissingImagesAndNoJsonUrlGiveNull()
    {
        // A downloader made with new, which has loaded nothing, must return null.
        assertNull(new FileDownloader().GetBackgroudImage());
        // With a null or empty version URL, nothing is expected to be stored, not even the images.
        downloader.DownloadFilesIfNeeded(url + "/NotifBG.png", url + "/BigBG.png", null, context);
        downloader.DownloadFilesIfNeeded(url + "/NotifBG.png", url + "/BigBG.png", "", context);
        assertFalse(new File(context.getFilesDir(), "NotifVersion.json").exists());
        assertNull(downloader.GetBackgroudImage());
        assertNull(downloader.GetBigPictureImage());
    }

    @Test
    public void MissingUrlKeepsFileAndFailedBackgroundDoesNotStopBigPicture() throws Exception
    {
        Download();
        Serve("NotifBG.png", 6, 6);
        Serve("BigBG.png", 7, 7);
        ServeVersion("2");
        // Version 2 is served, yet null and empty image URLs must leave both stored files
        // unchanged.
        Download(null, "");
        AssertStored("NotifBG.png", false);
        AssertStored("BigBG.png", false);

        ServeVersion("3");
        // The 404 for the background must not stop the big picture: BigBG.png is replaced while
        // NotifBG.png keeps its old bytes.
        Download(url + "/Missing.png", url + "/BigBG.png");
        AssertStored("NotifBG.png", false);
        AssertStored("BigBG.png", true);
    }

    @Test
    public void OnlyANewVersionOrAMissingBackgroundDownloadsAgain() throws Exception
    {
        Download();
        Serve("NotifBG.png", 6, 6);
        Serve("BigBG.png", 7, 7);
        // The version is still 1, so the new images on the server must not be fetched.
        Download();
        AssertStored("NotifBG.png", false);
        AssertStored("BigBG.png", false);

        ServeVersion("2");
        Download();
        AssertStored("NotifBG.png", true);
        AssertStored("BigBG.png", true);

        Serve("BigBG.png", 8, 8);
        // Deleting only the stored background must refetch both images with no version change.
        new File(context.getFilesDir(), "NotifBG.png").delete();
        Download();
        AssertStored("NotifBG.png", true);
        AssertStored("BigBG.png", true);
    }

    @Test
    public void SavedPictureLoadsFromExternalFilesDir() throws Exception
    {
        // Written straight into the external files dir, where GetBitmapPictureFromPath is expected
        // to find it by name; a missing name gives null.
        Png(new File(context.getExternalFilesDir(""), "Saved.png"), 9, 4);
        Bitmap picture = FileDiskHelper.GetInstance().GetBitmapPictureFromPath(context, "Saved.png");
        assertEquals(9, picture.getWidth());
        assertEquals(4, picture.getHeight());
        assertNull(FileDiskHelper.GetInstance().GetBitmapPictureFromPath(context, "Missing.png"));
    }
}
