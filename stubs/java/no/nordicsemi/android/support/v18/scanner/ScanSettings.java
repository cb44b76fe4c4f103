// Stands in for Nordic's scanner compat ScanSettings: the settings the app sets, turned into
// android.bluetooth.le.ScanSettings when the scan starts. The hardware batching and filtering
// choices only matter to the compat library's own fallbacks, so they are kept and not used.
package no.nordicsemi.android.support.v18.scanner;

public final class ScanSettings {

    public static final int SCAN_MODE_LOW_LATENCY = 2;
    public static final int MATCH_MODE_AGGRESSIVE = 1;
    public static final int MATCH_NUM_MAX_ADVERTISEMENT = 3;
    public static final int CALLBACK_TYPE_ALL_MATCHES = 1;
    public static final int CALLBACK_TYPE_FIRST_MATCH = 2;
    public static final int CALLBACK_TYPE_MATCH_LOST = 4;

    private final android.bluetooth.le.ScanSettings mSettings;

    private ScanSettings(android.bluetooth.le.ScanSettings settings) {
        mSettings = settings;
    }

    android.bluetooth.le.ScanSettings toAndroid() {
        return mSettings;
    }

    public static final class Builder {

        private final android.bluetooth.le.ScanSettings.Builder mBuilder =
                new android.bluetooth.le.ScanSettings.Builder();

        public Builder setScanMode(int scanMode) {
            mBuilder.setScanMode(scanMode);
            return this;
        }

        public Builder setMatchMode(int matchMode) {
            mBuilder.setMatchMode(matchMode);
            return this;
        }

        public Builder setReportDelay(long reportDelayMillis) {
            mBuilder.setReportDelay(reportDelayMillis);
            return this;
        }

        public Builder setNumOfMatches(int numOfMatches) {
            mBuilder.setNumOfMatches(numOfMatches);
            return this;
        }

        public Builder setUseHardwareBatchingIfSupported(boolean use) {
            return this;
        }

        public Builder setUseHardwareFilteringIfSupported(boolean use) {
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(mBuilder.build());
        }
    }
}
