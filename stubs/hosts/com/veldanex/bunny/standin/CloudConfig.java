// Stand-in for the product's cloud service (the server that commands the plugs): its locations,
// with their devices, rooms and rules. It answers those requests from the server's state and
// builds the Location messages the server sends.
package com.veldanex.bunny.standin;

import com.google.protobuf.ByteString;
import com.veldanex.bunny.standin.CloudServer.AccountRecord;
import com.veldanex.bunny.standin.CloudServer.ClientRecord;
import com.veldanex.bunny.standin.CloudServer.Exchange;
import com.veldanex.bunny.standin.CloudServer.LocationRecord;
import com.veldanex.bunny.standin.CloudServer.RoomRecord;
import com.veldanex.bunny.standin.CloudServer.RuleRecord;
import com.veldanex.bunny.standin.CloudServer.Session;
import com.veldanex.protocol.Api;
import com.veldanex.protocol.Common;
import com.veldanex.protocol.Control;
import com.veldanex.protocol.Device;
import com.veldanex.protocol.Events;
import com.veldanex.protocol.Hardware;
import com.veldanex.protocol.Location;
import com.veldanex.protocol.Model;
import com.veldanex.protocol.Room;
import com.veldanex.protocol.Rules;

import java.util.ArrayList;
import java.util.List;

import static com.veldanex.bunny.standin.CloudServer.FAULT_BAD_REQUEST;
import static com.veldanex.bunny.standin.CloudServer.FAULT_CONFLICT;
import static com.veldanex.bunny.standin.CloudServer.FAULT_NOT_FOUND;
import static com.veldanex.bunny.standin.CloudServer.LOCATION_LOCAL_ID;
import static com.veldanex.bunny.standin.CloudServer.fault;
import static com.veldanex.bunny.standin.CloudServer.key;
import static com.veldanex.bunny.standin.CloudServer.now;

/** Called under the server's lock. */
final class CloudConfig {

    private final CloudServer mServer;

    CloudConfig(CloudServer server) {
        mServer = server;
    }

    // MARK: Locations

    /** A new location of the account, with fresh keys. */
    LocationRecord addLocation(AccountRecord a, String name, String icon, String timezone) {
        LocationRecord l = new LocationRecord(mServer.nextId(), now(), mServer.randomBytes(16),
                mServer.randomBytes(32));
        l.name = name;
        l.icon = icon;
        l.timezone = timezone;
        a.locations.add(l);
        return l;
    }

    Location.LocationResponse location(Exchange x, Location.LocationRequest r) {
        Location.LocationResponse.Builder out = Location.LocationResponse.newBuilder();
        AccountRecord a = x.session.account;
        if (r.hasCreate()) {
            Location.CreateLocationRequest c = r.getCreate();
            Location.CreateLocationResponse.Builder create = Location.CreateLocationResponse.newBuilder();
            if (c.getName().isEmpty()) {
                create.setError(fault(FAULT_BAD_REQUEST, "missing name"));
            } else {
                LocationRecord l = addLocation(a, c.getName(), c.getIcon(), c.getTimezone());
                x.created.add(l);
                create.setLocation(locationProto(l, x.session));
            }
            out.setCreate(create);
        } else if (r.hasUpdate()) {
            Location.UpdateLocationRequest u = r.getUpdate();
            Location.UpdateLocationResponse.Builder update = Location.UpdateLocationResponse.newBuilder();
            LocationRecord l = locationById(a, u.getLocationId());
            if (l == null) {
                update.setError(fault(FAULT_NOT_FOUND, "unknown location"));
            } else {
                if (!u.getName().isEmpty()) {
                    l.name = u.getName();
                }
                if (!u.getIcon().isEmpty()) {
                    l.icon = u.getIcon();
                }
                if (!u.getTimezone().isEmpty()) {
                    l.timezone = u.getTimezone();
                }
                if (u.hasUtilityRate()) {
                    l.utilityRate = u.getUtilityRate();
                }
                mServer.changed(x, l);
                update.setLocation(locationProto(l, x.session));
            }
            out.setUpdate(update);
        } else if (r.hasUpdatePosition()) {
            Location.UpdateLocationPositionRequest p = r.getUpdatePosition();
            Location.UpdateLocationPositionResponse.Builder position = Location.UpdateLocationPositionResponse.newBuilder();
            LocationRecord l = locationById(a, p.getLocationId());
            if (l == null) {
                position.setError(fault(FAULT_NOT_FOUND, "unknown location"));
            } else {
                l.latitude = p.getLatitude();
                l.longitude = p.getLongitude();
                mServer.changed(x, l);
            }
            out.setUpdatePosition(position);
        } else if (r.hasDelete()) {
            Location.DeleteLocationResponse.Builder delete = Location.DeleteLocationResponse.newBuilder();
            LocationRecord l = locationById(a, r.getDelete().getLocationId());
            if (l == null) {
                delete.setError(fault(FAULT_NOT_FOUND, "unknown location"));
            } else if (!l.devices.isEmpty()) {
                delete.setError(fault(FAULT_CONFLICT, "location still has devices"));
            } else {
                a.locations.remove(l);
                x.created.remove(l);
                x.changed.remove(l);
                x.deleted.add(l.id);
            }
            out.setDelete(delete);
        }
        return out.build();
    }

    /** The whole location as the given session's client sees it. */
    Model.Location locationProto(LocationRecord l, Session to) {
        Model.Location.Builder b = Model.Location.newBuilder()
                .setLocationId(l.id)
                .setLocalId(LOCATION_LOCAL_ID)
                .setName(l.name)
                .setIcon(l.icon)
                .setTimezone(l.timezone)
                .setConfigVersion(l.configVersion)
                .setCreatedAt(l.createdAt)
                .setLatitude(l.latitude)
                .setLongitude(l.longitude)
                .addKeys(key(Model.Key.Kind.KindAdvertisement, l.advertisementKey))
                .addKeys(key(Model.Key.Kind.KindBroadcastCommand, l.commandKey));
        if (to.client != null) {
            b.setClientId(to.client.id).setClientLocalId(to.client.localId);
        }
        if (l.utilityRate != null) {
            b.setUtilityRate(l.utilityRate);
        }
        for (DeviceRecord d : l.devices) {
            if (d.deleted) {
                b.addDeletedDevices(deviceProto(d, l));
            } else {
                b.addDevices(deviceProto(d, l));
            }
        }
        for (RuleRecord r : l.rules.values()) {
            b.addRules(r.rule);
        }
        for (RoomRecord r : l.rooms.values()) {
            b.addRooms(roomProto(r, l));
        }
        for (ClientRecord c : to.account.clients.values()) {
            b.addClients(Model.LocationClient.newBuilder()
                    .setLocationClientId(c.id)
                    .setClient(c.proto)
                    .setClientLocalId(c.localId));
        }
        return b.build();
    }

    LocationRecord locationById(AccountRecord a, long id) {
        for (LocationRecord l : a.locations) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    // MARK: Rooms

    Room.RoomResponse room(Exchange x, Room.RoomRequest r) {
        Room.RoomResponse.Builder out = Room.RoomResponse.newBuilder();
        AccountRecord a = x.session.account;
        if (r.hasCreate()) {
            Room.CreateRoomRequest c = r.getCreate();
            Room.CreateRoomResponse.Builder create = Room.CreateRoomResponse.newBuilder();
            LocationRecord l = locationById(a, c.getLocationId());
            if (l == null) {
                create.setError(fault(FAULT_NOT_FOUND, "unknown location"));
            } else if (c.getName().isEmpty()) {
                create.setError(fault(FAULT_BAD_REQUEST, "missing name"));
            } else {
                RoomRecord room = new RoomRecord(mServer.nextId(), l.nextLocalId++, mServer.randomBytes(32));
                room.name = c.getName();
                room.icon = c.getIcon();
                l.rooms.put(room.id, room);
                mServer.changed(x, l);
                create.setRoom(roomProto(room, l));
            }
            return out.setCreate(create).build();
        }
        if (r.hasUpdate() || r.hasSave()) {
            long id = r.hasUpdate() ? r.getUpdate().getRoomId() : r.getSave().getRoom().getRoomId();
            String name = r.hasUpdate() ? r.getUpdate().getName() : r.getSave().getRoom().getName();
            String icon = r.hasUpdate() ? r.getUpdate().getIcon() : r.getSave().getRoom().getIcon();
            LocationRecord l = locationOfRoom(a, id);
            RoomRecord room = l == null ? null : l.rooms.get(id);
            Common.Fault error = null;
            if (room == null) {
                error = fault(FAULT_NOT_FOUND, "unknown room");
            } else if (r.hasSave()) {
                for (long deviceId : r.getSave().getRoom().getDevicesList()) {
                    DeviceRecord d = liveDevice(l, deviceId);
                    if (d == null) {
                        error = fault(FAULT_NOT_FOUND, "unknown device " + deviceId);
                    }
                }
            }
            if (error == null) {
                if (!name.isEmpty()) {
                    room.name = name;
                }
                if (!icon.isEmpty()) {
                    room.icon = icon;
                }
                if (r.hasSave()) {
                    List<Long> devices = r.getSave().getRoom().getDevicesList();
                    for (long deviceId : new ArrayList<>(room.devices)) {
                        if (!devices.contains(deviceId)) {
                            setRoom(l, liveDevice(l, deviceId), null);
                        }
                    }
                    for (long deviceId : devices) {
                        setRoom(l, liveDevice(l, deviceId), room);
                    }
                }
                mServer.changed(x, l);
            }
            if (r.hasUpdate()) {
                Room.UpdateRoomResponse.Builder update = Room.UpdateRoomResponse.newBuilder();
                if (error != null) {
                    update.setError(error);
                } else {
                    update.setRoom(roomProto(room, l));
                }
                return out.setUpdate(update).build();
            }
            Room.SaveRoomResponse.Builder save = Room.SaveRoomResponse.newBuilder();
            if (error != null) {
                save.setError(error);
            } else {
                save.setRoom(roomProto(room, l));
            }
            return out.setSave(save).build();
        }
        if (r.hasDelete()) {
            Room.DeleteRoomResponse.Builder delete = Room.DeleteRoomResponse.newBuilder();
            long id = r.getDelete().getRoomId();
            LocationRecord l = locationOfRoom(a, id);
            if (l == null) {
                delete.setError(fault(FAULT_NOT_FOUND, "unknown room"));
            } else {
                RoomRecord room = l.rooms.get(id);
                for (long deviceId : new ArrayList<>(room.devices)) {
                    setRoom(l, liveDevice(l, deviceId), null);
                }
                l.rooms.remove(id);
                for (RuleRecord rule : l.rules.values()) {
                    rule.roomIds.remove(id);
                }
                mServer.changed(x, l);
            }
            return out.setDelete(delete).build();
        }
        if (r.hasAddDevice() || r.hasRemoveDevice()) {
            long roomId = r.hasAddDevice() ? r.getAddDevice().getRoomId() : r.getRemoveDevice().getRoomId();
            long deviceId = r.hasAddDevice() ? r.getAddDevice().getDeviceId() : r.getRemoveDevice().getDeviceId();
            LocationRecord l = locationOfRoom(a, roomId);
            DeviceRecord d = l == null ? null : liveDevice(l, deviceId);
            Common.Fault error = null;
            if (l == null) {
                error = fault(FAULT_NOT_FOUND, "unknown room");
            } else if (d == null) {
                error = fault(FAULT_NOT_FOUND, "unknown device");
            } else if (r.hasAddDevice()) {
                setRoom(l, d, l.rooms.get(roomId));
                mServer.changed(x, l);
            } else if (d.roomId != roomId) {
                error = fault(FAULT_NOT_FOUND, "device not in room");
            } else {
                setRoom(l, d, null);
                mServer.changed(x, l);
            }
            if (r.hasAddDevice()) {
                Room.AddDeviceRoomResponse.Builder add = Room.AddDeviceRoomResponse.newBuilder();
                if (error != null) {
                    add.setError(error);
                }
                return out.setAddDevice(add).build();
            }
            Room.RemoveDeviceRoomResponse.Builder remove = Room.RemoveDeviceRoomResponse.newBuilder();
            if (error != null) {
                remove.setError(error);
            }
            return out.setRemoveDevice(remove).build();
        }
        return out.build();
    }

    /**
     * Moves a device into a room (or out of its room, for null). The room is a command target of
     * the plug, so the plug's config changes.
     */
    private void setRoom(LocationRecord l, DeviceRecord d, RoomRecord room) {
        RoomRecord old = l.rooms.get(d.roomId);
        if (old == room) {
            return;
        }
        if (old != null) {
            old.devices.remove(d.deviceId);
        }
        if (room != null) {
            room.devices.add(d.deviceId);
        }
        d.roomId = room == null ? 0 : room.id;
        d.roomLocalId = room == null ? 0 : room.localId;
        d.roomCommandKey = room == null ? null : room.commandKey;
        newConfig(d);
    }

    private Model.Room roomProto(RoomRecord room, LocationRecord l) {
        Model.Room.Builder b = Model.Room.newBuilder()
                .setRoomId(room.id)
                .setLocalId(room.localId)
                .setName(room.name)
                .setIcon(room.icon)
                .addKeys(key(Model.Key.Kind.KindBroadcastCommand, room.commandKey))
                .addAllDevices(room.devices);
        for (long deviceId : room.devices) {
            for (DeviceRecord.SensorRecord s : liveDevice(l, deviceId).sensors) {
                b.addSensors(s.sensorId);
            }
        }
        for (RuleRecord r : l.rules.values()) {
            if (r.roomIds.contains(room.id)) {
                b.addRules(r.rule.getRuleId());
            }
        }
        return b.build();
    }

    private LocationRecord locationOfRoom(AccountRecord a, long roomId) {
        for (LocationRecord l : a.locations) {
            if (l.rooms.containsKey(roomId)) {
                return l;
            }
        }
        return null;
    }

    // MARK: Rules

    Rules.RuleResponse rule(Exchange x, Rules.RuleRequest r) {
        Rules.RuleResponse.Builder out = Rules.RuleResponse.newBuilder();
        AccountRecord a = x.session.account;
        if (r.hasCreate()) {
            Rules.CreateRuleRequest c = r.getCreate();
            Rules.CreateRuleResponse.Builder create = Rules.CreateRuleResponse.newBuilder();
            LocationRecord l = locationById(a, c.getLocationId());
            if (l == null) {
                create.setError(fault(FAULT_NOT_FOUND, "unknown location"));
            } else {
                RuleRecord rule = new RuleRecord();
                rule.rule = c.getRule().toBuilder()
                        .setRuleId(mServer.nextId())
                        .setCreatedAt(now())
                        .setUpdatedAt(now())
                        .setStatus(Model.RuleStatus.RuleStatusEnabled)
                        .build();
                l.rules.put(rule.rule.getRuleId(), rule);
                setTargets(l, rule, c.getSensorIdsList(), c.getSensorGroupIdsList(), c.getRoomIdsList(),
                        c.getZoneIdsList());
                mServer.changed(x, l);
                create.setRule(rule.rule);
            }
            out.setCreate(create);
        } else if (r.hasUpdate()) {
            Rules.UpdateRuleRequest u = r.getUpdate();
            Rules.UpdateRuleResponse.Builder update = Rules.UpdateRuleResponse.newBuilder();
            LocationRecord l = locationOfRule(a, u.getRule().getRuleId());
            if (l == null) {
                update.setError(fault(FAULT_NOT_FOUND, "unknown rule"));
            } else {
                RuleRecord rule = l.rules.get(u.getRule().getRuleId());
                rule.rule = u.getRule().toBuilder()
                        .setCreatedAt(rule.rule.getCreatedAt())
                        .setUpdatedAt(now())
                        .setStatus(rule.rule.getStatus())
                        .build();
                setTargets(l, rule, u.getSensorIdsList(), u.getSensorGroupIdsList(), u.getRoomIdsList(),
                        u.getZoneIdsList());
                mServer.changed(x, l);
                update.setRule(rule.rule);
            }
            out.setUpdate(update);
        } else if (r.hasUpdateStatus()) {
            Rules.UpdateRuleStatusRequest s = r.getUpdateStatus();
            Rules.UpdateRuleStatusResponse.Builder status = Rules.UpdateRuleStatusResponse.newBuilder();
            LocationRecord l = locationOfRule(a, s.getRuleId());
            if (l == null) {
                status.setError(fault(FAULT_NOT_FOUND, "unknown rule"));
            } else {
                RuleRecord rule = l.rules.get(s.getRuleId());
                rule.rule = rule.rule.toBuilder()
                        .setStatus(s.getRuleStatus())
                        .setUpdatedAt(now())
                        .build();
                targetsChanged(l, rule);
                mServer.changed(x, l);
            }
            out.setUpdateStatus(status);
        } else if (r.hasDelete()) {
            Rules.DeleteRuleResponse.Builder delete = Rules.DeleteRuleResponse.newBuilder();
            long id = r.getDelete().getRuleId();
            LocationRecord l = locationOfRule(a, id);
            if (l == null) {
                delete.setError(fault(FAULT_NOT_FOUND, "unknown rule"));
            } else {
                targetsChanged(l, l.rules.remove(id));
                mServer.changed(x, l);
            }
            out.setDelete(delete);
        }
        return out.build();
    }

    /** The rule's targets; the plugs it targets, before and after, get a new config. */
    private void setTargets(LocationRecord l, RuleRecord rule, List<Long> sensors, List<Long> groups,
                            List<Long> rooms, List<Long> zones) {
        if (rule.sensorIds != null) {
            targetsChanged(l, rule);
        }
        rule.sensorIds = new ArrayList<>(sensors);
        rule.groupIds = new ArrayList<>(groups);
        rule.roomIds = new ArrayList<>(rooms);
        rule.zoneIds = new ArrayList<>(zones);
        targetsChanged(l, rule);
    }

    private void targetsChanged(LocationRecord l, RuleRecord rule) {
        for (DeviceRecord d : l.devices) {
            boolean target = d.roomId != 0 && rule.roomIds.contains(d.roomId);
            for (DeviceRecord.SensorRecord s : d.sensors) {
                target |= rule.sensorIds.contains(s.sensorId);
            }
            if (target && !d.deleted) {
                newConfig(d);
            }
        }
    }

    private LocationRecord locationOfRule(AccountRecord a, long ruleId) {
        for (LocationRecord l : a.locations) {
            if (l.rules.containsKey(ruleId)) {
                return l;
            }
        }
        return null;
    }

    // MARK: Devices

    Device.DeviceResponse device(Exchange x, Device.DeviceRequest r) {
        Device.DeviceResponse.Builder out = Device.DeviceResponse.newBuilder();
        AccountRecord a = x.session.account;
        if (r.hasUpdateDevice()) {
            Model.Device u = r.getUpdateDevice().getDevice();
            Device.UpdateDeviceResponse.Builder update = Device.UpdateDeviceResponse.newBuilder();
            DeviceRecord d = deviceById(a, u.getDeviceId());
            if (d == null || d.deleted) {
                update.setError(fault(FAULT_NOT_FOUND, "unknown device"));
            } else {
                if (!u.getName().isEmpty()) {
                    d.name = u.getName();
                }
                // Sensors are matched by offset: the app sends no sensor ids.
                for (Model.DeviceSensor s : u.getSensorsList()) {
                    if (s.getOffset() < d.sensors.size()) {
                        DeviceRecord.SensorRecord sensor = d.sensors.get(s.getOffset());
                        sensor.name = s.getName();
                        sensor.icon = s.getIcon();
                        sensor.locks = new ArrayList<>(s.getLocksList());
                    }
                }
                mServer.changed(x, locationById(a, d.locationId));
            }
            out.setUpdateDevice(update);
        } else if (r.hasDeleteDevice()) {
            Device.DeleteDeviceResponse.Builder delete = Device.DeleteDeviceResponse.newBuilder();
            DeviceRecord d = deviceById(a, r.getDeleteDevice().getDeviceId());
            if (d == null || d.deleted) {
                delete.setError(fault(FAULT_NOT_FOUND, "unknown device"));
            } else {
                LocationRecord l = locationById(a, d.locationId);
                setRoom(l, d, null);
                d.deleted = true;
                mServer.changed(x, l);
            }
            out.setDeleteDevice(delete);
        } else if (r.hasDeprovisionDevice()) {
            Device.DeprovisionDeviceResponse.Builder deprovision = Device.DeprovisionDeviceResponse.newBuilder();
            DeviceRecord d = deviceById(a, r.getDeprovisionDevice().getDeviceId());
            if (d == null) {
                deprovision.setError(fault(FAULT_NOT_FOUND, "unknown device"));
            } else if (!d.deleted) {
                deprovision.setError(fault(FAULT_CONFLICT, "device not deleted"));
            } else {
                // The plug has been reset already; only the server forgets it.
                unbind(x, d);
            }
            out.setDeprovisionDevice(deprovision);
        } else if (r.hasUpdateDeviceStatus()) {
            for (Model.DeviceStatusBroadcast b : r.getUpdateDeviceStatus().getDeviceStatusList()) {
                for (Model.DeviceStatus s : b.getDevicesList()) {
                    DeviceRecord d = deviceById(a, s.getDeviceId());
                    if (d != null) {
                        deviceStatus(d, s);
                    }
                }
            }
        }
        return out.build();
    }

    /** A client's report of what it sees of a plug; stored, not broadcast. */
    private static void deviceStatus(DeviceRecord d, Model.DeviceStatus s) {
        if (s.getReachability() != Model.Reachability.ReachabilityUnknown) {
            d.reachability = s.getReachability();
        }
        if (s.getDeviceConfigurationStatus() != Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnknown) {
            d.status = s.getDeviceConfigurationStatus();
        }
        if (s.getCounter() > d.counter) {
            d.counter = s.getCounter();
        }
        if (s.getReachability() == Model.Reachability.ReachabilityReachable) {
            d.lastSeen = Math.max(d.lastSeen, s.getTimestamp());
        }
        for (Model.SensorStatus status : s.getSensorsMap().values()) {
            DeviceRecord.SensorRecord sensor = d.sensorById(status.getSensorId());
            if (sensor != null && status.getCounter() >= sensor.counter) {
                sensor.counter = status.getCounter();
                sensor.relayState = status.getRelayState();
                sensor.instant = status.getInstant();
                sensor.outletState = status.getOutletState();
                sensor.voltage = status.getVoltage();
            }
        }
    }

    /** A power broadcast a client heard (the plug's service data): the outlet's counter and relay state. */
    static void observed(DeviceRecord d, byte[] b) {
        if (b.length < 20 || ((b[7] >> 4) & 0x7) >= d.sensors.size()) {
            return;
        }
        DeviceRecord.SensorRecord sensor = d.sensors.get((b[7] >> 4) & 0x7);
        int counter = (b[0] & 0x0F) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
        if (counter >= sensor.counter) {
            sensor.counter = counter;
            sensor.relayState = (b[7] & 0x0F) == 0x0F ? Model.RelayState.ON_VALUE : Model.RelayState.OFF_VALUE;
        }
    }

    Events.EventResponse events(Exchange x, Events.EventRequest r) {
        Events.SaveDeviceEventsRequest save = r.getSaveDeviceEvents();
        Events.SaveDeviceEventsResponse.Builder out = Events.SaveDeviceEventsResponse.newBuilder();
        DeviceRecord d = deviceById(x.session.account, save.getDeviceId());
        if (d == null) {
            out.setError(fault(FAULT_NOT_FOUND, "unknown device"));
        } else {
            d.events.addAll(save.getEventsList());
            // The events up to to_counter are now with the server.
            if (save.getToCounter() > d.upToDateCounter) {
                d.upToDateCounter = save.getToCounter();
            }
            if (save.getToCounter() > d.counter) {
                d.counter = save.getToCounter();
            }
            mServer.changed(x, locationById(x.session.account, d.locationId));
        }
        return Events.EventResponse.newBuilder().setSaveDeviceEvents(out).build();
    }

    Hardware.HardwareResponse hardware(Exchange x, Hardware.HardwareRequest r) {
        Hardware.UpdateHardwareSoftwareRequest u = r.getUpdate();
        Hardware.UpdateHardwareSoftwareResponse.Builder out = Hardware.UpdateHardwareSoftwareResponse.newBuilder();
        DeviceRecord d = null;
        for (LocationRecord l : x.session.account.locations) {
            for (DeviceRecord candidate : l.devices) {
                if (candidate.hardwareId == u.getHardwareId()) {
                    d = candidate;
                }
            }
        }
        if (d == null) {
            out.setError(fault(FAULT_NOT_FOUND, "unknown hardware"));
        } else {
            for (Model.Software s : u.getSoftwareList()) {
                Model.Software known = d.software.get(s.getPackage());
                String pending = known == null || known.getPendingVersion().equals(s.getInstalledVersion())
                        ? "" : known.getPendingVersion();
                d.software.put(s.getPackage(), s.toBuilder().setPendingVersion(pending).build());
            }
            mServer.changed(x, locationById(x.session.account, d.locationId));
            out.setHardware(hardwareProto(d));
        }
        return Hardware.HardwareResponse.newBuilder().setUpdate(out).build();
    }

    /** Commands from one client are relayed to the account's other clients. */
    void control(Exchange x, List<Control.ControlRequest> requests, Api.Response.Builder out) {
        for (Control.ControlRequest c : requests) {
            if (locationById(x.session.account, c.getLocationId()) == null) {
                out.setError(fault(FAULT_NOT_FOUND, "unknown location"));
                continue;
            }
            x.controls.add(Model.ControlBroadcast.newBuilder()
                    .setRequestId(mServer.nextId())
                    .setCounter(c.getCounter())
                    .setRequesterLocalId(c.getRequesterLocalId())
                    .setTargetLocalId(c.getTargetLocalId())
                    .setState(c.getState())
                    .setOffset(c.getOffset())
                    .setCommand(c.getCommand())
                    .setTag(c.getTag())
                    .build());
        }
    }

    Model.Device deviceProto(DeviceRecord d, LocationRecord l) {
        Model.Device.Builder b = Model.Device.newBuilder()
                .setDeviceId(d.deviceId)
                .setLocalId(d.localId)
                .setCreatedAt(d.createdAt)
                .setName(d.name)
                .setConfigVersion(d.configVersion)
                .setDeployedVersion(d.deployedVersion)
                .setUpToDateCounter(d.upToDateCounter)
                .setStatus(d.status)
                .setReachability(d.reachability)
                .setLastSeen(d.lastSeen)
                .setHardware(hardwareProto(d))
                .addKeys(key(Model.Key.Kind.KindSetup, d.setupKey))
                .addKeys(key(Model.Key.Kind.KindBroadcastCommand, d.commandKey))
                .addKeys(key(Model.Key.Kind.KindAdvertisement, d.advertisementKey));
        for (DeviceRecord.SensorRecord s : d.sensors) {
            Model.DeviceSensor.Builder sensor = Model.DeviceSensor.newBuilder()
                    .setSensorId(s.sensorId)
                    .setOffset(s.offset)
                    .setName(s.name)
                    .setIcon(s.icon)
                    .setCounter(s.counter)
                    .setInstant(s.instant)
                    .setVoltage(s.voltage)
                    .setRelayStateValue(s.relayState)
                    .setOutletStateValue(s.outletState)
                    .addAllLocks(s.locks);
            for (RuleRecord r : l.rules.values()) {
                if (r.sensorIds.contains(s.sensorId)) {
                    sensor.addRules(r.rule.getRuleId());
                }
            }
            b.addSensors(sensor);
        }
        return b.build();
    }

    private static Model.Hardware hardwareProto(DeviceRecord d) {
        Model.Hardware.Builder b = Model.Hardware.newBuilder()
                .setHardwareId(d.hardwareId)
                .setModel(d.model)
                .setRevision("1")
                .setSerial(d.serial)
                .addMacs(mac(d.commMac, Model.MACAddress.Purpose.Communication));
        if (d.setupMac != null) {
            b.addMacs(mac(d.setupMac, Model.MACAddress.Purpose.Setup));
        }
        b.addAllSoftware(d.software.values());
        return b.build();
    }

    private static Model.MACAddress mac(String mac, Model.MACAddress.Purpose purpose) {
        String[] octets = mac.split(":");
        byte[] address = new byte[octets.length];
        for (int i = 0; i < octets.length; i++) {
            address[i] = (byte) Integer.parseInt(octets[i], 16);
        }
        return Model.MACAddress.newBuilder()
                .setAddress(ByteString.copyFrom(address))
                .setType(Model.MACAddress.Type.Bluetooth)
                .setPurpose(purpose)
                .build();
    }

    /** A bound device of the account, live or deleted. */
    DeviceRecord deviceById(AccountRecord a, long deviceId) {
        for (LocationRecord l : a.locations) {
            for (DeviceRecord d : l.devices) {
                if (d.deviceId == deviceId) {
                    return d;
                }
            }
        }
        return null;
    }

    private static DeviceRecord liveDevice(LocationRecord l, long deviceId) {
        for (DeviceRecord d : l.devices) {
            if (d.deviceId == deviceId && !d.deleted) {
                return d;
            }
        }
        return null;
    }

    /** Something the plug must be told changed: it needs its config deployed again. */
    private static void newConfig(DeviceRecord d) {
        d.configVersion++;
        d.status = Model.DeviceConfigurationStatus.DeviceConfigurationStatusUnconfigured;
    }

    // MARK: Binding, for CloudSetup and CloudServer.bindPlug

    /** Gives an unbound plug its identity in a location; it is listed there once the plug acknowledges. */
    void assignDevice(DeviceRecord d, LocationRecord l) {
        d.deviceId = mServer.nextId();
        d.localId = l.nextLocalId++;
        d.locationId = l.id;
        d.name = "Smart Plug";
        d.createdAt = now();
        d.commandKey = mServer.randomBytes(32);
        d.advertisementKey = mServer.randomBytes(16);
        d.locationLocalId = LOCATION_LOCAL_ID;
        d.locationCommandKey = l.commandKey;
        d.locationAdvertisementKey = l.advertisementKey;
        d.configVersion = 1;
        d.deployedVersion = 0;
        for (DeviceRecord.SensorRecord s : d.sensors) {
            s.sensorId = mServer.nextId();
            s.name = d.sensors.size() == 1 ? "Outlet" : "Outlet " + (s.offset + 1);
        }
    }

    /** The plug acknowledged its bind: it is now a device of the location. */
    void completeBind(Exchange x, DeviceRecord d, LocationRecord l) {
        d.bound = true;
        d.deployedVersion = d.configVersion;
        d.status = Model.DeviceConfigurationStatus.DeviceConfigurationStatusConfigured;
        d.reachability = Model.Reachability.ReachabilityReachable;
        d.lastSeen = now();
        l.devices.add(d);
        mServer.changed(x, l);
    }

    /** The plug is reset (or known to be): the account's location no longer lists it. */
    void unbind(Exchange x, DeviceRecord d) {
        LocationRecord l = locationById(x.session.account, d.locationId);
        if (l != null) {
            setRoom(l, d, null);
            l.devices.remove(d);
            for (RuleRecord r : l.rules.values()) {
                for (DeviceRecord.SensorRecord s : d.sensors) {
                    r.sensorIds.remove(s.sensorId);
                }
            }
            mServer.changed(x, l);
        }
        d.reset();
    }

    /** The plug took the config of this version. */
    void configDeployed(Exchange x, DeviceRecord d, long version) {
        d.deployedVersion = version;
        if (d.deployedVersion >= d.configVersion) {
            d.status = Model.DeviceConfigurationStatus.DeviceConfigurationStatusConfigured;
        }
        mServer.changed(x, locationById(x.session.account, d.locationId));
    }

    LocationRecord locationOf(Exchange x, long locationId) {
        return locationById(x.session.account, locationId);
    }

    boolean ownsPlug(Exchange x, DeviceRecord d) {
        return locationById(x.session.account, d.locationId) != null;
    }
}
