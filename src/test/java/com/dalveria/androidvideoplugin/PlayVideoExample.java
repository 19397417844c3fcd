package com.dalveria.androidvideoplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does a Unity game's part with the plug-in, as a Unity script would, then taps skip.
 * Run with `mvn test -Dtest=PlayVideoExample`; it prints the log, what Unity received among it, and
 * writes the player's screen to target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class PlayVideoExample {

    /** sample_movie.mp4, the game's movie in src/test/res/raw, is 3 s long. */
    static final int MOVIE_LENGTH_MS = 3000;

    @Test
    public void playTrimmedMovieThenSkip() throws Exception {
        ShadowLog.stream = System.out;
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        CallActivity plugin = CallActivity.getInstance();
        plugin.setObjectName("VideoController");
        plugin.addSkipButton(500, 20);
        plugin.addPlayPauseButton(20, 280);
        plugin.addStopButton(150, 280);
        plugin.addSeekingBar(290, 300);
        // Asks for the movie from 0.5 s to 2.5 s, a 2 s span of the 3 s movie.
        plugin.playMovieWithTrimmedDuration("sample_movie", 0.5f, 2.5f);

        Intent intent = shadowOf(unity).getNextStartedActivity();
        VideoPluginActivity player = Robolectric.buildActivity(VideoPluginActivity.class, intent).setup().get();

        // The device's part: the movie is prepared with its length.
        ShadowVideoView video = Shadow.extract(player.videoView);
        Uri movie = Uri.parse(video.getVideoURIString());
        // Registers MOVIE_LENGTH_MS for the exact URI the view was given, so the prepared player
        // below reports 3000 ms as its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, movie), new ShadowMediaPlayer.MediaInfo(MOVIE_LENGTH_MS, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(player, movie);
        mp.prepare();
        video.getOnPreparedListener().onPrepared(mp);
        // 1500 ms lies midway in the 500 to 2500 ms trim, so the picture shows playback partway
        // through.
        player.videoView.seekTo(1500);
        Thread.sleep(100);
        // The sleep gives the player's polling thread time to post its updates, and idle runs them
        // on the main looper before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = player.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which follows the screen set by the
        // 640dp by 360dp mdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Player screen written to target/player.png");

        // Tapping skip ends the run, and what the plug-in then sends Unity shows in the printed
        // log.
        player.findViewById(player.getResources().getIdentifier("skipButton", "id", player.getPackageName())).performClick();
    }
}
