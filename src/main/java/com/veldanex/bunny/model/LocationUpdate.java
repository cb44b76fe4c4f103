/*
 * Result of one Location reconciliation: for each kind of child, the objects that appeared and the
 * objects that disappeared since the previous snapshot. All lists start empty and are public, so
 * Location fills them directly. Removed entries are the old objects as they stood before being
 * dropped.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.device.Device;

import java.util.ArrayList;

public class LocationUpdate {
    public Location location;
    public ArrayList<Device> addedDevices = new ArrayList<>();
    public ArrayList<Device> removedDevices = new ArrayList<>();
    /**
     * Deleted devices have their own pair of lists. A device that moves into the deleted list
     * appears in removedDevices and, as a newly built object, in addedDeletedDevices.
     */
    public ArrayList<Device> addedDeletedDevices = new ArrayList<>();
    public ArrayList<Device> removedDeletedDevices = new ArrayList<>();
    public ArrayList<Sensor> addedSensors = new ArrayList<>();
    public ArrayList<Sensor> removedSensors = new ArrayList<>();
    public ArrayList<Room> addedRooms = new ArrayList<>();
    public ArrayList<Room> removedRooms = new ArrayList<>();
    public ArrayList<Zone> addedZones = new ArrayList<>();
    public ArrayList<Zone> removedZones = new ArrayList<>();
    public ArrayList<Group> addedGroups = new ArrayList<>();
    public ArrayList<Group> removedGroups = new ArrayList<>();
    public ArrayList<Rule> addedRules = new ArrayList<>();
    public ArrayList<Rule> removedRules = new ArrayList<>();
    public ArrayList<LocationClient> addedLocationClients = new ArrayList<>();
    public ArrayList<LocationClient> removedLocationClients = new ArrayList<>();

    public LocationUpdate(Location location) {
        this.location = location;
    }
}
