// Stand-in for the YouTube Android Player API's player: keeps the loaded video and fullscreen state; plays nothing.
package com.google.android.youtube.player;

public class YouTubePlayerStandIn implements YouTubePlayer {
	private String _videoId;
	private boolean _fullscreen;
	private boolean _showFullscreenButton = true;
	private boolean _released;
	private OnFullscreenListener _fullscreenListener;
	private PlaybackEventListener _playbackEventListener;
	private PlayerStateChangeListener _stateChangeListener;

	@Override
	public void loadVideo(String videoId) {
		// The library's loadVideo loads and starts playing the video and reports to the state
		// listener later; this only keeps the id and calls onLoading and onLoaded at once.
		_videoId = videoId;
		if (_stateChangeListener != null) {
			_stateChangeListener.onLoading();
			_stateChangeListener.onLoaded(videoId);
		}
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		if (_fullscreen == fullscreen) return;
		_fullscreen = fullscreen;
		if (_fullscreenListener != null) {
			_fullscreenListener.onFullscreen(fullscreen);
		}
	}

	@Override
	public void setShowFullscreenButton(boolean show) {
		_showFullscreenButton = show;
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		_fullscreenListener = listener;
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		_playbackEventListener = listener;
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		_stateChangeListener = listener;
	}

	@Override
	public void release() {
		_released = true;
		_fullscreenListener = null;
		_playbackEventListener = null;
		_stateChangeListener = null;
	}

	public String getVideoId() {
		return _videoId;
	}

	public boolean isFullscreen() {
		return _fullscreen;
	}

	public boolean isShowFullscreenButton() {
		return _showFullscreenButton;
	}

	public boolean isReleased() {
		return _released;
	}

	public PlaybackEventListener getPlaybackEventListener() {
		return _playbackEventListener;
	}
}
