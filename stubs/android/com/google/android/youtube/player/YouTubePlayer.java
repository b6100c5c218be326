/*
 * Stand-in for the YouTube Android Player API (stubs/, see README): the player a view hands out.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

  enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

  /** What can be initialized into a player: here, YouTubePlayerView. */
  interface Provider {
    void initialize(String developerKey, OnInitializedListener listener);
  }

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }

  void loadVideo(String videoId);

  void setPlayerStyle(PlayerStyle style);
}
