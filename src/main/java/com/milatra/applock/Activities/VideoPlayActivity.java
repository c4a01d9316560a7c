package com.milatra.applock.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.milatra.applock.R;
import com.milatra.applock.utils.Constants;

/**
 * Plays the vault video Constants.VAULT_VIDEOS[VAULT_VIDEO_POSITION] with the platform's controls.
 */
public class VideoPlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        VideoView videoView = findViewById(R.id.vault_video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(Constants.VAULT_VIDEOS[Constants.VAULT_VIDEO_POSITION]);
        videoView.start();
    }
}
