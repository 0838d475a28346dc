// Stand-in for Google Play services' Nearby SubscribeOptions: the strategy of a subscription.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
	public final Strategy strategy;

	private SubscribeOptions(Strategy strategy) {
		this.strategy = strategy;
	}

	public static class Builder {
		private Strategy _strategy;

		public Builder setStrategy(Strategy strategy) {
			_strategy = strategy;
			return this;
		}

		public SubscribeOptions build() {
			return new SubscribeOptions(_strategy);
		}
	}
}
