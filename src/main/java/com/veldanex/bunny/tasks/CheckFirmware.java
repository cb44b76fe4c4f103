/*
 * Asks a connected local device for its current and pending firmware versions over the local TLV
 * channel. It skips the query when the already known version is below the minimum that supports
 * it. The request is sent with the device's setup key. The reply holds a
 * GET_FIRMWARE_VERSION_RESPONSE element whose value is itself a TLV list of version elements. On
 * success both versions are stored on the LocalDevice and the Device before the Callback is told,
 * and each error path reaches Callback.onFailure.
 */
package com.veldanex.bunny.tasks;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.TLV;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.Key;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;

public class CheckFirmware {
    /**
     * Release firmware older than the first threshold and development firmware older than the
     * second are not queried; mustParse runs once when the class loads.
     */
    static FirmwareVersion minimumFirmwareQueryVersion = FirmwareVersion.mustParse("10.0.7");
    static FirmwareVersion minimumDevFirmwareQueryVersion = FirmwareVersion.mustParse("11.0.17");

    public static void checkFirmwareVersion(final LocalDeviceTask task, final Device device, final LocalDevice localDevice, final Callback callback) {
        FirmwareVersion currentVersion = localDevice.getFirmwareVersion();
        // An unknown version is queried anyway. For a known one, development builds are compared
        // with the development threshold and release builds with the release threshold. A skipped
        // query still succeeds, with both versions null.
        if (currentVersion != null) {
            if (currentVersion.isDevelopmentVersion()) {
                if (currentVersion.isOlderThan(minimumDevFirmwareQueryVersion)) {
                    L.v("Skipping firmware version query; %s is too old", currentVersion);
                    callback.onSuccess(localDevice, null, null);
                    return;
                }
            } else {
                if (currentVersion.isOlderThan(minimumFirmwareQueryVersion)) {
                    L.v("Skipping firmware version query; %s is too old", currentVersion);
                    callback.onSuccess(localDevice, null, null);
                    return;
                }
            }
        }

        L.i("Querying current firmware version on %s", localDevice.toString());

        // The setup key is checked only after the version gate, so an old device without one still
        // succeeds.
        Key setupKey = device.getSetupKey();
        if (setupKey == null) {
            callback.onFailure(localDevice, new BunnyException(1001, "missing setup key"));
            return;
        }

        TLVList tlvCurrentFirmwareVersionRequest = new TLVList();
        // The request is a single element with a null value.
        tlvCurrentFirmwareVersionRequest.add(new TLVElement(TLV.COMMAND_SERVICE_TLV_GET_FIRMWARE_VERSION, null));

        localDevice.sendLocalMessage(Bubbles.Message.Destination.DestinationLocal, tlvCurrentFirmwareVersionRequest, setupKey, 5, new LocalDevice.ResponseListener() {
            @Override
            public void onSuccess(LocalDevice owner, TLVList tlv) {
                TLVList currentFirmwareTLVList = null;
                // Scans every element; if the response type appears more than once, the last one
                // that parses wins, and a parse error is only logged.
                for (TLVElement elem: tlv) {
                    if (elem.type == TLV.COMMAND_SERVICE_TLV_GET_FIRMWARE_VERSION_RESPONSE) {
                        try {
                            currentFirmwareTLVList = new TLVList(elem.value);
                        } catch (IOException e) {
                            L.e(e, "error parsing firmware TLV");
                        }
                    }
                }

                if (currentFirmwareTLVList == null) {
                    BunnyException error = new BunnyException(1001, "missing firmware version TLV");
                    L.e(error);
                    callback.onFailure(owner, error);
                    return;
                }

                FirmwareVersion currentFirmwareVersion = null;
                FirmwareVersion pendingFirmwareVersion = null;
                // Element types other than current and pending are ignored, and a version that
                // fails to parse stays null; a missing pending version is allowed, but a missing
                // current version fails.
                for (TLVElement elem: currentFirmwareTLVList) {
                    switch (elem.type) {
                        case TLV.COMMAND_SERVICE_TLV_CURRENT_FIRMWARE_VERSION:
                            try {
                                currentFirmwareVersion = new FirmwareVersion(elem.value);
                            } catch (Exception e) {
                                L.e(e, "error parsing current firmware version");
                            }
                            break;
                        case TLV.COMMAND_SERVICE_TLV_PENDING_FIRMWARE_VERSION:
                            try {
                                pendingFirmwareVersion = new FirmwareVersion(elem.value);
                            } catch (Exception e) {
                                L.e(e, "error parsing pending firmware version");
                            }
                            break;
                    }
                }

                if (currentFirmwareVersion == null) {
                    BunnyException error = new BunnyException(1001, "missing current firmware version TLV");
                    L.e(error);
                    callback.onFailure(owner, error);
                    return;
                }

                L.v("Fetched current firmware version for %s: %s", owner, currentFirmwareVersion);
                // The version is stored on both the local device and the Device.
                owner.setFirmwareVersion(currentFirmwareVersion);
                device.setFirmwareVersion(currentFirmwareVersion, pendingFirmwareVersion);

                // pendingFirmwareVersion is null here when the device reported none or it failed
                // to parse.
                callback.onSuccess(localDevice, currentFirmwareVersion, pendingFirmwareVersion);
                return;

            }

            @Override
            public void onSuccess(LocalDevice localDevice, Api.Response response) {
                callback.onFailure(localDevice, new BunnyException(1001, "unexpected API response"));
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                callback.onFailure(localDevice, new BunnyException(1001, "unexpected bubbles message"));
            }

            @Override
            public boolean onProgress(LocalDevice localDevice, int stage, long current, long max) {
                // Each progress report returns whether the task has been cancelled for this local
                // device.
                if (task.checkCancelled(localDevice)) {
                    return true;
                }
                return false;
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException e) {
                callback.onFailure(localDevice, e);
            }
        });
    }

    /**
     * Receives the results of checkFirmwareVersion; onSuccess gets null versions when the query
     * was skipped for old firmware.
     */
    public interface Callback {
        void onSuccess(LocalDevice localDevice, FirmwareVersion currentVersion, FirmwareVersion pendingVersion);
        void onFailure(LocalDevice localDevice, BunnyException e);
    }
}
