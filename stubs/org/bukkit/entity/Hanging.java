// Stand-in for the Paper API: an entity hanging on a block face.
package org.bukkit.entity;

import org.bukkit.Location;

public class Hanging extends Entity {
    public Hanging(Location location) {
        super(location);
    }
}
