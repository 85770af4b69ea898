/* Stand-in for the fused provider's LocationRequest (see LocationServices.java). */
package com.google.android.gms.location;

public class LocationRequest {
    final long intervalMillis;
    final int priority;
    final long durationMillis;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        priority = builder.priority;
        durationMillis = builder.durationMillis;
    }

    public static class Builder {
        private final long intervalMillis;
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        private long durationMillis = Long.MAX_VALUE;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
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
