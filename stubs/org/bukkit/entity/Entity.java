// Stand-in for the Paper API: an entity in a world, with persistent data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Gives each entity a random id, a data container and a location it keeps until a subclass changes
 * it.
 */
public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    protected Location location;
    private boolean persistent = true;

    public Entity(Location location) {
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /**
     * Stored only: non-persistent entities still leave and return with their chunk, whereas Paper
     * does not save them.
     */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void remove() {
        getWorld().removeEntity(this);
    }
}
