// Stand-in for the Paper API: who runs a command, as whom, and where.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/**
 * A plain class here; Paper's CommandSourceStack is an interface.
 */
public final class CommandSourceStack {
    private final Location location;
    private final CommandSender sender;
    private final Entity executor;

    public CommandSourceStack(Location location, CommandSender sender, Entity executor) {
        this.location = location;
        this.sender = sender;
        this.executor = executor;
    }

    public Location getLocation() {
        return location;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Entity getExecutor() {
        return executor;
    }
}
