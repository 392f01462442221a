/*
 * Stand-in for the city picker library's configuration (the library is not served here): whether
 * Hong Kong, Macau and Taiwan are offered.
 */
package com.lljjcoder.citywheel;

public class CityConfig {
    private final boolean showGAT;

    private CityConfig(Builder builder) {
        showGAT = builder.showGAT;
    }

    public boolean isShowGAT() {
        return showGAT;
    }

    public static class Builder {
        private boolean showGAT;

        public Builder setShowGAT(boolean showGAT) {
            this.showGAT = showGAT;
            return this;
        }

        public CityConfig build() {
            return new CityConfig(this);
        }
    }
}
