/*
 * Exercises TPIntroVideoPlayer's static API under Robolectric. It covers a played asset, an entry
 * inside the main expansion file, and the end paths after a missing file or a player error. Each
 * test plays the device's roles by hand. setUp provides storage and a decoder that reports every
 * source as a one-second video, showSurface supplies the TextureView's surface, and the tests
 * advance the main looper's clock to let playback finish. sentToUnity() lists the messages sent to
 * Unity so far as "Object.Method()" strings.
 */
package com.brasavik;

import static com.unity3d.player.Device.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TPIntroVideoPlayerTest {
    private Activity activity;
    /**
     * One shared MediaInfo: 1000 ms long with no preparation delay. The error scheduled on it
     * later also applies to every play that follows in that test.
     */
    private final MediaInfo mediaInfo = new MediaInfo(1000, 0);

    @Before
    public void setUp() {
        // The device's part: external storage holds the app's obb folder.
        ShadowEnvironment.addExternalDir("sdcard");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The device's part: the decoder knows every source as a one-second video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo);
    }

    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    /** Plays the compositor's part: the TextureView gets its surface. */
    private TextureView showSurface() {
        // The player's container is the last child of the content view, with the TextureView at
        // index 1. Idling afterwards runs the main-thread work queued by the surface callback,
        // such as starting playback.
        ViewGroup container = (ViewGroup) content().getChildAt(content().getChildCount() - 1);
        TextureView textureView = (TextureView) container.getChildAt(1);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        ShadowLooper.idleMainLooper();
        return textureView;
    }

    @Test
    public void playsAnAssetToItsEndThenFadesAndDisposes() {
        int before = content().getChildCount();
        TPIntroVideoPlayer.PlayVideo("intro.mp4", false, 1280, 720, true, "Intro", "OnVideoEnd", -1);
        TextureView textureView = showSurface();
        // Exactly one container was added for the video.
        assertEquals(content().getChildCount(), before + 1);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The video spans the screen width and keeps the requested 1280:720 ratio. For example, a
        // 1080-pixel-wide screen gives a height of 1080 * 720 / 1280 = 607 after integer division.
        assertEquals(screen.x, textureView.getLayoutParams().width);
        assertEquals(screen.x * 720 / 1280, textureView.getLayoutParams().height);
        assertTrue(TPIntroVideoPlayer.videoPlayer.mediaPlayer.isPlaying());
        // SeekTo returns true while a player exists; 500 ms is halfway through the one-second
        // video.
        assertTrue(TPIntroVideoPlayer.SeekTo(500));
        // Two seconds of looper time goes past the 1000 ms duration, so completion fires and the
        // end message is sent exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("Intro.OnVideoEnd()"), sentToUnity());

        // Starts a 300 ms fade on the container. Drawing it at 400 ms goes past its end, so its
        // listener sends OnFadeEnd to the game object named in PlayVideo, here "Intro".
        TPIntroVideoPlayer.AnimateOut(300, "OnFadeEnd");
        // The compositor's part: the fade is drawn from its start to past its end.
        Animation fade = ((View) textureView.getParent()).getAnimation();
        Transformation alpha = new Transformation();
        fade.getTransformation(0, alpha);
        fade.getTransformation(400, alpha);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Intro.OnVideoEnd()", "Intro.OnFadeEnd()"), sentToUnity());

        // The container is captured first because Dispose clears the static videoPlayer.
        ViewGroup mainContainer = (ViewGroup) textureView.getParent();
        TPIntroVideoPlayer.Dispose();
        assertEquals(0, mainContainer.getChildCount());
        assertEquals(null, TPIntroVideoPlayer.videoPlayer);
        // With no player left, SeekTo returns false.
        assertFalse(TPIntroVideoPlayer.SeekTo(500));
    }

    @Test
    public void playsTheEntryOfTheMainExpansionFile() throws Exception {
        // The file name follows main.<version>.<package>.obb, using version 3, the same 3 passed
        // as PlayVideo's last argument below. The old file is deleted so zip4j starts a new
        // archive.
        File obb = new File(activity.getObbDir(), "main.3." + activity.getPackageName() + ".obb");
        obb.delete();
        ZipParameters stored = new ZipParameters();
        // STORE leaves the entry uncompressed, so its bytes sit unchanged in the archive and can
        // be read at an offset.
        stored.setCompressionMethod(CompressionMethod.STORE);
        // The entry is named assets/intro.mp4, matching the intro.mp4 passed to PlayVideo.
        stored.setFileNameInZip("assets/intro.mp4");
        new ZipFile(obb).addStream(new ByteArrayInputStream("obb video".getBytes()), stored);

        // Unlike the asset case, the second argument is true and the last is 3. The player is
        // expected to find the video in the obb written above.
        TPIntroVideoPlayer.PlayVideo("intro.mp4", true, 1280, 720, false, "Intro", "OnVideoEnd", 3);
        showSurface();
        assertTrue(TPIntroVideoPlayer.videoPlayer.mediaPlayer.isPlaying());
        // Nothing has reached Unity yet, because the clock was not advanced past the video's end.
        assertTrue(sentToUnity().isEmpty());
    }

    @Test
    public void aMissingVideoOrAPlayerErrorEndsOnce() {
        TPIntroVideoPlayer.PlayVideo("absent.mp4", false, 1280, 720, true, "Intro", "OnVideoEnd", -1);
        TextureView textureView = showSurface();
        // A missing asset ends as soon as the surface appears: one end message, and no player is
        // kept, so SeekTo fails.
        assertEquals(List.of("Intro.OnVideoEnd()"), sentToUnity());
        assertFalse(TPIntroVideoPlayer.SeekTo(10));
        // The game carries on as after an ordinary end.
        TPIntroVideoPlayer.AnimateOut(300, "OnFadeEnd");
        TPIntroVideoPlayer.Dispose();
        // Dispose detaches the views even though playback never started.
        assertEquals(null, textureView.getParent());
        assertEquals(null, TPIntroVideoPlayer.videoPlayer);

        // Clears the captured log before the second play.
        ShadowLog.reset();
        // Schedules an error 100 ms into every later play of the shared MediaInfo, with the given
        // what and extra codes.
        mediaInfo.scheduleErrorAtOffset(100, 1, -1004);
        TPIntroVideoPlayer.PlayVideo("intro.mp4", false, 1280, 720, true, "Intro", "OnVideoEnd", -1);
        showSurface();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the reset the list holds only this play's message. The error ends playback once,
        // with no second end from completion.
        assertEquals(List.of("Intro.OnVideoEnd()"), sentToUnity());
    }
}
