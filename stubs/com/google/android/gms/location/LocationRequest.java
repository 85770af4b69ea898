/* Stand-in for the fused provider's LocationRequest (see LocationServices.java). */
package com.google.android.gms.location;

public class LocationRequest {
    final long intervalMillis;
    final long durationMillis;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        durationMillis = builder.durationMillis;
    }

    public static class Builder {
        private final long intervalMillis;
        private long durationMillis = Long.MAX_VALUE;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        /** The device's GPS provider is the only one handed on, so every priority is served alike. */
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
