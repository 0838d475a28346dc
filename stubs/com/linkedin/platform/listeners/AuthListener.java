// Stand-in for the LinkedIn Mobile SDK's AuthListener: the outcome of opening a session.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
	void onAuthSuccess();

	void onAuthError(LIAuthError error);
}
