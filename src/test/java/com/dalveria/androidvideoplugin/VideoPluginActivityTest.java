package com.dalveria.androidvideoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test plays Unity's part: a running UnityPlayerActivity, the calls a Unity script makes on
 * CallActivity, and the player opened from the intent that CallActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPluginActivityTest {

    static final String MOVIE = "sample_movie";

    UnityPlayerActivity unity;
    CallActivity plugin;

    @Before
    public void startUnity() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Clears the shared instance before getInstance is called, so buttons, object name or trim
        // set by one test's calls do not carry into the next.
        CallActivity.instance = null;
        plugin = CallActivity.getInstance();
    }

    VideoPluginActivity open() {
        // getNextStartedActivity hands each started intent out once, so every open must follow its
        // own play call on the plug-in.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPluginActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(VideoPluginActivity player, String name) {
        // Views are looked up by resource name at run time, so a missing name resolves to id 0 and
        // findViewById returns null.
        return (T) player.findViewById(player.getResources().getIdentifier(name, "id", player.getPackageName()));
    }

    static ShadowVideoView video(VideoPluginActivity player) {
        return Shadow.extract(player.videoView);
    }

    /** The device's part: the movie is prepared with the given length. */
    static void prepare(VideoPluginActivity player, int lengthMs) throws Exception {
        String path = "movie-" + lengthMs;
        // The length is registered under a path named after it, so the shadow player reports
        // lengthMs as the duration once prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.prepare();
        // Hands the prepared player straight to the view's listener, as the device would once the
        // movie is ready.
        video(player).getOnPreparedListener().onPrepared(mp);
    }

    /** Lets the player's polling thread post a few ticks and runs them. */
    static void tick() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> unityReceived(String objName) {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(objName + ".")).collect(Collectors.toList());
    }

    static void assertReturnedToUnity(VideoPluginActivity player) {
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    static void assertMargins(View view, int x, int y) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(x, params.leftMargin);
        assertEquals(y, params.topMargin);
    }

    @Test
    public void playsTheMovieFullScreenAndReportsDoneAtItsEnd() {
        plugin.setObjectName("Job1");
        plugin.playVideo(MOVIE);
        VideoPluginActivity player = open();

        assertTrue(player.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // FLAG_FULLSCREEN is one bit among the window flags, so the mask checks it alone.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int raw = player.getResources().getIdentifier(MOVIE, "raw", player.getPackageName());
        // The movie name must resolve to a raw resource, and the player plays it by that
        // resource's id under the package.
        assertEquals("android.resource://com.dalveria.androidvideoplugin/" + raw, video(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        assertEquals(0, player.videoView.getCurrentPosition());

        // The player is passed as null because the completion handling is expected to need only
        // the listener call.
        video(player).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of("Job1.VideoDonePlaying(Done)"), unityReceived("Job1"));
        assertReturnedToUnity(player);
    }

    @Test
    public void trimmedPlaybackStartsAtTheStartAndReportsDoneAtTheEnd() throws Exception {
        plugin.setObjectName("Job2-both");
        plugin.playMovieWithTrimmedDuration(MOVIE, 1.0f, 2.0f);
        VideoPluginActivity player = open();
        prepare(player, 3000);
        // After prepare the position jumps to the 1.0 s trim start, which is 1000 ms.
        assertEquals(1000, player.videoView.getCurrentPosition());
        // 2050 ms is past the 2.0 s trim end. The two ticks give the polling thread time to
        // notice, so the player is expected to be paused back at 2000 ms.
        player.videoView.seekTo(2050);
        tick();
        tick();
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertEquals(2000, player.videoView.getCurrentPosition());
        video(player).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of("Job2-both.VideoDonePlaying(Done)"), unityReceived("Job2-both"));
        assertReturnedToUnity(player);

        plugin.playMovieTrimmedFromEnd(MOVIE, 2.0f);
        // Trimming only the end leaves the start at 0.
        assertEquals(0, open().videoView.getCurrentPosition());

        plugin.setObjectName("Job2-start");
        plugin.playMovieTrimmedFromStart(MOVIE, 1.5f);
        player = open();
        assertEquals(1500, player.videoView.getCurrentPosition());
        video(player).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of("Job2-start.VideoDonePlaying(Done)"), unityReceived("Job2-start"));

        plugin.setObjectName("Job2-reuse");
        plugin.playVideo(MOVIE);
        player = open();
        // playVideo without a trim still starts at the 1500 ms left by the previous
        // trimmed-from-start call, so the trim start is expected to persist on the shared plug-in.
        assertEquals(1500, player.videoView.getCurrentPosition());
        video(player).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of("Job2-reuse.VideoDonePlaying(Done)"), unityReceived("Job2-reuse"));
    }

    @Test
    public void seekBarSpansTheTrimEvenWhenTheEndLiesPastTheLengthLessTheStart() throws Exception {
        plugin.addSeekingBar(0, 0);
        plugin.playMovieWithTrimmedDuration(MOVIE, 1.0f, 2.5f);
        VideoPluginActivity player = open();
        prepare(player, 3000);
        // The bar spans end minus start, 2500 − 1000 = 1500 ms, even though the 3000 ms movie less
        // the 1000 ms start leaves only 2000 ms.
        assertEquals(1500, ((SeekBar) view(player, "seekBar1")).getMax());
    }

    @Test
    public void skipButtonReportsSkipAndReturnsToUnity() {
        plugin.setObjectName("Job3");
        plugin.addSkipButton(40, 30);
        plugin.playVideo(MOVIE);
        VideoPluginActivity player = open();
        ImageButton skip = view(player, "skipButton");
        assertMargins(skip, 40, 30);

        skip.performClick();
        assertEquals(List.of("Job3.VideoDonePlaying(Skip)"), unityReceived("Job3"));
        assertReturnedToUnity(player);

        // After removal, the next player keeps the button view in its layout but gives it no click
        // listener.
        plugin.removeSkipButton();
        plugin.playVideo(MOVIE);
        assertFalse(view(open(), "skipButton").hasOnClickListeners());
    }

    @Test
    public void playPauseButtonTogglesPlaybackAndItsImage() {
        plugin.addPlayPauseButton(10, 20);
        plugin.playVideo(MOVIE);
        VideoPluginActivity player = open();
        ImageButton play = view(player, "playButton");
        ImageButton pause = view(player, "pauseButton");
        assertMargins(pause, 10, 20);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());

        // Pausing swaps the two buttons' visibility, so only one of play and pause shows at a
        // time.
        pause.performClick();
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());

        plugin.removePlayPauseButton();
        plugin.playVideo(MOVIE);
        assertFalse(view(open(), "pauseButton").hasOnClickListeners());
    }

    @Test
    public void stopButtonSeeksToTheTrimStartPausesAndShowsPlay() {
        plugin.addStopButton(50, 60);
        plugin.addPlayPauseButton(10, 20);
        plugin.playMovieTrimmedFromStart(MOVIE, 1.5f);
        VideoPluginActivity player = open();
        ImageButton stop = view(player, "stopButton");
        assertMargins(stop, 50, 60);
        player.videoView.seekTo(2500);

        stop.performClick();
        // Stop returns to the 1.5 s trim start rather than 0, even though playback had reached
        // 2500 ms.
        assertEquals(1500, player.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertEquals(View.VISIBLE, view(player, "playButton").getVisibility());
        assertEquals(View.GONE, view(player, "pauseButton").getVisibility());

        plugin.removeStopButton();
        plugin.playVideo(MOVIE);
        assertFalse(view(open(), "stopButton").hasOnClickListeners());
    }

    @Test
    public void seekBarFollowsAndSeeksWithinTheTrim() throws Exception {
        plugin.addSeekingBar(5, 400);
        plugin.playMovieWithTrimmedDuration(MOVIE, 0.5f, 2.5f);
        VideoPluginActivity player = open();
        SeekBar bar = view(player, "seekBar1");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertMargins(bar, 5, 400);
        assertEquals(200, bar.getLayoutParams().width);
        assertEquals(20, bar.getLayoutParams().height);

        prepare(player, 3000);
        // Max is 2500 − 500 = 2000 ms of trimmed span.
        assertEquals(2000, bar.getMax());
        player.videoView.seekTo(1700);
        tick();
        // Progress is measured from the trim start, so 1700 − 500 = 1200.
        assertEquals(1200, bar.getProgress());
        prepare(player, 3000); // back in the app, the view prepares the movie again
        // A second prepare must not shift the mapping, so seeking to 1700 again still gives
        // progress 1200.
        player.videoView.seekTo(1700);
        tick();
        assertEquals(1200, bar.getProgress());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
        // A user's drag maps back by adding the trim start, so 300 + 500 = 800 ms.
        assertEquals(800, player.videoView.getCurrentPosition());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 900, false);
        // A change not made by the user, here to 900, must not seek, so the position stays 800.
        assertEquals(800, player.videoView.getCurrentPosition());

        plugin.removeSeekingBar();
        plugin.playVideo(MOVIE);
        // A removed seek bar is hidden, unlike the removed buttons, which only lose their
        // listeners.
        assertEquals(View.GONE, view(open(), "seekBar1").getVisibility());
    }

    @Test
    public void unknownMovieIsLoggedAndNothingPlays() {
        plugin.playVideo("no_such_movie");
        VideoPluginActivity player = open();

        // An unknown name leaves the view with no URI, and the player logs the failure under the
        // Error tag.
        assertNull(video(player).getVideoURIString());
        assertTrue(ShadowLog.getLogsForTag("Error").stream().anyMatch(item -> item.msg.equals("File Name Does not exist")));
    }

    @Test
    public void backKeyIsIgnored() {
        plugin.playVideo(MOVIE);
        VideoPluginActivity player = open();

        // Both the press and the release of back are sent, and the player must neither finish nor
        // start Unity's activity.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isFinishing());
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
