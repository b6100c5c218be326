/*
 * Stand-in for the YouTube Android Player API's player view (stubs/, see README). It plays
 * nothing: initialize() calls the listener back later on the main looper, as the real player
 * does, with a player that shows the id of the video it was asked to load.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

  public YouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
    post(new Runnable() {
      @Override
      public void run() {
        listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
      }
    });
  }

  private final class Player implements YouTubePlayer {
    private String videoId;
    private PlayerStyle style = PlayerStyle.DEFAULT;

    @Override
    public void loadVideo(String videoId) {
      this.videoId = videoId;
      show();
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
      this.style = style;
      show();
    }

    private void show() {
      setText("Video " + videoId + " (" + style + " player; no playback here)");
    }
  }
}
