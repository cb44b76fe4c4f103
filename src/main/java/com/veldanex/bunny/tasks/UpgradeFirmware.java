/*
 * Moves one device to a newer firmware version over a local tunnel. needsUpgrade decides whether
 * an upgrade is due and builds a task holding an ordered list of image URLs. When the task runs,
 * onConnect opens a tunnel and onOpenTunnel rechecks the device's versions. onCheckedVersions then
 * sends a prepare command, downloadNextImage fetches every image before sendNextImage streams them
 * to the device in list order, and installImages sends the install command, either at once or
 * scheduled for 3 AM the next day. mImageIndex is shared by the download and send phases, which
 * chain through callbacks, and the target version, interactive flag and image commands and URLs
 * round-trip through the database via toDBJSON and the Cursor constructor.
 */
package com.veldanex.bunny.tasks;

import android.database.Cursor;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.bubbles.TLVElement;
import com.veldanex.bunny.bubbles.TLVList;
import com.veldanex.bunny.device.Device;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.FirmwareVersion;
import com.veldanex.bunny.model.Hardware;
import com.veldanex.bunny.upgrade.UpgradeManager;
import com.veldanex.bunny.utility.Http;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Bubbles;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.michaelflisar.lumberjack.L;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Each instance targets one device and one firmware version, but equality, merging and
 * hasSameTargetAs compare only the device ID, so two upgrades of one device to different versions
 * count as the same task.
 */
public class UpgradeFirmware extends DeviceTask {

    /**
     * needsUpgrade builds images only with the compressed codes 5, 6 and 7. Prepare (4) and
     * install (3) go out as TLV tags, while a transfer code becomes the first byte of each image
     * payload in sendNextImage.
     */
    static final int UPGRADE_COMMAND_TRANSFER_BOOTLOADER = 0;
    static final int UPGRADE_COMMAND_TRANSFER_SOFT_DEVICE = 1;
    static final int UPGRADE_COMMAND_TRANSFER_APP = 2;
    static final int UPGRADE_COMMAND_INSTALL = 3;
    static final int UPGRADE_COMMAND_PREPARE = 4;
    static final int UPGRADE_COMMAND_TRANSFER_BOOTLOADER_COMPRESSED = 5;
    static final int UPGRADE_COMMAND_TRANSFER_SOFT_DEVICE_COMPRESSED = 6;
    static final int UPGRADE_COMMAND_TRANSFER_APP_COMPRESSED = 7;
    static final int UPGRADE_COMMAND_TRANSFER_IMAGE = 8;
    /**
     * The target version, fixed at construction; getValidity, initialRuntime and installImages all
     * compare it against the device's reported version.
     */
    private final FirmwareVersion mVersion;
    /**
     * List order is transfer order: bootloader and soft device when the major version rises,
     * always followed by the app image.
     */
    private ArrayList<Image> mImages = new ArrayList<Image>();
    /**
     * Points at the image being downloaded and then, after a reset to 0, at the image being sent;
     * updateImageProgress reads it to know which image the byte counts belong to.
     */
    private volatile int mImageIndex;
    /**
     * Total bytes of all images, computed only once every image has downloaded; it is the
     * denominator of the progress fraction.
     */
    private volatile int mImagesSize;

    /**
     * Marks int parameters meant to hold one of the UPGRADE_COMMAND codes; SOURCE retention means
     * the marker is dropped at compile time and nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UpgradeCommand {
    }

    /**
     * command and url are persisted, but image stays null until downloadImage fills it, and it is
     * never written to the database.
     */
    class Image {
        final String url;
        final int command;
        byte[] image;
        Image(@UpgradeCommand int command, String url) {
            this.url = url;
            this.command = command;
        }
    }

    /**
     * Chooses between interactive and low priority; it stays false for tasks built by needsUpgrade
     * until setInteractive is called.
     */
    private volatile boolean mInteractive;

    public void setInteractive(boolean interactive) {
        mInteractive = interactive;
    }

    /**
     * Gson target whose field names match the keys toDBJSON writes; images restored from JSON
     * carry command and url but no bytes, so they are downloaded again on the next run.
     */
    class Properties {
        String version;
        boolean interactive;
        Image[] images;
    }

    /**
     * Restores a task from a stored row and throws BunnyException 1001 when the properties column
     * is null; the base constructor reads the common task columns first.
     */
    UpgradeFirmware(TaskManager taskManager, Cursor cursor) throws BunnyException {
        super(taskManager, cursor);
        int columnIndex;
        columnIndex = cursor.getColumnIndex("properties");
        if (cursor.isNull(columnIndex)) {
            throw new BunnyException(1001, "unable to load upgrade firmware version from DB");
        } else {
            String properties = cursor.getString(columnIndex);
            // The stored JSON holds "version", "interactive" and "images", the keys toDBJSON
            // writes. A missing "interactive" leaves Gson's default of false, giving the low
            // priority.
            Properties p = new Gson().fromJson(properties, Properties.class);
            mVersion = new FirmwareVersion(p.version);
            mInteractive = p.interactive;
            // A row with no "images" key leaves the list empty, so downloadNextImage finds nothing
            // to fetch and the send phase goes straight to install.
            if (p.images != null)
                mImages.addAll(Arrays.asList(p.images));
        }
    }

    /**
     * Extends the base task JSON with the keys the Cursor constructor reads back through
     * Properties.
     */
    public WritableMap toDBJSON() {
        WritableMap out = super.toDBJSON();
        out.putString("version", mVersion.toString());
        out.putBoolean("interactive", mInteractive);
        // Only each image's command and URL are stored; the bytes are downloaded again.
        WritableArray images = new WritableNativeArray();
        for (Image image : mImages) {
            WritableMap imageJSON = new WritableNativeMap();
            imageJSON.putInt("command", image.command);
            imageJSON.putString("url", image.url);
            images.pushMap(imageJSON);
        }
        out.putArray("images", images);
        return out;
    }

    /**
     * Used only by needsUpgrade, which adds the images after construction; the task type passed
     * here matches getType.
     */
    private UpgradeFirmware(TaskManager taskManager, Device device, FirmwareVersion version) {
        // The task type passed here matches getType.
        super(taskManager, TASK_TYPE_UPGRADE_FIRMWARE, device);
        mVersion = version;
    }

    /**
     * Returns null when there is no production version, no local device, the device is newly
     * provisioned, its app version is unknown, or a pending app version is already recorded.
     * Example: a device on 2.3 whose hardware reports pending 3.0 gets target 3.0, and because
     * major 3 > 2 it receives three images: bootloader, soft device, then app. A move from 2.3 to
     * 2.4 gets only the app image.
     */
    public static UpgradeFirmware needsUpgrade(TaskManager taskManager, Device device) {
        L.v("Checking upgrade on %s...", device.getID());
        UpgradeManager manager = UpgradeManager.getInstance();
        FirmwareVersion productionVersion = manager.getProduction();
        manager.getDevelopment();
        if (productionVersion == null) {
            return null;
        }
        if (device.getLocalDevice() == null) {
            L.v("Attempt upgrade on %s; no local device", device.getID());
            return null;
        }
        if (device.isNewlyProvisioned()) {
            L.v("Attempt upgrade on %s; newly provisioned, so skipping", device.getID());
            return null;
        }
        FirmwareVersion firmwareVersion = device.getAppVersion();
        if (firmwareVersion == null) {
            L.v("Attempt upgrade on %s; no firmware version", device.getID());
            return null;
        }
        if (device.getPendingAppVersion() != null) {
            L.v("Attempt upgrade on %s; pending firmware version %s", device.getID(), device
                    .getPendingAppVersion());
            return null;
        }
        L.v("Attempt upgrade on %s; firmware version %s", device.getID(), firmwareVersion);
        // Prefer the hardware's pending app version if it is newer; otherwise ask the upgrade manager
        Hardware hardware = device.getHardware();
        FirmwareVersion newerVersion;
        // A pending app version that is not newer than the running one is ignored, and
        // shouldUpgrade decides instead; a null return from either means no task.
        FirmwareVersion pendingVersion = hardware != null ? hardware.getPendingApp() : null;
        if (pendingVersion != null && firmwareVersion.isOlderThan(pendingVersion)) {
            newerVersion = pendingVersion;
        } else {
            newerVersion = manager.shouldUpgrade(firmwareVersion);
        }
        if (newerVersion != null) {
            L.i("Upgrading firmware on %s to %s from %s", device, newerVersion, firmwareVersion);
            UpgradeFirmware task = new UpgradeFirmware(taskManager, device, newerVersion);
            // Development targets take every URL from the development set and production targets
            // from the production set, so a task never mixes the two.
            if (newerVersion.isDevelopmentVersion()) {
                if (newerVersion.getMajor() > firmwareVersion.getMajor()) {
                    L.v("Dev firmware major version %d larger that existing %d; updating boot loader and soft device... ", newerVersion.getMajor(), firmwareVersion.getMajor());
                    task.addImage(task.newImage(UPGRADE_COMMAND_TRANSFER_BOOTLOADER_COMPRESSED, manager.getDevelopmentBootLoaderURL()));
                    task.addImage(task.newImage(UPGRADE_COMMAND_TRANSFER_SOFT_DEVICE_COMPRESSED, manager.getDevelopmentSoftDeviceURL()));
                }
                task.addImage(task.newImage(UPGRADE_COMMAND_TRANSFER_APP_COMPRESSED, manager.getDevelopmentAppURL()));
            } else {
                if (newerVersion.getMajor() > firmwareVersion.getMajor()) {
                    L.v("Firmware major version %d larger that existing %d; updating boot loader and soft device... ", newerVersion.getMajor(), firmwareVersion.getMajor());
                    task.addImage(task.newImage(UPGRADE_COMMAND_TRANSFER_BOOTLOADER_COMPRESSED, manager.getProductionBootLoaderURL()));
                    task.addImage(task.newImage(UPGRADE_COMMAND_TRANSFER_SOFT_DEVICE_COMPRESSED, manager.getProductionSoftDeviceURL()));
                }
                task.addImage(task.newImage(UPGRADE_COMMAND_TRANSFER_APP_COMPRESSED, manager.getProductionAppURL()));
            }
            return task;
        }
        return null;
    }

    private void addImage(Image image) {
        mImages.add(image);
    }

    /**
     * mInteractive is restored from the database, so a requeued interactive upgrade keeps its
     * higher priority.
     */
    @Override
    public int getPriority() {
        return mInteractive ? TASK_PRIORITY_INTERACTIVE : TASK_PRIORITY_LOW;
    }

    /**
     * Compares by identity, so only the exact LocalDevice object the device currently communicates
     * through is accepted.
     */
    @Override
    public boolean isValidLocalDevice(LocalDevice localDevice) {
        Device device = getDevice();
        if (device == null) {
            L.w("Task %s isValidLocalDevice failed due to missing device", toString());
            return false;
        }
        return localDevice == device.getCommDevice();
    }

    /**
     * Returns true when newTask upgrades the same device and this task has not yet succeeded. The
     * versions are not compared and nothing is copied from newTask.
     */
    @Override
    public boolean mergeTask(Task newTask) {
        if (newTask.getType() == getType() && getStatus() != TASK_STATUS_SUCCEEDED) {
            UpgradeFirmware other = (UpgradeFirmware) newTask;
            L.v("Checking to merge %d to %d; %s %s", mID, newTask.mID, mDeviceID.toString(), other.mDeviceID.toString());
            if (other.mDeviceID.equalsID(mDeviceID)) {
                L.d("Merged task %d into %d", mID, newTask.mID);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasSameTargetAs(Task other) {
        // The cast is safe only because the type check runs first and && short-circuits.
        return other.getType() == getType() && ((UpgradeFirmware) other).mDeviceID.equalsID(mDeviceID);
    }

    @Override
    public long getRerunPause() {
        // initialRuntime divides elapsed milliseconds by 1000 before comparing against this value,
        // so it means 60 seconds.
        return 60;
    }

    @Override
    public long getRetryPause() {
        return 60;
    }

    // Seconds to wait before attempting another upgrade after a successful install
    public long getReupgradePause() {
        // 60 * 60 * 24 = 86,400 seconds, one day.
        return 60 * 60 * 24;
    }

    @Override
    public long getTimeout() {
        return 60 * 10;
    }

    @Override
    public int getType() {
        return TASK_TYPE_UPGRADE_FIRMWARE;
    }

    // We define singletons around the device, not the actual object
    @Override
    public boolean isSingleton() {
        return true;
    }

    // No setup is needed beyond the basic device setup done by DeviceTask
    @Override
    protected void tryConnectSetupDevice(Device device) {
    }

    /**
     * Example: with a target of 2.4 and a local device reporting 2.4, isNewerThan is false, so the
     * task is unnecessary. A missing local device or unknown version leaves the task valid so it
     * can connect and check.
     */
    @Override
    public int getValidity() {
        int validity = super.getValidity();
        if (validity != TASK_VALIDITY_VALID) return validity;
        Device device = getDevice();
        if (device == null) return TASK_VALIDITY_INVALID;
        LocalDevice local = device.getLocalDevice();
        if (local != null) {
            FirmwareVersion version = local.getFirmwareVersion();
            // If it's not already newer, it's not valid
            if (version != null && !mVersion.isNewerThan(version)) return TASK_VALIDITY_UNNECESSARY;
        }
        return TASK_VALIDITY_VALID;
    }

    @Override
    public boolean equals(Object object) {
        // Any UpgradeFirmware for the same device ID is equal, whatever the target version.
        return super.equals(object) || (object instanceof UpgradeFirmware
                && equalsUpgradeFirmware((UpgradeFirmware) object));
    }

    private boolean equalsUpgradeFirmware(UpgradeFirmware object) {
        return object.mDeviceID.equalsID(mDeviceID);
    }

    /**
     * Consults the previous task, if any; only a succeeded upgrade task can suppress this run, and
     * every other case defers to the base scheduling.
     */
    @Override
    public TaskRuntime initialRuntime(Task task, boolean inMemory) {
        // Don't run if an upgrade task already ran successfully very recently
        if (task != null && task.getStatus() == TASK_STATUS_SUCCEEDED) {
            Date now = new Date();
            if (task.getType() == getType()) {
                // When the versions match, a missing device, local device or firmware version
                // makes the task never run, and a device already at the target major.minor within
                // the pause is skipped.
                if (((UpgradeFirmware) task).mVersion.isEqualToVersion(mVersion)) {
                    Device device = getDevice();
                    if (device == null) {
                        L.v("Upgrade firmware missing device for %s", this);
                        return TaskRuntime.never;
                    }
                    LocalDevice local = device.getLocalDevice();
                    if (local == null) {
                        L.v("Upgrade firmware missing local device for %s", this);
                        return TaskRuntime.never;
                    }
                    FirmwareVersion version = local.getFirmwareVersion();
                    if (version == null) {
                        L.v("Upgrade firmware missing local device firmware version for %s", this);
                        return TaskRuntime.never;
                    }
                    if (version.getMajor() == mVersion.getMajor() && version.getMinor() == mVersion.getMinor()
                                    && (now.getTime() - task.getFinishDate().getTime()) / 1000 < getRerunPause()) {
                        L.i("Task %s ran successfully at %s; skip running %s for %s seconds", task, task
                                        .getFinishDate(), this, getRerunPause());
                        return TaskRuntime.never;
                    }
                }
                // Integer division truncates: a task that finished 59,999 ms ago gives 59 < 60 and
                // is skipped, while one at 60,000 ms gives 60 and may run.
                if ((now.getTime() - task.getFinishDate().getTime()) / 1000 < getRerunPause()) {
                    L.i("Task %s ran successfully at %s; skip running %s for %s seconds", task, task
                                    .getFinishDate(), this, getRerunPause());
                    return TaskRuntime.never;
                }
            }
        }
        return super.initialRuntime(task, inMemory);
    }

    /**
     * Resets mImageIndex so every run scans the images from the start. Images already downloaded
     * into this object keep their bytes and are skipped.
     */
    @Override
    protected boolean onConnect(final LocalDevice device) {
        if (!super.onConnect(device)) return false;
        mImageIndex = 0;
        // Progress reported to the UI rises from 15 (tunnel), through 30–90 (image transfer), to
        // 80 (install command).
        updateProgress(15, "opening tunnel");
        device.openTunnel(mTaskManager.mAccountManager, new LocalDevice.Tunnel.Callback() {
            @Override
            public void onSuccess(LocalDevice localDevice) {
                // Guard for cancellation
                if (checkCancelled(localDevice)) return;
                onOpenTunnel(localDevice);
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException exception) {
                failTask(exception);
            }
        });
        return true;
    }

    /**
     * Rechecks versions on the device itself, because the version known when the task was created
     * may be stale by the time the tunnel opens.
     */
    private void onOpenTunnel(final LocalDevice device) {
        Device cloudDevice = getDevice();
        if (cloudDevice == null) {
            failTask(new BunnyException(1001, "device no longer available"));
        } else {
            CheckFirmware.checkFirmwareVersion(this, cloudDevice, device, new CheckFirmware.Callback() {
                @Override
                public void onSuccess(LocalDevice localDevice, FirmwareVersion firmwareVersion,
                                      FirmwareVersion pendingFirmwareVersion) {
                    // Guard for cancellation
                    if (checkCancelled(localDevice)) return;
                    // No version but no error: proceed with the upgrade
                    if (firmwareVersion == null) {
                        L.d("No version returned, but no error; proceeding with upgrade...");
                        onCheckedVersions(localDevice);
                        return;
                    }
                    // A null upgradeVersion finishes the task as a success. A pending version
                    // equal to it also succeeds, and a different pending version fails so the task
                    // is retried later.
                    FirmwareVersion upgradeVersion = UpgradeManager
                                    .getInstance()
                                    .shouldUpgrade(firmwareVersion, mVersion);
                    if (upgradeVersion == null) {
                        L.i("Upgrade no longer needed on %s", this);
                        finishTask(null);
                    } else if (pendingFirmwareVersion != null) {
                        if (pendingFirmwareVersion.isEqualToVersion(upgradeVersion)) {
                            L.i("Upgrade to %s already scheduled on %s; marking as complete", pendingFirmwareVersion, this);
                            finishTask(null);
                        } else {
                            L.i("Upgrade to %s already scheduled on %s; marking as failed until upgrade succeeds", pendingFirmwareVersion, this);
                            failTask(null);
                        }
                    } else {
                        onCheckedVersions(localDevice);
                    }
                }

                @Override
                public void onFailure(LocalDevice localDevice, BunnyException exception) {
                    failTask(exception);
                }
            });
        }
    }

    /**
     * Sends a prepare command whose TLV value is null. Only a Bubbles.Message reply is expected,
     * and TLV or API replies are reported as unexpected.
     */
    private void onCheckedVersions(LocalDevice device) {
        TLVList tlvOut = new TLVList();
        tlvOut.add(new TLVElement(UPGRADE_COMMAND_PREPARE, null));
        Bubbles.Message.Builder b = Bubbles.Message.newBuilder();
        b.setDestination(Bubbles.Message.Destination.DestinationLocal);
        b.setFormat(Bubbles.Message.Format.FormatSoftwareUpdateTLV);
        b.setEncryption(Bubbles.Message.Encryption.EncryptionNone);
        try {
            b.setPayload(ByteString.copyFrom(tlvOut.encode()));
        } catch (IOException e) {
            L.e(e, "error encoding prepare command");
            failTask(new BunnyException(e, 1001, "error encoding prepare command"));
            return;
        }
        device.sendMessage(b.build(), 15, new LocalDevice.ResponseListener() {
            @Override
            public void onSuccess(LocalDevice localDevice, TLVList tlvList) {
                unexpectedLocalMessage();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Api.Response response) {
                unexpectedAPIResponse();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                // Guard for cancellation
                if (checkCancelled(localDevice)) return;
                try {
                    // Downloading starts only after the device accepts the prepare command; a bad
                    // response code fails the task before any network fetch.
                    checkResponse(message);
                    downloadNextImage(localDevice);
                } catch (BunnyException e) {
                    failTask(e);
                }
            }

            @Override
            public boolean onProgress(LocalDevice localDevice, int stage, long completedBytes, long totalBytes) {
                // Guard for cancellation
                return checkCancelled(localDevice);
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException exception) {
                failTask(exception);
            }
        });
    }

    /**
     * The reply payload is parsed as a TLV list, whose response code the base class checks; a
     * parse failure becomes BunnyException 1001.
     */
    private void checkResponse(Bubbles.Message message) throws BunnyException {
        try {
            checkResponseCode(new TLVList(message.getPayload().toByteArray()));
        } catch (IOException e) {
            throw new BunnyException(e, 1001, "invalid response TLV");
        }
    }

    /**
     * Each call fetches at most one image, and downloadImage's success callback calls back in, so
     * the loop resumes at mImageIndex. Example: with three images where the first already has
     * bytes, index 1 is fetched next.
     */
    private void downloadNextImage(final LocalDevice localDevice) {
        // Download all images one at a time; once we have everything, start sending them
        for (int i = mImageIndex; i < mImages.size(); i++) {
            final Image image = mImages.get(i);
            L.v("Checking image %d %s", i, image.url);
            if (image.image == null || image.image.length == 0) {
                L.v("Image %s need downloading...", i);
                mImageIndex = i;
                downloadImage(image, localDevice);
                return;
            }
        }
        L.d("Downloaded all images, sending");
        // Every image is non-empty here, since downloadImage fails the task on an empty response
        // rather than storing it.
        int size = 0;
        for (int i = 0; i < mImages.size(); i++) {
            size += mImages.get(i).image.length;
        }
        mImagesSize = size;
        mImageIndex = 0;
        sendNextImage(localDevice);
    }

    /**
     * Fetches the URL with ".signed" appended, so the stored URL names the unsigned file. A null
     * or empty body fails the task rather than looping forever on the same image.
     */
    private void downloadImage(final Image image, final LocalDevice localDevice) {
        final String url = image.url + ".signed";
        L.i("Downloading image %s", url);
        Http.downloadBinary(url, new Http.BinaryListener() {
            @Override
            public void onSuccess(byte[] response) {
                L.d("Success! Downloaded %s", url);
                if (response == null || response.length == 0) {
                    L.e("Empty image!");
                    failTask(new BunnyException(1001, "Empty image"));
                    return;
                }
                image.image = response;
                downloadNextImage(localDevice);
            }

            @Override
            public void onFailure(BunnyException exception) {
                L.e(exception, "Failed downloading image: %s", url);
                failTask(exception);
            }
        }, new Http.ProgressListener() {
            @Override
            public void update(long bytesRead, long length, boolean done) {
                updateImageProgress(bytesRead, length, done, true);
            }
        });
    }

    /**
     * Sends one image per message and recurses from the acknowledgement, so images arrive strictly
     * in list order; past the last index it moves on to install.
     */
    private void sendNextImage(final LocalDevice localDevice) {
        if (mImageIndex >= mImages.size()) {
            L.i("Sent all images; installing...");
            installImages(localDevice);
            return;
        }
        final Image image = mImages.get(mImageIndex);
        // The frame is one command byte, a 4-byte big-endian length, then the image bytes.
        // Example: a 100,000-byte app image with command 7 becomes 100,005 bytes: 07, 00 01 86 A0,
        // then the data.
        ByteBuffer buffer = ByteBuffer.allocate(image.image.length + 5);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) image.command);
        buffer.putInt(image.image.length);
        buffer.put(image.image);
        // After the puts, the position sits at the end; flip moves it back to 0 so that copyFrom
        // copies the whole frame instead of zero remaining bytes.
        buffer.flip();
        Bubbles.Message.Builder b = Bubbles.Message.newBuilder();
        b.setDestination(Bubbles.Message.Destination.DestinationLocal);
        b.setFormat(Bubbles.Message.Format.FormatSoftwareUpdateTLV);
        b.setEncryption(Bubbles.Message.Encryption.EncryptionNone);
        b.setPayload(ByteString.copyFrom(buffer));
        localDevice.sendMessage(b.build(), 5, new LocalDevice.ResponseListener() {
            @Override
            public void onSuccess(LocalDevice localDevice, TLVList tlvList) {
                unexpectedLocalMessage();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Api.Response response) {
                unexpectedAPIResponse();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                // Guard for cancellation
                if (checkCancelled(localDevice)) return;
                try {
                    checkResponse(message);
                } catch (BunnyException e) {
                    failTask(e);
                    return;
                }
                // The index advances only after the device acknowledges the current image.
                mImageIndex++;
                sendNextImage(localDevice);
            }

            @Override
            public boolean onProgress(LocalDevice localDevice, int stage, long completedBytes, long totalBytes) {
                // Guard for cancellation
                if (checkCancelled(localDevice)) return true;
                // Only stage 0 counts feed the send progress; other stages report nothing.
                if (stage == 0) {
                    updateImageProgress(completedBytes, totalBytes, false, false);
                }
                return false;
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException exception) {
                failTask(exception);
            }
        });
    }

    /**
     * Needs the device's current version to choose between an immediate and a scheduled install,
     * and fails the task without it.
     */
    private void installImages(final LocalDevice localDevice) {
        final FirmwareVersion currentVersion = localDevice.getFirmwareVersion();
        if (currentVersion == null) {
            failTask(new BunnyException(1001, "missing current firmware version"));
            return;
        }
        TLVList tlv = new TLVList();
        // If the major/minor versions are the same, schedule the install for
        // 3:00 AM tomorrow instead of installing immediately.
        final boolean delayedUpgrade = mVersion.getMajor() == currentVersion.getMajor()
                        && mVersion.getMinor() == currentVersion.getMinor();
        if (delayedUpgrade) {
            Calendar c = new GregorianCalendar();
            // Sets today's 03:00:00.000 local time and then adds a day. Example: at 01:00 on the
            // 5th, the install lands at 03:00 on the 6th, not two hours later on the 5th.
            c.set(Calendar.HOUR_OF_DAY, 3);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // TODO: Add randomness to the 3:00 AM local time
            // TODO: spread upgrades out based on time zone, e.g., minutes after midnight
            //       is a function of time zone
            c.add(Calendar.DAY_OF_MONTH, 1);
            // Epoch seconds for that time are encoded with UInt32LE and nested as a TLV: an outer
            // install element whose value is the encoded inner install element carrying the time
            // bytes.
            byte[] day = com.veldanex.bunny.utility.ByteOrder.UInt32LE(c.getTimeInMillis() / 1000);
            TLVList t = new TLVList();
            t.add(new TLVElement(UPGRADE_COMMAND_INSTALL, day));
            try {
                tlv.add(new TLVElement(UPGRADE_COMMAND_INSTALL, t.encode()));
            } catch (IOException e) {
                failTask(new BunnyException(e, 1001, "failed encoding install time command"));
                return;
            }
        } else {
            // An empty install value, unlike the nested time TLV, carries no time.
            tlv.add(new TLVElement(UPGRADE_COMMAND_INSTALL, new byte[0]));
        }
        Bubbles.Message.Builder b = Bubbles.Message.newBuilder();
        b.setDestination(Bubbles.Message.Destination.DestinationLocal);
        b.setFormat(Bubbles.Message.Format.FormatSoftwareUpdateTLV);
        b.setEncryption(Bubbles.Message.Encryption.EncryptionNone);
        try {
            b.setPayload(ByteString.copyFrom(tlv.encode()));
        } catch (IOException e) {
            failTask(new BunnyException(e, 1001, "failed encoding install command"));
            return;
        }
        updateProgress(80, "installing new firmware");
        localDevice.sendMessage(b.build(), 10, new LocalDevice.ResponseListener() {
            @Override
            public void onSuccess(LocalDevice localDevice, TLVList tlvList) {
                unexpectedLocalMessage();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Api.Response response) {
                unexpectedAPIResponse();
            }

            @Override
            public void onSuccess(LocalDevice localDevice, Bubbles.Message message) {
                // Guard for cancellation
                if (checkCancelled(localDevice)) return;
                try {
                    checkResponse(message);
                } catch (BunnyException e) {
                    failTask(e);
                    return;
                }
                // Recording the pending version makes needsUpgrade skip this device until the
                // version changes. An immediate install also marks the device as upgrading because
                // it is expected to reset.
                Device device = getDevice();
                if (device != null) {
                    // We're imminently rebooting if this is not a delayed upgrade
                    if (!delayedUpgrade) {
                        L.d("Noting that we expect a software reset for the upgrade, and thus we're not available immediately");
                        // TODO: Purge the local device, so we don't try to use it for
                        // local operations until its back online
                        device.setReachability(Device.REACHABILITY_UPGRADING);
                    }
                    device.setPendingFirmwareVersion(mVersion);
                }
                finishTask(null);
            }

            @Override
            public boolean onProgress(LocalDevice localDevice, int stage, long completedBytes, long totalBytes) {
                // Guard for cancellation
                return checkCancelled(localDevice);
            }

            @Override
            public void onFailure(LocalDevice localDevice, BunnyException exception) {
                failTask(exception);
            }
        });
    }

    /**
     * Adds the full lengths of the images before mImageIndex to bytesRead of the current image and
     * maps the fraction onto 30–90. Example: images of 40,000 and 60,000 bytes, sending the second
     * with 30,000 done, gives 70,000 / 100,000 = 0.7, so overall 30 + 42 = 72 and "Sending image 2
     * (70%) of 2".
     */
    private void updateImageProgress(long bytesRead, long contentSize, boolean done, boolean download) {
        int totalProgress = 0;
        for (int i = 0; i <= mImageIndex; i++) {
            if (i == mImageIndex) {
                totalProgress += bytesRead;
            } else {
                totalProgress += mImages.get(i).image.length;
            }
        }
        L.v("updateImageProgress totalProgress: %d of %d", totalProgress, mImagesSize);
        double progress = 1;
        // Any total at or above mImagesSize yields progress 1, capping the overall value at 90.
        if (totalProgress < mImagesSize) {
            progress = (double) totalProgress / (double) mImagesSize;
        }
        int overallProgress = 30 + (int) (60 * progress);
        double percent = progress * 100;
        // At most two fraction digits, so 70.0 formats as "70" and 12.3456 as "12.35".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        String message;
        if (download) {
            if (mImages.size() > 1) {
                message = String.format("Downloading image %d (%s%%) of %d", mImageIndex + 1, df.format(percent), mImages.size());
            } else {
                message = String.format("Downloading image (%s%%)", df.format(percent));
            }
        } else {
            if (mImages.size() > 1) {
                message = String.format("Sending image %d (%s%%) of %d", mImageIndex + 1, df.format(percent), mImages.size());
            } else {
                message = String.format("Sending image (%s%%)", df.format(percent));
            }
        }
        updateProgress(overallProgress, message);
    }

    @Override
    public String toString() {
        // Falls back to a message naming the missing device, local device or version. Only the
        // last form includes the target version.
        Device device = getDevice();
        if (device == null) {
            return String.format("Task %d: UpgradeFirmware on nonexistent device %s", mID, mDeviceID);
        }
        LocalDevice localDevice = device.getLocalDevice();
        if (localDevice == null) {
            return String.format("Task %d: UpgradeFirmware on nonexistent local device %s", mID, mDeviceID);
        }
        FirmwareVersion version = localDevice.getFirmwareVersion();
        if (version == null) {
            return String.format("Task %d: UpgradeFirmware on unknown firmware version %s", mID, mDeviceID);
        }
        return String.format("Task %d: UpgradeFirmware on device %s to version %s", mID, mDeviceID, mVersion);
    }

    /**
     * Instance factory, because the inner Image class needs an enclosing UpgradeFirmware; the
     * static needsUpgrade calls it through the task it just built.
     */
    Image newImage(@UpgradeCommand int command, String url) {
        return new Image(command, url);
    }

}
