/*
 * Plays one YouTube video full screen, using the value passed in the "url" extra. onCreate
 * initializes the player view with this activity as its listener, and on success the stored value
 * is loaded. On a user-recoverable failure, an error dialog with request code 1 is shown, and its
 * result makes onActivityResult run initialization again.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.renrolio.optclproject.R;

public class YoutubeActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {
    private YouTubePlayerView playerView;

    private String videoUrl = null;

    /**
     * Looks up the same view as playerView and returns it as a provider, which the retry in
     * onActivityResult uses.
     */
    private YouTubePlayer.Provider getPlayerView() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            // Recovery from a user-recoverable error.
            result.getErrorDialog(this, 1).show();
        } else {
            // Handle errors in the player
            Toast.makeText(this, String.format("error %s", result.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                    YouTubePlayer player, boolean wasRestored) {

        // A restored player already holds its video, so the video is loaded only on a fresh start;
        // loading it again would restart playback.
        if (!wasRestored) {
            player.loadVideo(videoUrl);
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the error dialog, so only a return from that dialog triggers a
        // retry; other results are ignored.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            getPlayerView().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.youtube_videos);
        playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        playerView.initialize("YOUR_YOUTUBE_API_KEY", this);

        videoUrl = getIntent().getStringExtra("url");
    }

}
