/*
 * Exposes rule management (create, update, status change, delete) to React Native JavaScript as a
 * promise-based native module. Each request method turns its JS arguments into a protobuf request
 * and wraps it in an Api.Request. It sends the request through the API singleton for the current
 * account, then walks the nested response. The promise is rejected at the first error or missing
 * layer; otherwise it resolves with the rule's JSON or null. The account manager arrives when the
 * service connects and is cleared on disconnect or destroy under a lock inherited from
 * EventBridge, while reads copy it under the read lock. getConstants hands JS the numeric codes it
 * passes back in type, status, state, direction and event fields.
 */
package com.veldanex.bunny.rules;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.BunnyService;
import com.veldanex.bunny.MainActivity;
import com.veldanex.bunny.account.AccountManager;
import com.veldanex.bunny.api.API;
import com.veldanex.bunny.model.Rule;
import com.veldanex.bunny.utility.EventBridge;
import com.veldanex.bunny.utility.ID;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Rules;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no per-call state beyond the account manager; each request method builds its protobuf
 * before looking the manager up, so a malformed rule is rejected even while no service is
 * connected.
 */
public class RulesBridge extends EventBridge implements BunnyService.Listener {
    // external dependencies
    private AccountManager mAccountManager;


    public RulesBridge(ReactApplicationContext reactContext) {
        super(reactContext);

        // Registers this bridge as a service listener. Until onServiceConnected runs,
        // mAccountManager stays null and every request rejects with "missing account manager".
        MainActivity.subscribe(this);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this native module.
        return "Rules";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Codes JS sends back. For example, type: ruleTypeSchedule (1) reaches
        // Model.Rule.Type.forNumber in createRuleFromJS, and targetState: ruleStateOn (15) reaches
        // Model.RelayState.forNumber.
        final Map<String, Object> constants = new HashMap<>();

        // The recurring value 2 is also the schedule type createRuleFromJS applies to a period
        // that gives no type.
        constants.put("scheduleTypeUnknown", 0);
        constants.put("scheduleTypeAbsolute", 1);
        constants.put("scheduleTypeRecurring", 2);
        constants.put("scheduleTypeTimePoint", 3);

        constants.put("scheduleTimeTypeMinutes", 0);
        constants.put("scheduleTimeTypeSunrise", 1);
        constants.put("scheduleTimeTypeSunset", 2);

        constants.put("ruleTypeUnknown", 0);
        constants.put("ruleTypeSchedule", 1);
        constants.put("ruleTypeUsageLimit", 2);
        constants.put("ruleTypeProximity", 3);
        constants.put("ruleTypeAutoSwitch", 4);
        constants.put("ruleTypeFlip", 5);
        constants.put("ruleTypeSafetyOff", 6);
        constants.put("ruleTypeLightsOut", 7);
        constants.put("ruleTypeNotification", 8);

        // These are the targetState values. "On" is 15, not 1, so JS must use the constant rather
        // than a boolean-like 1.
        constants.put("ruleStateOff", 0);
        constants.put("ruleStateOn", 15);

        // Numbers are not in listing order: Usage is 3, Plugin 1 and RelayStateChange 2.
        constants.put("ruleNotificationEventUnknown", 0);
        constants.put("ruleNotificationEventUsage", 3);
        constants.put("ruleNotificationEventPlugin", 1);
        constants.put("ruleNotificationEventRelayStateChange", 2);

        // Values passed as the status argument of updateRuleStatus.
        constants.put("ruleStatusUnknown", 0);
        constants.put("ruleStatusEnabled", 1);
        constants.put("ruleStatusDisabled", 2);
        constants.put("ruleStatusSuggested", 3);

        // Values for the proximity rule's direction field.
        constants.put("ruleProximityDirectionHome", 0);
        constants.put("ruleProximityDirectionAway", 1);

        return constants;
    }

    @Override
    public void onServiceConnected(BunnyService service) {
        L.d("RulesBridge.onServiceConnected");
        // Caches the service's account manager for later requests; requests made before this call
        // reject.
        mAccountManager = service.getAccount();
    }

    @Override
    public void onServiceDisconnected() {
        L.d("RulesBridge.onServiceDisconnected");

        // Cleared under the write lock that pairs with the read lock in accountManager(), so a
        // reader gets either the old manager or null.
        mLock.writeLock().lock();
        mAccountManager = null;
        mLock.writeLock().unlock();
    }

    @Override
    public void onDestroy() {
        L.d("RulesBridge.onDestroy");

        // The parent's teardown runs first, then the cached manager is dropped so later calls
        // reject instead of using a destroyed service.
        super.onDestroy();

        mLock.writeLock().lock();
        mAccountManager = null;
        mLock.writeLock().unlock();
    }

    /** Creates a new rule. */
    @ReactMethod
    public void createRule(final ReadableMap params, String locationId, final Promise promise) {
        // The rule is parsed before anything else. A BunnyException from createRuleFromJS rejects
        // the promise and nothing is sent.
        Model.Rule rule;
        try {
            rule = createRuleFromJS(params);
        } catch (BunnyException exc) {
            exc.reject(promise); return;
        }

        // The location ID string becomes the long the request carries. The four target lists come
        // from the same params map, by key.
        final ID id = new ID(locationId);
        Rules.CreateRuleRequest.Builder createRb = Rules.CreateRuleRequest.newBuilder();
        createRb.setRule(rule);
        createRb.setLocationId(id.toLong());
        createRb.addAllSensorIds(ID.getIDList(params, "sensorIds"));
        createRb.addAllSensorGroupIds(ID.getIDList(params, "sensorGroupIds"));
        createRb.addAllRoomIds(ID.getIDList(params, "roomIds"));
        createRb.addAllZoneIds(ID.getIDList(params, "zoneIds"));

        // The request nests Api.Request, then RuleRequest, then CreateRuleRequest. The response
        // mirrors this and is checked layer by layer in onSuccess.
        Api.Request.Builder requestB = Api.Request.newBuilder()
                .setRule(Rules.RuleRequest.newBuilder()
                    .setCreate(createRb.build()));

        // Null means accountManager() has already rejected the promise, so returning here keeps it
        // from being settled twice.
        AccountManager accountManager = accountManager(promise);
        if (accountManager == null) {
            return;
        }

        // Exactly one of the three callbacks settles the promise. Every path either resolves or
        // rejects once.
        API.getInstance().request(accountManager.getAccount(), requestB, new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                // Checks run from the outside in: response error, then missing rule envelope,
                // create branch, create error, and missing rule. The first failure rejects and
                // returns. For example, an envelope holding an update branch instead of a create
                // branch rejects with "missing rule create response".
                if (response.hasError()) {
                    new BunnyException(response.getError()).reject(promise); return;
                }

                if (!response.hasRule()) {
                    new BunnyException(1001, "missing rule response").reject(promise); return;
                }

                Rules.RuleResponse ruleResponse = response.getRule();

                if (!ruleResponse.hasCreate()) {
                    new BunnyException(1001, "missing rule create response").reject(promise); return;
                }

                final Rules.CreateRuleResponse createResponse = ruleResponse.getCreate();

                if (createResponse.hasError()) {
                    new BunnyException(createResponse.getError()).reject(promise); return;
                }

                if (!createResponse.hasRule()) {
                    new BunnyException(1001, "missing rule").reject(promise); return;
                }

                Rule rule;
                try {
                    // Converts the protobuf rule into the app's Rule model. Any exception becomes
                    // code 1001 "error parsing rule", with the cause kept.
                    rule = Rule.getRule(createResponse.getRule());
                } catch (Exception exc) {
                    new BunnyException(exc, 1001, "error parsing rule").reject(promise); return;
                }

                // Resolves with the rule as the server returned it, not the one that was sent.
                promise.resolve(rule.toJSON());
            }

            @Override
            public void onFailure(BunnyException exc) {
                exc.reject(promise);
            }

            @Override
            public void onCancellation() {
                // Cancellation also rejects, so the JS promise is never left pending.
                new BunnyException(1001, "cancelled").reject(promise);
            }
        });
    }

    /**
     * Works like createRule but with no location. The rule's ID comes only from the optional "id"
     * key read in createRuleFromJS.
     */
    @ReactMethod
    public void updateRule(final ReadableMap params, final Promise promise) {
        Model.Rule rule;
        try {
            rule = createRuleFromJS(params);
        } catch (BunnyException exc) {
            exc.reject(promise); return;
        }

        // The same four target lists as createRule, read from params by the same keys.
        Rules.UpdateRuleRequest.Builder updateB = Rules.UpdateRuleRequest.newBuilder();
        updateB.setRule(rule);
        updateB.addAllSensorIds(ID.getIDList(params, "sensorIds"));
        updateB.addAllSensorGroupIds(ID.getIDList(params, "sensorGroupIds"));
        updateB.addAllRoomIds(ID.getIDList(params, "roomIds"));
        updateB.addAllZoneIds(ID.getIDList(params, "zoneIds"));

        // The request goes under the update branch; onSuccess checks hasUpdate to match.
        Api.Request.Builder requestB = Api.Request.newBuilder()
                .setRule(Rules.RuleRequest.newBuilder()
                    .setUpdate(updateB.build()));

        AccountManager accountManager = accountManager(promise);
        if (accountManager == null) {
            return;
        }

        API.getInstance().request(accountManager.getAccount(), requestB, new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                // The same outer-to-inner checks as createRule, with the update branch in place of
                // create.
                if (response.hasError()) {
                    new BunnyException(response.getError()).reject(promise); return;
                }

                if (!response.hasRule()) {
                    new BunnyException(1001, "missing rule response").reject(promise); return;
                }

                Rules.RuleResponse ruleResponse = response.getRule();

                if (!ruleResponse.hasUpdate()) {
                    new BunnyException(1001, "missing rule update response").reject(promise); return;
                }

                final Rules.UpdateRuleResponse updateResponse = ruleResponse.getUpdate();

                if (updateResponse.hasError()) {
                    new BunnyException(updateResponse.getError()).reject(promise); return;
                }

                if (!updateResponse.hasRule()) {
                    new BunnyException(1001, "missing rule").reject(promise); return;
                }

                Rule rule;
                try {
                    // Parsing failures wrap into code 1001, as in createRule.
                    rule = Rule.getRule(updateResponse.getRule());
                } catch (Exception exc) {
                    new BunnyException(exc, 1001, "error parsing rule").reject(promise); return;
                }

                // Resolves with the updated rule as the server returned it.
                promise.resolve(rule.toJSON());
            }

            @Override
            public void onFailure(BunnyException exc) {
                exc.reject(promise);
            }

            @Override
            public void onCancellation() {
                // Cancellation rejects so the promise always settles.
                new BunnyException(1001, "cancelled").reject(promise);
            }
        });
    }

    /**
     * The account manager, copied under the read lock; while no service is connected, null, with
     * the promise rejected.
     */
    private AccountManager accountManager(Promise promise) {
        // Copies the field under the read lock and uses the local copy afterwards. If the field is
        // cleared right after unlocking, this call still holds the reference it read.
        mLock.readLock().lock();
        AccountManager accountManager = mAccountManager;
        mLock.readLock().unlock();
        if (accountManager == null) {
            // The promise is already rejected when null is returned, so every caller must return
            // without touching the promise again.
            new BunnyException(1001, "missing account manager").reject(promise);
        }
        return accountManager;
    }

    @ReactMethod
    public void updateRuleStatus(final String ruleId, final Integer status, final Promise promise) {
        ID id = new ID(ruleId);
        Rules.UpdateRuleStatusRequest.Builder updateB = Rules.UpdateRuleStatusRequest.newBuilder();
        updateB.setRuleId(id.toLong());
        updateB.setRuleStatus(Model.RuleStatus.forNumber(status));

        // setUpdateStatus receives the builder itself; protobuf's builder overload builds the
        // message.
        Api.Request.Builder requestB = Api.Request.newBuilder()
                .setRule(Rules.RuleRequest.newBuilder()
                        .setUpdateStatus(updateB));

        AccountManager accountManager = accountManager(promise);
        if (accountManager == null) {
            return;
        }

        API.getInstance().request(accountManager.getAccount(), requestB, new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                if (response.hasError()) {
                    new BunnyException(response.getError()).reject(promise); return;
                }

                if (!response.hasRule()) {
                    new BunnyException(1001, "missing rule response").reject(promise); return;
                }

                Rules.RuleResponse ruleResponse = response.getRule();

                // The checks expect the update-status branch. A plain update branch here still
                // rejects.
                if (!ruleResponse.hasUpdateStatus()) {
                    new BunnyException(1001, "missing rule update status response").reject(promise); return;
                }

                final Rules.UpdateRuleStatusResponse updateResponse = ruleResponse.getUpdateStatus();

                if (updateResponse.hasError()) {
                    new BunnyException(updateResponse.getError()).reject(promise); return;
                }

                // A status change returns no rule, so the promise resolves with null.
                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException exc) {
                exc.reject(promise);
            }

            @Override
            public void onCancellation() {
                new BunnyException(1001, "cancelled").reject(promise);
            }
        });
    }

    /** Deletes a rule. */
    @ReactMethod
    public void deleteRule(final String ruleId, final Promise promise) {
        // A delete sends only the rule ID, converted from its string form.
        ID id = new ID(ruleId);

        Api.Request.Builder requestB = Api.Request.newBuilder()
                .setRule(Rules.RuleRequest.newBuilder()
                    .setDelete(Rules.DeleteRuleRequest.newBuilder()
                        .setRuleId(id.toLong())));

        AccountManager accountManager = accountManager(promise);
        if (accountManager == null) {
            return;
        }

        API.getInstance().request(accountManager.getAccount(), requestB, new API.Callback() {
            @Override
            public void onSuccess(Api.Response response) {
                if (response.hasError()) {
                    new BunnyException(response.getError()).reject(promise); return;
                }

                if (!response.hasRule()) {
                    new BunnyException(1001, "missing rule response").reject(promise); return;
                }

                Rules.RuleResponse ruleResponse = response.getRule();

                // The delete branch is required even when the outer response has no error.
                if (!ruleResponse.hasDelete()) {
                    new BunnyException(1001, "missing rule delete response").reject(promise); return;
                }

                final Rules.DeleteRuleResponse deleteResponse = ruleResponse.getDelete();

                if (deleteResponse.hasError()) {
                    new BunnyException(deleteResponse.getError()).reject(promise); return;
                }

                // Resolves with null on success; no rule is returned.
                promise.resolve(null);
            }

            @Override
            public void onFailure(BunnyException exc) {
                exc.reject(promise);
            }

            @Override
            public void onCancellation() {
                new BunnyException(1001, "cancelled").reject(promise);
            }
        });
    }

    /**
     * Builds a Model.Rule from the JS map in fixed order: name, type, schedule periods, optional
     * ID, type-specific arguments, then optional string properties. Any missing required field
     * throws BunnyException 1001, with a message naming the first field found missing. The caller
     * rejects the promise with it.
     */
    private Model.Rule createRuleFromJS(ReadableMap params) throws BunnyException {
        // create the rule
        Model.Rule.Builder rule = Model.Rule.newBuilder();
        // The name is read without a hasKey check, unlike the other required fields.
        rule.setName(params.getString("name"));
        // Type is required because the switch below picks the argument set from it.
        if (!params.hasKey("type")) {
            throw new BunnyException(1001, "missing rule type");
        }
        Model.Rule.Type ruleType = Model.Rule.Type.forNumber(params.getInt("type"));
        rule.setType(ruleType);

        // add the schedule
        ReadableArray schedule = params.getArray("schedule");
        // The schedule array is required but may be empty. Zero periods yields a rule with no
        // schedule entries.
        if (schedule == null) {
            throw new BunnyException(1001, "missing rule schedule");
        }
        L.v("rule schedule: %s", schedule.toString());

        // Each array entry becomes one Model.Schedule, added in array order.
        for (int i = 0; i < schedule.size(); i++) {
            ReadableMap period = schedule.getMap(i);
            Model.Schedule.Builder sched = Model.Schedule.newBuilder();

            L.v("rule period: %s", period.toString());
            // A missing type stores the raw value 2, which is scheduleTypeRecurring in
            // getConstants.
            if (!period.hasKey("type")) {
                // default schedule type when none is given
                sched.setTypeValue(2);
            } else {
                int schedType = period.getInt("type");
                Model.Schedule.Type scheduleType = Model.Schedule.Type.forNumber(schedType);
                sched.setType(scheduleType);
            }

            // All seven time and day fields are required, checked in this order. A period missing
            // both startTime and endTime reports the start time.
            if (!period.hasKey("startTime")) {
                throw new BunnyException(1001, "missing rule start time");
            }
            int startTime = period.getInt("startTime");
            if (!period.hasKey("startTimeType")) {
                throw new BunnyException(1001, "missing rule start time type");
            }
            Model.Schedule.TimeType startTimeType = Model.Schedule.TimeType.forNumber(period.getInt("startTimeType"));
            if (!period.hasKey("startTimeOffset")) {
                throw new BunnyException(1001, "missing rule start time offset");
            }
            int startTimeOffset = period.getInt("startTimeOffset");

            if (!period.hasKey("endTime")) {
                throw new BunnyException(1001, "missing rule end time");
            }
            int endTime = period.getInt("endTime");
            if (!period.hasKey("endTimeType")) {
                throw new BunnyException(1001, "missing rule end time type");
            }
            Model.Schedule.TimeType endTimeType = Model.Schedule.TimeType.forNumber(period.getInt("endTimeType"));
            if (!period.hasKey("endTimeOffset")) {
                throw new BunnyException(1001, "missing rule end time offset");
            }
            int endTimeOffset = period.getInt("endTimeOffset");
            if (!period.hasKey("days")) {
                throw new BunnyException(1001, "missing rule days of week");
            }
            int days = period.getInt("days");

            // The setters run only after every check for this period has passed.
            sched.setStartTime(startTime);
            sched.setStartTimeType(startTimeType);
            sched.setStartTimeOffset(startTimeOffset);
            sched.setEndTime(endTime);
            sched.setEndTimeType(endTimeType);
            sched.setEndTimeOffset(endTimeOffset);
            sched.setDayOfWeek(days);

            rule.addSchedule(sched.build());
        }

        // specify the rule ID when one is given
        if (params.hasKey("id")) {
            // The only rule ID updateRule sends is set here. For createRule the key is optional.
            ID id = new ID(params.getString("id"));
            L.v("Setting rule ID: %d", id.toLong());
            rule.setRuleId(id.toLong());
        }

        // add the args for the rules
        switch (ruleType) {
            // Type 0 is rejected. The default branch rejects any other type this switch does not
            // handle.
            case Unknown:
                throw new BunnyException(1001, "unknown rule type");

            case Schedule: {
                // A schedule rule carries only the target relay state. For example, targetState 15
                // (ruleStateOn) goes to Model.RelayState.forNumber(15).
                if (!params.hasKey("targetState")) {
                    throw new BunnyException(1001, "missing schedule target state");
                }

                Model.ScheduleArgs.Builder args = Model.ScheduleArgs.newBuilder();
                args.setState(Model.RelayState.forNumber(params.getInt("targetState")));
                rule.setScheduleArgs(args.build());
                break;
            }

            case UsageLimit: {
                // maxTime is required. The three thresholds are optional doubles narrowed to
                // float. The state is always OFF, and any targetState is ignored.
                if (!params.hasKey("maxTime")) {
                    throw new BunnyException(1001, "missing usage rule maximum");
                }

                Model.UsageLimitArgs.Builder args = Model.UsageLimitArgs.newBuilder();
                args.setMaximumTime(params.getInt("maxTime"));
                if (params.hasKey("floor")) {
                    args.setUsageFloor((float) params.getDouble("floor"));
                }
                if (params.hasKey("offCeiling")) {
                    args.setOffCeiling((float) params.getDouble("offCeiling"));
                }
                if (params.hasKey("onFloor")) {
                    args.setOnFloor((float) params.getDouble("onFloor"));
                }
                args.setState(Model.RelayState.OFF);
                rule.setUsageLimitArgs(args.build());
                break;
            }

            case Proximity: {
                // direction (0 home, 1 away) and targetState are both required. The optional
                // clientIds strings are each converted through ID to a long, in array order.
                if (!params.hasKey("direction")) {
                    throw new BunnyException(1001, "missing proximity rule direction");
                }
                if (!params.hasKey("targetState")) {
                    throw new BunnyException(1001, "missing proximity rule target state");
                }
                Model.ProximityArgs.Builder args = Model.ProximityArgs.newBuilder();
                args.setDirection(Model.ProximityArgs.Direction.forNumber(params.getInt("direction")));
                args.setState(Model.RelayState.forNumber(params.getInt("targetState")));

                if (params.hasKey("clientIds")) {
                    ReadableArray val = params.getArray("clientIds");
                    for (int i = 0; i < val.size(); i++) {
                        ID clientId = new ID(val.getString(i));
                        args.addClients(clientId.toLong());
                    }
                }
                rule.setProximityArgs(args.build());
                break;
            }

            case AutoSwitch: {
                // Unlike UsageLimit, targetState here is optional and defaults to OFF. maxTime is
                // still required and is checked after the builder is made.
                Model.AutoSwitchArgs.Builder args = Model.AutoSwitchArgs.newBuilder();
                if (!params.hasKey("maxTime")) {
                    throw new BunnyException(1001, "missing autoswitch rule maximum");
                }
                if (!params.hasKey("targetState")) {
                    args.setState(Model.RelayState.OFF);
                } else {
                    args.setState(Model.RelayState.forNumber(params.getInt("targetState")));
                }
                args.setMaximumTime(params.getInt("maxTime"));
                if (params.hasKey("floor")) {
                    args.setUsageFloor((float) params.getDouble("floor"));
                }
                if (params.hasKey("offCeiling")) {
                    args.setOffCeiling((float) params.getDouble("offCeiling"));
                }
                if (params.hasKey("onFloor")) {
                    args.setOnFloor((float) params.getDouble("onFloor"));
                }
                rule.setAutoSwitchArgs(args.build());
                break;
            }

            case Flip: {
                // A flip rule carries only a target state. setFlipArgs receives the builder, which
                // protobuf builds.
                if (!params.hasKey("targetState")) {
                    throw new BunnyException(1001, "missing flip rule target state");
                }
                Model.FlipArgs.Builder args = Model.FlipArgs.newBuilder();
                if (!params.hasKey("targetState")) {
                    args.setState(Model.RelayState.OFF);
                } else {
                    args.setState(Model.RelayState.forNumber(params.getInt("targetState")));
                }
                rule.setFlipArgs(args);
                break;
            }

            case SafetyOff: {
                // Takes the same fields as UsageLimit; the state is fixed at OFF.
                if (!params.hasKey("maxTime")) {
                    throw new BunnyException(1001, "missing safety off rule maximum");
                }

                Model.SafetyOffArgs.Builder args = Model.SafetyOffArgs.newBuilder();
                args.setMaximumTime(params.getInt("maxTime"));
                if (params.hasKey("floor")) {
                    args.setUsageFloor((float) params.getDouble("floor"));
                }
                if (params.hasKey("offCeiling")) {
                    args.setOffCeiling((float) params.getDouble("offCeiling"));
                }
                if (params.hasKey("onFloor")) {
                    args.setOnFloor((float) params.getDouble("onFloor"));
                }
                args.setState(Model.RelayState.OFF);
                rule.setSafetyOffArgs(args.build());
                break;
            }

            case LightsOut: {
                // The warning integer is required and is copied as is.
                if (!params.hasKey("warning")) {
                    throw new BunnyException(1001, "missing lights out rule warning");
                }

                Model.LightsOutArgs.Builder args = Model.LightsOutArgs.newBuilder();
                args.setWarning(params.getInt("warning"));
                rule.setLightsOutArgs(args.build());
                break;
            }

            case Notification: {
                // rule events
                ReadableArray events = params.getArray("events");
                // A null or empty events list both reject. For example, events [{event: 3, floor:
                // 5}] gives one usage NotificationEvent with a usage floor of 5.0f.
                if (events == null || events.size() == 0) {
                    throw new BunnyException(1001, "missing notification events");
                }
                L.v("rule events: %s", events.toString());

                Model.NotificationArgs.Builder args = Model.NotificationArgs.newBuilder();
                for (int i = 0; i < events.size(); i++) {
                    ReadableMap event = events.getMap(i);
                    Model.NotificationEvent.Builder ne = Model.NotificationEvent.newBuilder();

                    L.v("rule period: %s", event.toString());
                    // Each event needs its event code; the three thresholds are optional for each
                    // event.
                    if (!event.hasKey("event")) {
                        throw new BunnyException(1001, "missing event type");
                    }

                    ne.setEvent(Model.NotificationEvent.Event.forNumber(event.getInt("event")));
                    if (event.hasKey("floor")) {
                        ne.setUsageFloor((float) event.getDouble("floor"));
                    }
                    if (event.hasKey("offCeiling")) {
                        ne.setOffCeiling((float) event.getDouble("offCeiling"));
                    }
                    if (event.hasKey("onFloor")) {
                        ne.setOnFloor((float) event.getDouble("onFloor"));
                    }

                    args.addEvents(ne.build());
                }

                // notification accounts
                ReadableArray accountIds = params.getArray("accountIds");
                // Checked after the events, so a map missing both reports the events first. Each
                // account ID string becomes a long through ID.
                if (accountIds == null || accountIds.size() == 0) {
                    throw new BunnyException(1001, "missing notification accounts");
                }
                L.v("rule accountIDs: %s", accountIds.toString());

                for (int i = 0; i < accountIds.size(); i++) {
                    ID accountId = new ID(accountIds.getString(i));
                    args.addAccounts(accountId.toLong());
                }

                rule.setNotificationArgs(args);
                break;
            }

            default:
                // Rejects any rule type not handled above, besides Unknown.
                throw new BunnyException(1001, "unknown rule type");
        }

        // if there are any additional properties, add them
        if (params.hasKey("props")) {
            // Each entry in props is read as a string and copied under its key into the rule's
            // properties map.
            ReadableMap props = params.getMap("props");
            ReadableMapKeySetIterator iterator = props.keySetIterator();

            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                String value = props.getString(key);
                rule.putProperties(key, value);
            }
        }

        // The finished rule is returned; callers wrap it in their create or update request.
        return rule.build();
    }
}
