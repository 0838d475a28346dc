// Stand-in for Google Play services' Nearby MessagesOptions: the permissions the Messages Api is added with.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.Api;

public class MessagesOptions implements Api.ApiOptions {
	public final int permissions;

	private MessagesOptions(int permissions) {
		this.permissions = permissions;
	}

	public static class Builder {
		private int _permissions;

		public Builder setPermissions(int permissions) {
			_permissions = permissions;
			return this;
		}

		public MessagesOptions build() {
			return new MessagesOptions(_permissions);
		}
	}
}
