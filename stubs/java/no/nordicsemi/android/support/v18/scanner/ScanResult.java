// Stands in for Nordic's scanner compat ScanResult: the device and advertisement of one scan
// result, taken from android.bluetooth.le.ScanResult.
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothDevice;

public final class ScanResult {

    private final BluetoothDevice mDevice;
    private final ScanRecord mScanRecord;

    ScanResult(android.bluetooth.le.ScanResult result) {
        mDevice = result.getDevice();
        mScanRecord = result.getScanRecord() == null ? null : new ScanRecord(result.getScanRecord());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The advertisement, or null when the result came without one.
     */
    public ScanRecord getScanRecord() {
        return mScanRecord;
    }
}
