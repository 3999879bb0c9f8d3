// Stand-in for the Paper API: fired by the stand-in world when a chunk's entities are loaded.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Carries no chunk, unlike Bukkit's, which extends ChunkEvent.
 */
public class EntitiesLoadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) {
        this.entities = List.copyOf(entities);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
