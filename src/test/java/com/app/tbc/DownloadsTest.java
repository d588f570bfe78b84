/*
 * Robolectric tests for the download button on the article and video screens. For a signed-in user
 * a tap opens a progress dialog and writes the file under Utils.getRootDirPath, named by the story
 * id. The backend then records the download for the user, and the button turns to download_blue. A
 * second tap only shows a toast. Saved files are compared byte for byte with what the local media
 * server serves. Further tests cover paused playback during a download, cancelling, and the
 * guest's login dialog.
 */
package com.app.tbc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.DownloadUtil.Utils;
import com.app.tbc.Home.News_Details;
import com.app.tbc.Home.Video_details;
import com.app.tbc.Login.Login;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Pattern;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from News_Details and Video_details through the PRDownloader stand-in into Utils' folder. */
public class DownloadsTest extends AppTest {

    /**
     * Resets the static download_icon before each test so a download state from an earlier test
     * cannot carry over.
     */
    @Before
    public void fresh() {
        PreferenceUtil.download_icon = 0;
    }

    /**
     * Opens the screen for one story and waits until sv_main is VISIBLE before returning it.
     */
    private static <T extends Activity> T loaded(Class<T> screen, String newsId) {
        T details = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("news_id", newsId));
        waitFor("the details", () -> details.findViewById(R.id.sv_main).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * The file a download of this story is expected at: the app's download root joined with the
     * bare news id, with no extension.
     */
    private static File saved(String newsId) {
        return new File(Utils.getRootDirPath(RuntimeEnvironment.getApplication()), newsId);
    }

    /**
     * Fetches the served file's bytes over HTTP from the backend's /media/ path, copying in 8 KB
     * chunks until read returns -1. The try block closes the stream even when the read fails.
     */
    private static byte[] served(String name) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8089/media/" + name).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Returns the first user's "downloads" array as JSON text, so tests can look for a "news_id"
     * entry with contains.
     */
    private String downloads() {
        return backend.store().optJSONArray("users").optJSONObject(0).optJSONArray("downloads").toString();
    }

    private static int drawn(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads progressBarOne from a dialog the test kept a reference to. It still works after the
     * dialog has closed, which is how the final value of 100 is checked.
     */
    private static int progress(Dialog dialog) {
        return ((ProgressBar) dialog.findViewById(R.id.progressBarOne)).getProgress();
    }

    @Test
    public void articleImageIsDownloadedRecordedAndThenRefused() throws Exception {
        signIn();
        News_Details article = loaded(News_Details.class, "1");
        // Before the tap the button shows the plain download icon, meaning story 1 is not yet
        // downloaded.
        assertEquals(R.drawable.download, drawn(article.findViewById(R.id.btn_download)));
        article.findViewById(R.id.btn_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog closing is the test's signal that the download has finished.
        waitFor("the download", () -> !dialog.isShowing());

        byte[] image = served("navy.png");
        assertArrayEquals(image, Files.readAllBytes(saved("1").toPath()));
        // The bar is left at 100 once the dialog has closed.
        assertEquals(100, progress(dialog));
        waitFor("the server told", () -> downloads().contains("\"news_id\":\"1\""));
        waitFor("the button", () -> drawn(article.findViewById(R.id.btn_download)) == R.drawable.download_blue);
        assertEquals(article.getString(R.string.download_colmplete), ShadowToast.getTextOfLatestToast());

        // The second tap only toasts already_downloadd. The latest dialog is still the first one,
        // so no new download started.
        article.findViewById(R.id.btn_download).performClick();
        assertEquals(article.getString(R.string.already_downloadd), ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void videoDownloadShowsProgressPausesPlaybackAndIsPlayedFromDiskAfterwards() throws Exception {
        signIn();
        Video_details video = loaded(Video_details.class, "2");
        GiraffePlayer player = ((VideoView) video.findViewById(R.id.video_view)).getPlayer();
        assertTrue(player.isPlaying());
        video.findViewById(R.id.btn_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping download pauses the playing video at once, before any progress arrives.
        assertFalse(player.isPlaying());
        waitFor("some progress", () -> progress(dialog) > 0);
        assertTrue(dialog.isShowing() && progress(dialog) < 100);
        assertFalse(player.isPlaying());
        // the line under the bar: the part received so far, in MB, of the whole file's size
        String total = String.format(Locale.ENGLISH, "%.2f MB", served("video.mp4").length / (1024.0 * 1024.0));
        String line = ((TextView) dialog.findViewById(R.id.textViewProgressOne)).getText().toString();
        // The received part must start with "0." (under 1 MB) and the line must not start with the
        // total, so the bar is caught mid-way through the file.
        assertTrue(line, line.matches("0\\.\\d\\d MB / " + Pattern.quote(total)) && !line.startsWith(total));

        waitFor("the download", () -> !dialog.isShowing());
        // Playback resumes once the dialog closes.
        assertTrue(player.isPlaying());
        assertArrayEquals(served("video.mp4"), Files.readAllBytes(saved("2").toPath()));
        waitFor("the server told", () -> downloads().contains("\"news_id\":\"2\""));
        waitFor("the button", () -> drawn(video.findViewById(R.id.btn_download)) == R.drawable.download_blue);

        Video_details again = loaded(Video_details.class, "2");
        // Reopening the same story plays the saved local file instead of the stream.
        assertEquals(saved("2").getPath(), ((VideoView) again.findViewById(R.id.video_view)).getPlayer().getVideoPath());
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNothing() throws Exception {
        signIn();
        Video_details video = loaded(Video_details.class, "2");
        GiraffePlayer player = ((VideoView) video.findViewById(R.id.video_view)).getPlayer();
        video.findViewById(R.id.btn_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("some progress", () -> progress(dialog) > 0);
        ((Button) dialog.findViewById(R.id.buttonCancelOne)).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(player.isPlaying());

        // The bar returns to 0 only once the cancel has been handled; the following idle gives any
        // late writes time to land before the disk is checked.
        waitFor("the cancel", () -> progress(dialog) == 0);
        idle(600);
        assertFalse(saved("2").exists());
        // Neither the final file nor a partial ".temp" file next to it may remain.
        assertFalse(new File(saved("2").getPath() + ".temp").exists());
        // A cancelled download is never reported to the backend.
        assertFalse(downloads().contains("\"news_id\":\"2\""));
        assertEquals(R.drawable.download, drawn(video.findViewById(R.id.btn_download)));
    }

    @Test
    public void aGuestIsAskedToLogInAndADownloadedItemSaysSo() throws Exception {
        Video_details video = loaded(Video_details.class, "2");
        // As a guest, a tap on download opens the login dialog instead of a progress dialog.
        video.findViewById(R.id.btn_download).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_login)).performClick();
        follow(Login.class);

        signIn();
        Video_details downloaded = loaded(Video_details.class, "10");
        // Story 10 already counts as downloaded for the signed-in user, so its button shows
        // download_blue as soon as the screen loads.
        assertEquals(R.drawable.download_blue, drawn(downloaded.findViewById(R.id.btn_download)));
        Dialog before = ShadowDialog.getLatestDialog();
        downloaded.findViewById(R.id.btn_download).performClick();
        assertEquals(downloaded.getString(R.string.already_downloadd), ShadowToast.getTextOfLatestToast());
        // The latest dialog is unchanged, so this tap opened no download dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
