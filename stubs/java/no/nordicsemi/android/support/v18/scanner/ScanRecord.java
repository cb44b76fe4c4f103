// Stands in for Nordic's scanner compat ScanRecord: the advertisement fields the app reads,
// taken from android.bluetooth.le.ScanRecord.
package no.nordicsemi.android.support.v18.scanner;

import android.os.ParcelUuid;

public final class ScanRecord {

    private final android.bluetooth.le.ScanRecord mRecord;

    ScanRecord(android.bluetooth.le.ScanRecord record) {
        mRecord = record;
    }

    /**
     * The service data for that UUID, or null when there is none.
     */
    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return mRecord.getServiceData(serviceDataUuid);
    }

    /**
     * The manufacturer data for that company id, or null when there is none.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return mRecord.getManufacturerSpecificData(manufacturerId);
    }
}
