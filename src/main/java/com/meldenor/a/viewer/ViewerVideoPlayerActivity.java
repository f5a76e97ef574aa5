/*
 * Plays one video in the layout's VideoView and finishes the activity when playback completes.
 */
package com.meldenor.a.viewer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video given by the "path" extra, or else by the static videoUri, and closes when the
 * video ends. Back closes it too.
 */
public class ViewerVideoPlayerActivity extends MeldenorViewerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_media_player);
		VideoView surface = (VideoView) findViewById(R.id.surface);
		Bundle extras = getIntent().getExtras();
		// A "path" extra takes precedence; with no extras, or no "path" among them, the inherited
		// videoUri is used.
		if (extras != null && extras.getString("path") != null) {
			surface.setVideoPath(extras.getString("path"));
		} else {
			surface.setVideoURI(videoUri);
		}
		// The listener is set before start, so the screen closes as soon as the video ends.
		surface.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		surface.start();
	}
}
