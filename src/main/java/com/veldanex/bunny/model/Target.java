/*
 * Common interface for addressable entities exposing IDs, location, entity type and command key.
 */
package com.veldanex.bunny.model;

import com.veldanex.bunny.utility.ID;

public interface Target {
   ID getID ();

   int getLocalID ();

   Location getLocation ();

   com.veldanex.protocol.Model.EntityType getEntityType ();
   Key getCommandKey ();
}
