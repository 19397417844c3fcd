/*
 * Shows a full-screen player for a raw video resource, with optional skip, play/pause, stop and
 * seek-bar controls, and then hands control back to Unity. onCreate unpacks the settings that
 * CallActivity packed into the Intent and calls playVideo. playVideo runs on the UI thread: it
 * inflates the layout, wires each requested control by resource name, loads the movie and calls
 * seekbarThread. seekbarThread waits for prepare, sizes the seek bar to the trim window, then
 * starts a thread that every 20 ms posts an update to the main thread. Completion, the end trim
 * and the skip button all end in skip, which sends VideoDonePlaying with "Done" or "Skip" and
 * starts UnityPlayerActivity.
 */
package com.dalveria.androidvideoplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class VideoPluginActivity extends Activity  {

	// Global Variables;
	String objName = "";
	String movieName = "";

	VideoView videoView;
	ImageButton skipbtn;
	ImageButton playbtn;
	ImageButton pausebtn;
	ImageButton stopbtn;

	public static VideoPluginActivity instance;
	boolean isPlayPauseButton = false;
	boolean isContentSet = false;
	boolean firstTime = true;

	SeekBar sk;
	UnityPlayer mUnityPlayer;
	Handler mHandler;
	int duration = 0;
	int layoutId;
	int dumb = 0;

	float XSeek,YSeek,XPP,YPP,XStop,YStop,XSkip,YSkip;
	Thread thread = null;
	/**
	 * Makes the end-trim handling fire once, though the poll keeps running.
	 */
	boolean seekEnd = false;
	boolean addVideo = false;
	boolean isaddplaypause = false;
    boolean isaddstop = false;
    boolean isaddskip = false;
    boolean isaddseekbar = false;
	/**
	 * Set on the first polled update; keeps seekbarThread from creating a second thread and
	 * listener.
	 */
	boolean threadStarted = false;
	/**
	 * Trim bounds in milliseconds; an end of -1 means no end trim.
	 */
	int startPosition = 0;
	int endPosition = -1;


	@Override
	protected void onCreate (Bundle savedInstanceState){
		// Window features must be requested before any content view is set; here that happens
		// later in playVideo.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		Log.d("NATIVE","onCreate");
		mUnityPlayer = new UnityPlayer(this);
		seekEnd = false;

		float pos[];
		boolean isadd[];
		int trimPos[];

		Bundle b = getIntent().getExtras();

        // Keys and array indices must match those written by CallActivity.playVideo.
        objName = b.getString("objName");
		movieName = b.getString("movieName");
		isadd = b.getBooleanArray("booleans");
		trimPos = b.getIntArray("ints");
		pos = b.getFloatArray("floats");

		isaddplaypause = isadd[0];
		isaddstop = isadd[1];
		isaddskip = isadd[2];
		isaddseekbar = isadd[3];
		XSeek = pos[0]; YSeek = pos[1]; XPP = pos[2]; YPP = pos[3]; XStop = pos[4]; YStop = pos[5]; XSkip = pos[6]; YSkip = pos[7];
		startPosition = trimPos[0];
		endPosition = trimPos[1];

		playVideo(movieName);

	}

	@Override
	public void onBackPressed (){
		// Back does nothing, so leaving the player goes through skip.
		return;
	}

	public void init(){
		Log.d("NATIVE","init");


		int seekbarId = getActivity().getResources().getIdentifier("seekBar1", "id", getActivity().getPackageName());
		sk = findViewById(seekbarId);
		// Hidden by default; playVideo shows it again only when a seek bar was requested.
		sk.setVisibility(View.GONE);
	}

	public static Activity getActivity() {
		// Resources and the UI thread are taken from Unity's current activity rather than from
		// this one.
		return UnityPlayer.currentActivity;
	}

	public void seekbarThread(){
		Log.d("before", String.valueOf(videoView.getCurrentPosition()));
		if(!threadStarted){
			// Created on the UI thread, so posted runnables run there and may touch the views.
			mHandler = new Handler();
			thread = new Thread() {
				@Override
				public void run() {
					while ( true ) {
						try {
							// About 50 updates per second.
							Thread.sleep(20);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									threadStarted = true;
									if(endPosition != -1){
										// Example: start 1000, end 5000; at position 5000 or later
										// the video is pinned at 5000, paused and reported as
										// "Done".
										if(videoView.getCurrentPosition() >= endPosition){
                                            if(!seekEnd) {
                                                seekEnd = true;
                                                videoView.seekTo(endPosition);
                                                videoView.pause();
												skip("Done");
                                            }
										}
									}
									// Progress is relative to the trim start: position 3200 with
									// start 1000 shows 2200.
									sk.setProgress((videoView.getCurrentPosition()- startPosition));
								}
							});
						} catch (Exception e) {
							// An interrupted sleep is logged and polling continues.
							Log.d("NATIVE","ERROR");
						}
					}
				}
			};
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Example: a 10000 ms media with start 1000 and end 5000 gives a max of 4000.
					// With end 12000, past the media length, it stays 9000, as it also does when
					// end is before start.
					duration = mp.getDuration();
					duration -= startPosition;
					if(endPosition != -1){
						if((endPosition <= mp.getDuration()) && (endPosition >= startPosition)){
							duration = (endPosition) - startPosition;
						}
					}
					sk.setMax(duration);
					sk.setProgress(0);
					// Repeats the seek made in playVideo, since prepare completes after that call.
					videoView.seekTo(startPosition);
					// Polling starts only once the media is prepared; a later prepare, as on a
					// return to the app, keeps the thread already running.
					if(thread.getState() == Thread.State.NEW){
						thread.start();
					}
				}
			});
		}
	}

	public void playVideo(final String name) {

		// View changes must happen on the main thread.
		getActivity().runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void run() {
				Log.d("NATIVE","playVideo");
				layoutId = getActivity().getResources().getIdentifier("activity_video_plugin", "layout",
						getActivity().getPackageName());
				if (layoutId == 0) {
					Log.w("NATIVE", "Set content View not found");
				}
				// Runs even when layoutId is 0; only a warning precedes it.
				setContentView(layoutId);
				isContentSet = true;
				// Must follow setContentView, since init looks up a view in the new layout.
				init();

				if(isaddskip){
					int skipImageId;
					// Find the Id for SkipButton by name at runtime
					int skipBtnId = getActivity().getResources().getIdentifier("skipButton", "id", getActivity().getPackageName());
					if (skipBtnId == 0) {
						Log.d("NATIVE","Can't Find the skip Image");
						// Any return in this method abandons the rest of the setup, including
						// loading the video.
						return;
					}

					skipbtn = findViewById(skipBtnId); // Refering the Skip button in RunTime
					// finds the skip button drawable by name so we can set it as the skipbutton background.
					try {
						skipImageId = getActivity().getResources().getIdentifier("avp_skip_button",
								"drawable", getActivity().getPackageName());
						skipbtn.setBackgroundResource(skipImageId);
					} catch (Exception e) {
						Log.d("NATIVE","Can't Find the skip Image");
						return;
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// Margins place the button from the layout's top-left corner, truncated to
					// whole pixels.
					params.setMargins((int)XSkip, (int)YSkip, 0, 0); // Setting the Margins
					skipbtn.setLayoutParams(params); // Setting the New Params
					skipbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							skip("Skip"); // Skip Video when the user taps
						}
					});
				}

				if(isaddplaypause){
					// Lets skip and the stop button swap these two buttons later.
					isPlayPauseButton = true;
					int playBtnId = getActivity().getResources().getIdentifier("playButton", "id", getActivity().getPackageName());
					int pauseBtnId = getActivity().getResources().getIdentifier("pauseButton", "id", getActivity().getPackageName());

					playbtn = findViewById(playBtnId); // Referring to the play Button in Run Time
					pausebtn = findViewById(pauseBtnId); // Referring to the Pause Button in Run Time

					try {
						// Get the pausebutton drawable Id
						int imageResource = getResources().getIdentifier("drawable/avp_pause_button", null, getPackageName());
						Drawable image = getResources().getDrawable(imageResource);
						pausebtn.setImageDrawable(image); // Set Image to Drawable
					} catch (Exception e) {
						Log.d("NATIVE","Can't Find the thepausebutton2x Image");
						return;
					}
					RelativeLayout.LayoutParams paramspausebtn = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					paramspausebtn.setMargins((int) XPP, (int) YPP, 0, 0); // Set Margins
					pausebtn.setLayoutParams(paramspausebtn); // Set Layout Params

					try {
						// get the PlayButton Drawable Id
						int imageResource = getResources().getIdentifier("drawable/avp_play_button", null, getPackageName());
						Drawable image = getResources().getDrawable(imageResource);
						playbtn.setImageDrawable(image);
						// Play and pause share one position and only one is visible at a time.
						playbtn.setVisibility(View.GONE); // Hidden at first since the video starts playing
					} catch (Exception e) {
						Log.d("NATIVE","Can't Find the theplaybutton2x Image");
						return;
					}
					RelativeLayout.LayoutParams paramsplaybtn = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					paramsplaybtn.setMargins((int) XPP, (int) YPP, 0, 0);
					playbtn.setLayoutParams(paramsplaybtn);

					pausebtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(videoView != null){
								videoView.pause();
							}
							pausebtn.setVisibility(View.GONE);
							playbtn.setVisibility(View.VISIBLE);

						}
					});

					playbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(videoView != null){
								videoView.start();
							}
							playbtn.setVisibility(View.GONE);
							pausebtn.setVisibility(View.VISIBLE);
						}
					});

				}

				if(isaddstop){
					int stopBtnId = getActivity().getResources().getIdentifier("stopButton", "id", getActivity().getPackageName());
					if (stopBtnId == 0) {
						Log.d("NATIVE","Stop Button Not Found");
						return;
					}

					stopbtn = findViewById(stopBtnId);
					try {
						int imageResource = getResources().getIdentifier("drawable/avp_stop_button", null, getPackageName());
						Drawable image = getResources().getDrawable(imageResource);
						stopbtn.setImageDrawable(image);
					} catch (Exception e) {
						Log.d("NATIVE","Can't Find the thestopbutton2x Image");
						return;

					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins((int)XStop, (int)YStop, 0, 0);
					stopbtn.setLayoutParams(params);

					stopbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (videoView != null) {
								// Stop rewinds to the trim start and pauses without leaving the
								// player.
								videoView.seekTo(startPosition);
								videoView.pause();
							}
							if(isPlayPauseButton){
								pausebtn.setVisibility(View.GONE);
								playbtn.setVisibility(View.VISIBLE);
							}


						}
					});
				}

				if(isaddseekbar){
					int seekbarId = getActivity().getResources().getIdentifier("seekBar1", "id", getActivity().getPackageName());
					if (seekbarId == 0) {
						Log.d("NATIVE","Seekbar not found");
						return;
					}
					BitmapDrawable bd = null;

					try {
						bd = (BitmapDrawable) getActivity().getResources().getDrawable(
								getActivity().getResources().getIdentifier("avp_seekbar_track_covered",
										"drawable", getActivity().getPackageName()));
					} catch (Exception e) {
						Log.d("NATIVE","Image Not Found");
						return;
					}
					sk = findViewById(seekbarId);
					sk.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams seekparams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// Half the bitmap size; an 800x40 image gives a 400x20 bar.
					seekparams.width = (bd.getBitmap().getWidth()/2);
					seekparams.height = (bd.getBitmap().getHeight()/2);
					Log.d("size", String.valueOf(seekparams.height));
					Log.d("size", String.valueOf(seekparams.width));
					seekparams.setMargins((int) XSeek, (int) YSeek, 0, 0);
					sk.setLayoutParams(seekparams);

					sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// fromUser keeps the polling updates from feeding back into seeks;
							// progress 2200 with start 1000 seeks to 3200.
							if (videoView != null && fromUser) {
								videoView.seekTo(progress+startPosition);
							}
						}
					});
				}

				int vvId = getActivity().getResources().getIdentifier("videoview", "id", getActivity().getPackageName());

				if (layoutId != 0 && vvId != 0) {
					videoView = VideoPluginActivity.this
							.findViewById(vvId);
				} else {
					Log.d("NATIVE","VideoView or XML file not found");
					return;
				}
				// The movie name is matched against raw resource names.
				int movieId = getActivity().getResources().getIdentifier(name, "raw", getActivity().getPackageName());
				Log.d("ERROR",String.valueOf(movieId));
				if (movieId != 0) {

					Uri video = Uri.parse("android.resource://" + getPackageName()
							+ "/" + movieId);
					videoView.setVideoURI(video);
					videoView.start();
					videoView.seekTo(startPosition);
					// Registers the prepare listener, which starts the polling.
					seekbarThread();

					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						public void onCompletion(MediaPlayer mp){
							// With an end trim set, the polling thread reports "Done" instead.
							if(endPosition == -1)
								skip("Done");
						}
					});
				}else {
					Log.d("Error","File Name Does not exist");
				}
			}
		});
	}



	/**
	 * Brings Unity's activity forward with a new Intent; this activity is not finished here.
	 */
	public void setUnity() {
		Intent intent = new Intent();
		intent.setClass(this, UnityPlayerActivity.class);
		startActivity(intent);

	}

	public void skip(String msg) {
		// Leaves the play button showing, so a return to this player starts paused.
		if(isPlayPauseButton){
			pausebtn.setVisibility(View.GONE);
			playbtn.setVisibility(View.VISIBLE);
		}

		addVideo = false;
		// Tells the Unity object why playback ended: "Skip" from the button, "Done" from
		// completion or the end trim.
		UnityPlayer.UnitySendMessage(objName, "VideoDonePlaying", msg);
		setUnity();
		Log.d("NATIVE","Video Status " + msg);
	}
}
