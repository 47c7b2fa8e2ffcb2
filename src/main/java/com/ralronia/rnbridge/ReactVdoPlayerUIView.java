/*
 * Hosts a player fragment inside a React Native view and forwards the player's callbacks to
 * JavaScript as events through eventEmitter. The constructor adds a FrameLayout container. When
 * that container attaches to a window, a fragment is built and committed into it 200 ms later, and
 * only then is the player initialized through initListener. Until init succeeds, player is null,
 * so setters keep their values (playWhenReady, playbackSpeed, resizeMode, pendingMedia) and apply
 * them on init success or on load. Queries answer through React callbacks, either at once from
 * cached track arrays or after a post to the main-thread handler; a playback mode read from shared
 * preferences decides whether attach, detach and release resume, pause or stop the player.
 */
package com.ralronia.rnbridge;

import model.ErrorEvent;
import model.AppConfig;
import model.TrackOption;

import params.VdoInitParams;

import params.PlayerInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.ralronia.aegis.player.PlayerProvider;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSettings;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import listener.VisibilityListener;

import resources.ViewIds;

import util.BridgeUtils;

import java.util.UUID;

public class ReactVdoPlayerUIView extends LinearLayout
        implements LifecycleEventListener {

  private static final String TAG = "ReactVdoPlayerUIView";

  /**
   * One shared runnable instance, so each requestLayout posts the same object.
   */
  private final Runnable      layoutRunnable = this::measureAndLayout;
  private VdoPlayerControlView controlView;
  private   Handler           handler;
  private   VisibilityListener         controlsVisibilityListener;
  /**
   * Defaults to true and is re-applied in onLoaded for every load and on each container attach in
   * DEFAULT mode.
   */
  private boolean               playWhenReady       = true;
  /**
   * Zero means no pending speed. onLoaded applies a positive value once and then resets it to 0.
   * Example: setPlaybackSpeed(1.5f) before init stores 1.5; the first onLoaded sets 1.5 on the
   * player and clears the field, so a later load does not set it again.
   */
  private float                 playbackSpeed       = 0.0f;
  /**
   * Parsed resize code, kept so attachFragment can apply a value set before the fragment existed;
   * stays 0 until setResizeMode gets a non-empty string.
   */
  private int                   resizeMode          = 0;
  /**
   * Cached from init success and onTracksChanged; null before init, which the getters answer as an
   * empty array or map.
   */
  private TrackOption[] allTracks;
  private TrackOption[] selectedTracks;
  /**
   * Params given before the player existed; only the latest call is kept, and
   * onInitializationSuccess loads it.
   */
  private VdoInitParams pendingMedia;
  private VdoPlayerUIFragment playerFragment;
  /**
   * Hash of a random UUID string, used as the replace target and in the fragment tag so each view
   * instance addresses its own container and fragment.
   */
  private int                                     viewId;
  private final             ThemedReactContext         reactContext;
  private AppCompatActivity           activity;
  private final PlayerEventNames                  eventEmitter;
  private                   VdoPlayer  player;
  private  Consumer<PictureInPictureModeChangedInfo> pictureInPictureListener;
  private                   FragmentManager            fragmentManager;
  /**
   * Handed to the fragment in attachFragment; its callbacks are the only place player is assigned.
   */
  PlayerProvider.InitializationListener initListener  = new PlayerProvider.InitializationListener() {
    @Override
    public void onInitializationFailure(PlayerProvider provider, ErrorEvent error) {
      Log.e(TAG, "onInitializationFailure: errorCode = " + error.errorCode + ": " + error.errorMessage);
      eventEmitter.sendInitFailure(error);
    }

    @Override
    public void onPlayerReleased() {
    }

    @Override
    public void onInitializationSuccess(PlayerProvider provider, VdoPlayer player, boolean wasRestored) {
      Log.d(TAG, "init success");
      // The player is stored first so that loadMedia below takes the direct-load branch instead of
      // queuing the params again.
      ReactVdoPlayerUIView.this.player = player;
      allTracks = ReactVdoPlayerUIView.this.player.getAllTracks();
      selectedTracks = ReactVdoPlayerUIView.this.player.getSelectedTracks();
      // The playback listener is added before the pending media loads, so onLoading and onLoaded
      // for that load reach JavaScript.
      ReactVdoPlayerUIView.this.player.addListener(playerListener);
      eventEmitter.sendInitSuccess(wasRestored);
      if (pendingMedia != null) {
        Log.d(TAG, "load pending params");
        loadMedia(pendingMedia);
        // Cleared after the load so a later init success does not load the same params again.
        pendingMedia = null;
      }
    }
  };
  /**
   * Re-read from preferences at every attach, detach and release, so a mode change takes effect on
   * the next one; a missing key passes null to parsePlaybackMode.
   */
  String                  playbackMode = "default";
  SharedPreferences             prefs;
  private final VdoPlayer.PlaybackEventListener playerListener = new VdoPlayer.PlaybackEventListener() {
    @Override
    public void onMediaEnded(VdoInitParams params) {
      Log.i(TAG, "onMediaEnded");
      eventEmitter.sendMediaEnded(params);
    }

    @Override
    public void onLoading(VdoInitParams params) {
      Log.i(TAG, "onLoading");
      eventEmitter.sendLoading(params);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      eventEmitter.sendPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onMetaDataLoaded(AppConfig appConfig) {
      Log.i(TAG, "onMetaDataLoaded");
    }

    @Override
    public void onLoaded(VdoInitParams params) {
      Log.i(TAG, "onLoaded");
      // Every load re-applies the stored playWhenReady, so a value set before init or between
      // loads takes effect here.
      player.setPlayWhenReady(playWhenReady);
      if (playbackSpeed > 0.0f) {
        player.setPlaybackSpeed(playbackSpeed);
        playbackSpeed = 0.0f;
      }
      eventEmitter.sendLoaded(params, player.getMediaInfo());
    }

    @Override
    public void onBufferUpdate(long position) {
      eventEmitter.sendBufferUpdate(position);
    }

    @Override
    public void onTracksChanged(TrackOption[] allTracks, TrackOption[] selectedTracks) {
      // Replacing the cached arrays keeps the getters and setSelectedTrack in step with the
      // player's current tracks.
      ReactVdoPlayerUIView.this.allTracks = allTracks;
      ReactVdoPlayerUIView.this.selectedTracks = selectedTracks;
      eventEmitter.sendTracksChanged(ReactVdoPlayerUIView.this.allTracks, ReactVdoPlayerUIView.this.selectedTracks);
    }

    @Override public void onProgress(long position) {
      eventEmitter.sendProgress(position);
    }

    @Override
    public void onPlayerInfoChanged(PlayerInfo info, int reason) { Log.i(TAG, "onTimelineChanged"); }

    @Override
    public void onLoadError(VdoInitParams params, ErrorEvent error) {
      Log.e(TAG, "onLoadError code: " + error.errorCode + ": " + error.errorMessage);
      eventEmitter.sendLoadError(params, error);
    }

    @Override
    public void onError(VdoInitParams params, ErrorEvent error) {
      Log.e(TAG, "onError code " + error.errorCode + ": " + error.errorMessage);
      eventEmitter.sendError(params, error);
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
      Log.i(TAG, "onPlaybackSpeedChanged " + speed);
      eventEmitter.sendPlaybackSpeedChanged(speed);
    }
  };

  public ReactVdoPlayerUIView(ThemedReactContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // The current activity must be an AppCompatActivity or the cast throws ClassCastException; it
    // supplies the fragment manager and the picture-in-picture registration.
    this.activity = ((AppCompatActivity) reactContext.getCurrentActivity());
    setKeepScreenOn(true);
    setClickable(false);
    setGravity(Gravity.CENTER);
    setBackgroundColor(Color.BLACK);

    prefs = reactContext.getSharedPreferences("com.ralronia.rnbridge.sharedprefs", Context.MODE_PRIVATE);
    View view = new FrameLayout(reactContext);
    viewId = UUID.randomUUID().toString().hashCode();
    view.setId(viewId);
    addView(view);

    // The listener is on the child container rather than on this view, so fragment creation waits
    // until the container itself has a window.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        Log.d(TAG, "onViewAttachedToWindow");
        // A fragment is built at most once until release nulls it, so a detach and reattach reuse
        // the same fragment and player.
        if (playerFragment == null) {
          playerFragment = new VdoPlayerUIFragment();
          Bundle args = new Bundle();
          args.putBoolean("showControls", true);
          playerFragment.setArguments(args);
          fragmentManager = activity.getSupportFragmentManager();
          attachFragmentDelayed();
        }

        playbackMode = prefs.getString("vdoPlaybackMode", null);
        // Playback resumes only when JavaScript wants it, a player exists and the mode parses to
        // DEFAULT; in any other mode attach leaves the play state alone.
        if (playWhenReady && player != null
            && VdoPlayerSettings.PlaybackMode.DEFAULT == BridgeUtils.parsePlaybackMode(playbackMode)) {

          player.setPlayWhenReady(true);
        }
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        Log.d(TAG, "onViewDetachedFromWindow");
        playbackMode = prefs.getString("vdoPlaybackMode", null);
        // Detach pauses only in DEFAULT mode, matching the resume rule in onViewAttachedToWindow.
        if (player != null && VdoPlayerSettings.PlaybackMode.DEFAULT == BridgeUtils.parsePlaybackMode(playbackMode)) {
          player.setPlayWhenReady(false);
        }
      }
    });

    reactContext.addLifecycleEventListener(this);
    // Main-looper handler; the bridge methods post player calls through it so they run on the main
    // thread.
    handler      = new Handler(Looper.getMainLooper());
    eventEmitter = new PlayerEventNames(reactContext);
    // Both run after eventEmitter is assigned, because their listeners send events through it; the
    // visibility listener is only stored here and reaches the fragment in attachFragment.
    initActivityCallback();
    initVisibilityListener();
  }

  private void attachFragmentDelayed() {
    if (playerFragment != null) {
      // The attach runs 200 ms after the container attaches, and only if a fragment was built.
      new Handler().postDelayed(this::attachFragment, 200);
    }
  }

  private void applyVideoTrack(TrackOption track) {
    // The player receives a one-element array holding just this track.
    player.selectTracks(new TrackOption[]{track});
  }

  private void applyAudioTrack(TrackOption track) {
    player.selectTracks(new TrackOption[]{track});
  }

  private void sendDuration(Callback callback) {
    double duration = player.getDuration();
    WritableMap result = Arguments.createMap();
    result.putDouble("duration", duration);
    callback.invoke(result);
  }

  private void sendTotalPlayedAndCovered(WritableMap result, Callback callback) {
    Object totalPlayedObj  = player.getAttribute("totalPlayed");
    // A missing attribute or one that is not a Long counts as 0.
    long totalPlayed  = totalPlayedObj instanceof Long ? (Long) totalPlayedObj : 0;
    Object totalCoveredObj = player.getAttribute("totalCovered");
    long totalCovered = totalCoveredObj instanceof Long ? (Long) totalCoveredObj : 0;

    // Both totals are cast to int, so a value above 2147483647 wraps to a negative number.
    result.putInt("totalPlayed", (int) totalPlayed);
    result.putInt("totalCovered", (int) totalCovered);
    callback.invoke(result);
  }

  private void attachFragment() {
    // Nothing is attached when fragmentManager is null or isStateSaved() is true. Then the init
    // listener is never set and no init event follows.
    if (fragmentManager == null || fragmentManager.isStateSaved()) return;
    try {
      fragmentManager.beginTransaction()
          .replace(viewId, playerFragment, "VdoPlayerUIFragmentRN" + viewId)
          .commit();
      // Running the commit at once makes the fragment's view exist, which requireView below needs.
      fragmentManager.executePendingTransactions();

      if (BridgeUtils.isTvDevice(activity)) {
        // Only TV devices look up the control view; elsewhere controlView stays null and
        // setKeyDownEvent does nothing.
        controlView = playerFragment.requireView()
            .findViewById(ViewIds.playerControlView);
      }
      // resizeMode and controlsVisibilityListener are applied here so values set before the fragment
      // existed still take effect.
      playerFragment.initialize(initListener);
      playerFragment.setResizeMode(resizeMode);
      playerFragment.setControlsVisibilityListener(controlsVisibilityListener);
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }

  private void sendAdaptiveState(Callback callback) {
    callback.invoke(player.hasMultipleVideoTracks());
  }

  // Re-measures and lays out this view at its current size
  private void measureAndLayout() {
    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    layout(getLeft(), getTop(), getRight(), getBottom());
  }

  private boolean handleControlsVisibility(boolean isShown) {
    if (isShown) {
      eventEmitter.sendControlsShown();
    } else {
      eventEmitter.sendControlsHidden();
    }
    return false;
  }

  private void applySelectedTrack(TrackOption track) {
    player.selectTracks(new TrackOption[]{track});
  }

  private void onPictureInPictureChanged(PictureInPictureModeChangedInfo info) {
    eventEmitter.sendPictureInPictureChanged(info.isInPictureInPictureMode());
  }

  private void initVisibilityListener() {
    controlsVisibilityListener = ReactVdoPlayerUIView.this::handleControlsVisibility;
  }

  /**
   * Stops the player only in DEFAULT mode. The fragment is removed only when isStateSaved() is
   * false, and an IllegalStateException is logged, not thrown. Nulling playerFragment makes the
   * next attach build a new one.
   */
  public void release() {
    reactContext.removeLifecycleEventListener(this);
    // pictureInPictureListener stays null on TV devices, so nothing is unregistered there.
    if (pictureInPictureListener != null) activity.removeOnPictureInPictureModeChangedListener(pictureInPictureListener);
    playbackMode = prefs.getString("vdoPlaybackMode", null);
    if (player != null && VdoPlayerSettings.PlaybackMode.DEFAULT == BridgeUtils.parsePlaybackMode(playbackMode)) {
      player.stop();
    }
    if (fragmentManager != null && !fragmentManager.isStateSaved()) {
      try {
        // The lookup uses the fragment's own tag, which is the one set by replace in
        // attachFragment.
        Fragment fragment = fragmentManager.findFragmentByTag(playerFragment.getTag());
        if (fragment != null) {
          fragmentManager.beginTransaction().remove(fragment).commit();
        }
      } catch (IllegalStateException e) {
        Log.e(TAG, Log.getStackTraceString(e));
      }
    }
    playerFragment = null;
  }

  public void disableCaptions() {
    if (player != null) {
      // player is checked when the call arrives, not when the posted task runs on the main thread.
      handler.post(() -> applyVideoTrack(TrackOption.CAPTIONS_OFF));
    }
  }

  public void selectAdaptiveVideo() {
    if (player != null) {
      handler.post(() -> applyAudioTrack(TrackOption.VIDEO_AUTO));
    }
  }

  public void getCaptionLanguages(Callback callback) {
    WritableArray captionLanguages = Arguments.createArray();
    if (allTracks != null) {
      // Before init allTracks is null and the callback gets an empty array.
      captionLanguages = BridgeUtils.toTrackArrayOfType(allTracks, 3);
    }
    callback.invoke(captionLanguages);
  }

  public void getDuration(Callback callback) {
    if (player != null) {
      handler.post(() -> sendDuration(callback));
    } else {
      // Without a player the callback gets 0 immediately instead of waiting for a post.
      callback.invoke(0);
    }
  }

  public void getTotalPlayedAndCovered(Callback callback) {
    // The map is built on the calling thread; without a player it is returned empty.
    WritableMap result = Arguments.createMap();
    if (player != null) {
      handler.post(() -> sendTotalPlayedAndCovered(result, callback));
    } else {
      callback.invoke(result);
    }
  }

  public void getSelectedAudioQuality(Callback callback) {
    WritableMap map = Arguments.createMap();
    if (selectedTracks != null) {
      // Before any track data arrives the callback gets an empty map.
      map = BridgeUtils.toSelectedAudioTrackMap(selectedTracks);
    }
    callback.invoke(map);
  }

  public void getSelectedCaptionLanguage(Callback callback) {
    WritableMap captionTrack = Arguments.createMap();
    if (selectedTracks != null) {
      captionTrack = BridgeUtils.toSelectedCaptionTrackMap(selectedTracks);
    }
    callback.invoke(captionTrack);
  }

  public void getSelectedVideoQuality(Callback callback) {
    WritableMap videoTrack = Arguments.createMap();
    if (selectedTracks != null) {
      videoTrack = BridgeUtils.toSelectedVideoTrackMap(selectedTracks);
    }
    callback.invoke(videoTrack);
  }

  public void getVideoQualities(Callback callback) {
    WritableArray videoQualities = Arguments.createArray();
    if (allTracks != null) {
      videoQualities = BridgeUtils.toTrackArrayOfType(allTracks, 2);
    }
    callback.invoke(videoQualities);
  }

  public void isAdaptive(Callback callback) {
    if (player != null) {
      handler.post(() -> sendAdaptiveState(callback));
    } else {
      callback.invoke(false);
    }
  }

  public void loadMedia(VdoInitParams params) {
    // A null params with an existing player also takes the else branch, which overwrites
    // pendingMedia with null and drops any queued load.
    if (player != null && params != null) {

      try {
        // Exceptions thrown by load are only logged here; errors the player reports later reach
        // JavaScript through onLoadError.
        player.load(params);

      } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
      }
    } else {
      pendingMedia = params;
    }
  }

  public void seekTo(int playbackPosition) {
    if (player != null) {
      // Before init a seek is dropped, not queued as loadMedia queues params.
      player.seekTo(playbackPosition);
    }
  }

  public void handleBackPress() {
    if(playerFragment != null) {
        playerFragment.onBackPressed();
    }
  }

  public void initActivityCallback() {
    // The picture-in-picture listener is registered only on non-TV devices, and release removes it
    // only when it was set.
    if (!BridgeUtils.isTvDevice(activity)) {
      pictureInPictureListener = this::onPictureInPictureChanged;
      activity.addOnPictureInPictureModeChangedListener(pictureInPictureListener);
    }
  }

  /**
   * Results go out as an event rather than a callback, and nothing is sent when there is no
   * player.
   */
  public void getPlaybackProperties() {
    if(player != null)
    {
      Object totalPlayedObj  = player.getAttribute("totalPlayed");
      long totalPlayed  = totalPlayedObj instanceof Long ? (Long) totalPlayedObj : 0;
      Object totalCoveredObj = player.getAttribute("totalCovered");
      long totalCovered = totalCoveredObj instanceof Long ? (Long) totalCoveredObj : 0;
      eventEmitter.sendPlaybackProperties(totalPlayed, totalCovered);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    Log.d(TAG, "onAttachedToWindow");
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    Log.d(TAG, "onDetachedFromWindow");
    super.onDetachedFromWindow();
  }

  @Override
  public void onHostDestroy() { Log.d(TAG, "onHostDestroy"); }

  @Override
  public void onHostPause() {
    Log.d(TAG, "onHostPause");
  }

  @Override
  public void onHostResume() {
    Log.d(TAG, "onHostResume");
  }

  /**
   * Posts measureAndLayout after the normal request, so this view is measured and laid out again at its
   * current size on the next main-loop turn.
   */
  @Override
  public void requestLayout() {
    super.requestLayout();
    post(layoutRunnable);
  }

  public void setAspectRatio(float aspectRatio) {
    // The ratio is not stored, so a call made before the fragment exists has no effect, unlike
    // resizeMode.
    if (playerFragment != null) playerFragment.setAspectRatio(aspectRatio);
  }

  public void setFullscreen(boolean fullscreen) {
    // Both directions do nothing until the fragment exists.
    if (playerFragment != null) {
      if (fullscreen) {
        playerFragment.enterFullScreen();
      } else {
        playerFragment.exitFullScreen();
      }
    }
  }

  @Override
  public void setId(int id) {
    super.setId(id);
    // React assigns this id, and the event emitter uses it for the events it sends.
    eventEmitter.setViewId(id);
  }

  public void setKeyDownEvent(KeyEvent key) {
    // Keys reach the control view only on TV devices and only while it is not disabled.
    if (controlView != null && !controlView.isDisabled()) {
      controlView.onKeyDown(key.getKeyCode(), key);
    }
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    // The value is stored as well, so onLoaded and container reattach apply it again later.
    if (this.player != null) {
      this.player.setPlayWhenReady(playWhenReady);
    }
  }

  public void setPlaybackSpeed(float playbackSpeed) {
    // The value is kept even when a player exists, so the next onLoaded sets it once more and then
    // clears it. Example: setPlaybackSpeed(2f) after init sets 2 now, and the next load sets 2
    // again before resetting the field to 0.
    this.playbackSpeed = playbackSpeed;
    if (this.player != null) {
      this.player.setPlaybackSpeed(playbackSpeed);
    }
  }

  public void setResizeMode(String resizeMode) {
    // A null or empty string keeps the previous mode; a parsed value is stored for attachFragment
    // and sent to an existing fragment.
    if (resizeMode != null && !resizeMode.isEmpty()) {
      this.resizeMode = BridgeUtils.parseResizeMode(resizeMode);
      if (playerFragment != null) {
        playerFragment.setResizeMode(this.resizeMode);
      }
    }
  }

  public void setSelectedTrack(ReadableMap trackMap) {
    // The map is matched against the cached allTracks; if no track matches or there is no player,
    // nothing is selected.
    TrackOption track = BridgeUtils.findTrack(trackMap, allTracks);
    if (player != null && track != null) {
      handler.post(() -> applySelectedTrack(track));
    }
  }
}
