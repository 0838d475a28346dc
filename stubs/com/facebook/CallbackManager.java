// Stand-in for the Facebook Android SDK's CallbackManager: the stand-in login answers directly, so no activity result is its.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
