// Stands in for Nordic's scanner compat ScanFilter: the service UUID filter the app builds,
// turned into android.bluetooth.le.ScanFilter when the scan starts.
package no.nordicsemi.android.support.v18.scanner;

import android.os.ParcelUuid;

public final class ScanFilter {

    private final android.bluetooth.le.ScanFilter mFilter;

    private ScanFilter(android.bluetooth.le.ScanFilter filter) {
        mFilter = filter;
    }

    android.bluetooth.le.ScanFilter toAndroid() {
        return mFilter;
    }

    public static final class Builder {

        private final android.bluetooth.le.ScanFilter.Builder mBuilder =
                new android.bluetooth.le.ScanFilter.Builder();

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            mBuilder.setServiceUuid(serviceUuid);
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(mBuilder.build());
        }
    }
}
