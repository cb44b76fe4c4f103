/*
 * Links a client to a location, holding the location-client ID, the client's own ID and the
 * client's local ID within that location, all refreshed from protobuf by read. Getters copy fields
 * under the read lock, and update rewrites all three under the write lock. The constructor calls
 * read without locking, before the object is shared. Location uses the location-client ID to
 * detect removals and the client ID in its JSON.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;

public class LocationClient extends LockableEntity {
    private ID _clientId;
    private ID _locationClientId;
    private int _localId;

    LocationClient(com.veldanex.protocol.Model.LocationClient proto) {
        read(proto);
    }

    ID clientId() {
        _lock.readLock().lock();
        ID id = _clientId;
        _lock.readLock().unlock();
        return id;
    }

    ID locationClientId() {
        _lock.readLock().lock();
        ID id = _locationClientId;
        _lock.readLock().unlock();
        return id;
    }

    int localId() {
        _lock.readLock().lock();
        int id = _localId;
        _lock.readLock().unlock();
        return id;
    }

    public void update(com.veldanex.protocol.Model.LocationClient proto) {
        _lock.writeLock().lock();
        read(proto);
        _lock.writeLock().unlock();
    }

    void read(com.veldanex.protocol.Model.LocationClient proto) {
        _locationClientId = new ID(proto.getLocationClientId());
        // The client ID comes from the client message nested inside the location-client message.
        _clientId = new ID(proto.getClient().getClientId());
        _localId = proto.getClientLocalId();
    }
}
