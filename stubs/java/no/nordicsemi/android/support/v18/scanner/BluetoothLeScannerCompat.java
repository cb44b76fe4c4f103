// Stands in for Nordic's scanner compat BluetoothLeScannerCompat: starts the scan on
// android.bluetooth.le.BluetoothLeScanner and hands its results on to the compat callback.
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps each compat callback in a platform ScanCallback, remembered per compat callback so
 * stopScan can stop it, and passes filters and settings straight to the platform scanner. In this
 * stub there is no software filtering or batching fallback, unlike Nordic's compat library, which
 * can emulate these when the hardware does not support them.
 */
public final class BluetoothLeScannerCompat {

    private static final BluetoothLeScannerCompat INSTANCE = new BluetoothLeScannerCompat();

    /** The platform callback each running scan was started with, to stop it by. */
    private final Map<ScanCallback, android.bluetooth.le.ScanCallback> mScans = new ConcurrentHashMap<>();

    private BluetoothLeScannerCompat() {
    }

    public static BluetoothLeScannerCompat getScanner() {
        return INSTANCE;
    }

    /**
     * Throws IllegalStateException when Bluetooth is off or missing, as the compat library does.
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("BT le scanner not available");
        }

        List<android.bluetooth.le.ScanFilter> androidFilters = new ArrayList<>();
        if (filters != null) {
            for (ScanFilter filter : filters) {
                androidFilters.add(filter.toAndroid());
            }
        }
        android.bluetooth.le.ScanSettings androidSettings = settings != null
                ? settings.toAndroid()
                : new android.bluetooth.le.ScanSettings.Builder().build();

        android.bluetooth.le.ScanCallback platform = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                callback.onScanResult(callbackType, new ScanResult(result));
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                List<ScanResult> compat = new ArrayList<>(results.size());
                for (android.bluetooth.le.ScanResult result : results) {
                    compat.add(new ScanResult(result));
                }
                callback.onBatchScanResults(compat);
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onScanFailed(errorCode);
            }
        };
        mScans.put(callback, platform);
        scanner.startScan(androidFilters, androidSettings, platform);
    }

    /** Stops the scan started with this callback; with Bluetooth off the system has ended it already. */
    public void stopScan(ScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        android.bluetooth.le.ScanCallback platform = mScans.remove(callback);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (platform != null && scanner != null) {
            scanner.stopScan(platform);
        }
    }
}
