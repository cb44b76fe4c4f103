/*
 * Turns location edits from a React Native map, or an Android position fix, into protocol requests
 * and sends them through the API singleton under the current account. The outcome is reported
 * through one Callback. Each request method first checks its input and throws BunnyException
 * synchronously before anything is sent. It then unwraps the response in a fixed order: top-level
 * error, location section, the operation's own section, then that section's error. initialize()
 * must run before any request, because every request method reads the account manager it stores.
 */
package com.veldanex.bunny.config;

import androidx.annotation.NonNull;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Location;
import com.veldanex.protocol.Model;
import com.facebook.react.bridge.ReadableMap;

import java.util.TimeZone;

public class LocationManager {
    /**
     * Every branch of the API callbacks below ends in exactly one call to this interface. Create
     * and update pass the location model that ConfigManager holds, while position updates and
     * deletes pass null to onSuccess.
     */
    public interface Callback {
        void onSuccess(final com.veldanex.bunny.model.Location location);
        void onFailure(@NonNull final BunnyException error);

    }

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile LocationManager mManager;
    /**
     * Both managers stay null until initialize() runs. Every request method calls
     * mAccountManager.getAccount(), and the success paths of create and update call
     * mConfigManager.locationById().
     */
    private AccountManager mAccountManager;
    private ConfigManager mConfigManager;

    private LocationManager() {}

    /**
     * The unsynchronized null test keeps later calls lock-free. The second test inside the lock
     * stops two racing first callers from each creating an instance.
     */
    public static LocationManager getInstance() {
        if (mManager == null) {
            synchronized (LocationManager.class) {
                if (mManager == null)
                    mManager = new LocationManager();
            }
        }
        return mManager;
    }

    /**
     * Calling it again replaces both references, so requests made afterwards use the new account
     * and configuration managers.
     */
    public void initialize(AccountManager accountManager, ConfigManager configManager) {
        this.mConfigManager = configManager;
        this.mAccountManager = accountManager;
    }

    /**
     * Validation failures throw before any network call, so callers must handle both the thrown
     * exception and the asynchronous callback.
     */
    public void createLocation(ReadableMap locationMap, @NonNull final Callback callback) throws BunnyException {
        Location.CreateLocationRequest.Builder createRequestBuilder = Location.CreateLocationRequest.newBuilder();

        String name = locationMap.getString("name");
        // Null and empty names are both rejected with code 1001, the same code used below for
        // malformed responses and cancellation.
        if (name == null || name.isEmpty())
            throw new BunnyException(1001, "missing name");
        createRequestBuilder.setName(name);
        // A null or empty icon is skipped, which leaves the field unset rather than sending an
        // empty string.
        if (locationMap.hasKey("icon")) {
            String icon = locationMap.getString("icon");
            if (icon != null && !icon.isEmpty())
                createRequestBuilder.setIcon(icon);
        }

        String timezone = null;
        if (locationMap.hasKey("timezone"))
            timezone = locationMap.getString("timezone");
        // Only null falls back to the device zone here, so an empty string from the map is sent as
        // is. updateLocation, by contrast, also treats empty as absent. A missing key on a device
        // set to Europe/Berlin sends "Europe/Berlin".
        if (timezone != null)
            createRequestBuilder.setTimezone(timezone);
        else
            createRequestBuilder.setTimezone(TimeZone.getDefault().getID());

        Location.LocationRequest locationRequest = Location.LocationRequest.newBuilder().setCreate(createRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setLocation(locationRequest);

        // The response is unwrapped from the outside in; each missing or failed level reports its
        // own failure and returns, so no deeper field is read.
        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasLocation()) {
                    callback.onFailure(new BunnyException(1001, "missing location response"));
                    return;
                }
                Location.LocationResponse locationResponse = response.getLocation();
                if (!locationResponse.hasCreate()) {
                    callback.onFailure(new BunnyException(1001, "missing location create response"));
                    return;
                }
                Location.CreateLocationResponse createResponse = locationResponse.getCreate();
                if (createResponse.hasError()) {
                    callback.onFailure(new BunnyException(createResponse.getError()));
                    return;
                }
                // The new location is fetched from ConfigManager by the returned ID instead of
                // being built from the response, so the callback gets whatever ConfigManager holds
                // for that ID.
                ID id = new ID(createResponse.getLocation().getLocationId());
                com.veldanex.bunny.model.Location location = mConfigManager.locationById(id);
                callback.onSuccess(location);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Follows the same flow as createLocation, but the location ID is required and a utility rate
     * may be attached.
     */
    public void updateLocation(ReadableMap locationMap, @NonNull final Callback callback) throws BunnyException {
        Location.UpdateLocationRequest.Builder updateRequestBuilder = Location.UpdateLocationRequest.newBuilder();

        String idStr = locationMap.getString("id");
        if (idStr == null || idStr.isEmpty())
            throw new BunnyException(1001, "missing location ID");
        // The ID is parsed from the map string and sent as its long value; it is not checked
        // against ConfigManager before sending.
        updateRequestBuilder.setLocationId(new ID(idStr).toLong());

        String name = locationMap.getString("name");
        if (name == null || name.isEmpty())
            throw new BunnyException(1001, "missing name");
        updateRequestBuilder.setName(name);

        if (locationMap.hasKey("icon")) {
            String icon = locationMap.getString("icon");
            if (icon != null && !icon.isEmpty())
                updateRequestBuilder.setIcon(icon);
        }

        // The device default is set first and then overwritten below, so it applies whenever
        // "timezone" is absent, null or empty.
        updateRequestBuilder.setTimezone(TimeZone.getDefault().getID());
        String timezone = locationMap.hasKey("timezone") ? locationMap.getString("timezone") : null;
        if (timezone != null && !timezone.isEmpty())
            updateRequestBuilder.setTimezone(timezone);

        ReadableMap utilityRate = locationMap.hasKey("utilityRate") ? locationMap.getMap("utilityRate") : null;
        if (utilityRate != null) {
            // a known utility rate id wins over a custom rate value
            String utilityRateId = null;
            // The isNull check comes first so that an explicit null under "id" leaves
            // utilityRateId null and falls to the rate branch.
            if (utilityRate.hasKey("id") && !utilityRate.isNull("id"))
                utilityRateId = utilityRate.getString("id");
            // An empty id string also falls through to the rate branch, so {"id": "", "rate":
            // 0.12} sends a custom rate of 0.12.
            if (utilityRateId != null && !utilityRateId.isEmpty()) {
                updateRequestBuilder.setUtilityRate(Model.UtilityRate.newBuilder().setUtilityRateId(new ID(utilityRateId).toLong()).build());
            } else if (utilityRate.hasKey("rate") && !utilityRate.isNull("rate")) {
                double rate = utilityRate.getDouble("rate");
                // A rate of zero or less sets no utility rate, so {"rate": 0} leaves the field
                // unset. A positive value is narrowed to float, for example 0.12 becomes 0.12f.
                if (rate > 0.0) {
                    updateRequestBuilder.setUtilityRate(Model.UtilityRate.newBuilder().setRate((float)rate));
                }
            }
        }

        Location.LocationRequest locationRequest = Location.LocationRequest.newBuilder().setUpdate(updateRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setLocation(locationRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasLocation()) {
                    callback.onFailure(new BunnyException(1001, "missing location response"));
                    return;
                }
                Location.LocationResponse locationResponse = response.getLocation();
                if (!locationResponse.hasUpdate()) {
                    callback.onFailure(new BunnyException(1001, "missing location update response"));
                    return;
                }
                Location.UpdateLocationResponse updateResponse = locationResponse.getUpdate();
                if (updateResponse.hasError()) {
                    callback.onFailure(new BunnyException(updateResponse.getError()));
                    return;
                }
                // As in createLocation, the result comes from ConfigManager by the returned ID
                // rather than from the response body.
                ID id = new ID(updateResponse.getLocation().getLocationId());
                com.veldanex.bunny.model.Location location = mConfigManager.locationById(id);
                callback.onSuccess(location);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * Sends only the ID, latitude and longitude. It does no local validation and declares no
     * checked exception, so request and response problems arrive through the callback.
     */
    public void updateLocationPosition(@NonNull final ID locationId, @NonNull final android.location.Location newLocation, @NonNull final Callback callback) {
        Location.UpdateLocationPositionRequest.Builder updateRequestBuilder = Location.UpdateLocationPositionRequest.newBuilder();

        updateRequestBuilder.setLocationId(locationId.toLong());
        updateRequestBuilder.setLatitude(newLocation.getLatitude());
        updateRequestBuilder.setLongitude(newLocation.getLongitude());

        Location.LocationRequest locationRequest = Location.LocationRequest.newBuilder().setUpdatePosition(updateRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setLocation(locationRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasLocation()) {
                    callback.onFailure(new BunnyException(1001, "missing location response"));
                    return;
                }
                Location.LocationResponse locationResponse = response.getLocation();
                if (!locationResponse.hasUpdatePosition()) {
                    callback.onFailure(new BunnyException(1001, "missing location update position response"));
                    return;
                }
                Location.UpdateLocationPositionResponse updatePositionResponse = locationResponse.getUpdatePosition();
                if (updatePositionResponse.hasError()) {
                    callback.onFailure(new BunnyException(updatePositionResponse.getError()));
                    return;
                }
                // The response carries no model, so onSuccess receives null and callers must not
                // dereference its argument.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });
    }

    /**
     * No local existence check is made; the ID is sent as its long value, and success again passes
     * null.
     */
    public void deleteLocation(@NonNull final ID locationId, @NonNull final Callback callback) throws BunnyException {
        Location.DeleteLocationRequest.Builder deleteRequestBuilder = Location.DeleteLocationRequest.newBuilder();

        deleteRequestBuilder.setLocationId(locationId.toLong());

        Location.LocationRequest locationRequest = Location.LocationRequest.newBuilder().setDelete(deleteRequestBuilder.build()).build();
        Api.Request.Builder requestBuilder = Api.Request.newBuilder().setLocation(locationRequest);

        API.getInstance().request(mAccountManager.getAccount(), requestBuilder, new API.Callback() {
            @Override
            public void onSuccess(@NonNull final Api.Response response) {
                if (response.hasError()) {
                    callback.onFailure(new BunnyException(response.getError()));
                    return;
                }
                if (!response.hasLocation()) {
                    callback.onFailure(new BunnyException(1001, "missing location response"));
                    return;
                }
                Location.LocationResponse locationResponse = response.getLocation();
                if (!locationResponse.hasDelete()) {
                    callback.onFailure(new BunnyException(1001, "missing location delete response"));
                    return;
                }
                Location.DeleteLocationResponse deleteResponse = locationResponse.getDelete();
                if (deleteResponse.hasError()) {
                    callback.onFailure(new BunnyException(deleteResponse.getError()));
                    return;
                }
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull final BunnyException error) {
                callback.onFailure(error);
            }

            @Override
            public void onCancellation() {
                callback.onFailure(new BunnyException(1001, "cancelled"));
            }
        });

    }
}
