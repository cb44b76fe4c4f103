// Stands in for Nordic's scanner compat ScanCallback: what the app overrides to hear scan results.
package no.nordicsemi.android.support.v18.scanner;

import java.util.List;

public abstract class ScanCallback {

    /**
     * callbackType is one of ScanSettings.CALLBACK_TYPE_*.
     */
    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onBatchScanResults(List<ScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
