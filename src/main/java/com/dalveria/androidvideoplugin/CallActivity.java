/*
 * Keeps one shared set of playback settings (which overlay controls to show, where to place them,
 * the trim window and the name of the Unity object to notify) and launches the video player with a
 * snapshot of them. Setters change only these fields, and playVideo copies the current values into
 * arrays carried as Intent extras to VideoPluginActivity. So settings must be made before
 * playVideo, and they persist across plays until changed.
 */
package com.dalveria.androidvideoplugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CallActivity {

    /**
     * Shared by all callers; created on the first getInstance call.
     */
    public static CallActivity instance;

	/**
	 * Left and top margins for each control; the player truncates them to int pixels.
	 */
	float XSeek = 0.0f, YSeek = 0.0f,XPP = 0.0f,YPP = 0.0f,XStop = 0.0f,YStop= 0.0f,XSkip = 0.0f,YSkip = 0.0f;
	/**
	 * Index order is seek x,y, play/pause x,y, stop x,y, skip x,y; VideoPluginActivity reads the
	 * same indices.
	 */
	float pos[] = new float[8];
	/**
	 * Index order is play/pause, stop, skip, seek bar.
	 */
	boolean isadd[] = new boolean[4];
	boolean isaddplaypause = false;
    boolean isaddstop = false;
    boolean isaddskip = false;
    boolean isaddseekbar = false;
	/**
	 * Trim bounds in milliseconds; an end of -1 means play to the natural end.
	 */
	int startPosition = 0, endPosition = -1;
	int trimPos[] = new int[2];
	String objName = "";

    public static CallActivity getInstance()
    {
        if ( instance == null )
            instance = new CallActivity();

        return instance;
    }

	public void playVideo(String movieName)
	{
		isadd[0] = isaddplaypause;
		isadd[1] = isaddstop;
		isadd[2] = isaddskip;
		isadd[3] = isaddseekbar;
		pos[0] = XSeek; pos[1] = YSeek; pos[2] = XPP; pos[3] = YPP; pos[4] = XStop; pos[5] = YStop; pos[6] = XSkip; pos[7] = YSkip;
		trimPos[0] = startPosition;
		trimPos[1] = endPosition;

		Context activity = UnityPlayer.currentActivity;
		Intent intent = new Intent();
		intent.setClass(activity, VideoPluginActivity.class);
		intent.putExtra("objName", objName);
		intent.putExtra("movieName", movieName);
		intent.putExtra("booleans", isadd);
		intent.putExtra("floats", pos);
		intent.putExtra("ints", trimPos);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public void setObjectName(String objectName){
		Log.d("AVP Pro","Object Name " + objectName);
		objName = objectName;
	}

	public void playMovieWithTrimmedDuration(String movieName, float startTime, float endTime){
        // Seconds become whole milliseconds by truncation, e.g. 2.5 gives 2500.
        startPosition = (int)  (startTime*  1000);
        endPosition = (int) (endTime *  1000);
        playVideo(movieName);
	}

	public void playMovieTrimmedFromStart(String movieName, float startTime){
		startPosition = (int) (startTime* 1000);
		// Resetting to -1 clears any earlier end trim.
		endPosition = -1;
        playVideo(movieName);
	}

	public void playMovieTrimmedFromEnd (String movieName, float endTime){
		// Resetting to 0 clears any earlier start trim.
		this.startPosition = 0;
		this.endPosition = (int) (endTime*1000);
		playVideo(movieName);
	}

	public void addStopButton(float x, float y)
	{
		isaddstop = true;
		XStop = x;
		YStop = y;
	}
	public void addPlayPauseButton(float x,float y)
	{
		isaddplaypause = true;
		XPP = x;
		YPP = y;
	}
	public void addSkipButton(float x,float y){
		isaddskip = true;
		XSkip = x; YSkip = y;
	}

	public void addSeekingBar(float x, float y){
		isaddseekbar = true;
		XSeek = x; YSeek = y;
	}

	/**
	 * Only affects the next playVideo, since a running player already holds its copy.
	 */
	public void removePlayPauseButton(){
		isaddplaypause = false;
	}

	public void removeSkipButton(){
		isaddskip = false;
	}

	public void removeSeekingBar(){
		isaddseekbar = false;
	}

	public void removeStopButton (){
		isaddstop = false;
	}
}
