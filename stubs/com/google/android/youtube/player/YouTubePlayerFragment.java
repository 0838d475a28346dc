// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: an empty black view with a YouTubePlayerStandIn.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
	private YouTubePlayerStandIn _player;

	public static YouTubePlayerFragment newInstance() {
		return new YouTubePlayerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.BLACK);
		return view;
	}

	/** Answers at once with a new player (or the one not yet released). */
	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		if (_player == null || _player.isReleased()) {
			_player = new YouTubePlayerStandIn();
		}
		listener.onInitializationSuccess(this, _player, false);
	}

	@Override
	public void onDestroy() {
		if (_player != null) _player.release();
		super.onDestroy();
	}
}
