// Stand-in for the Paper API: a 16 x 16 column of a world, holding plug-in tickets.
package org.bukkit;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public final class Chunk {
    private final Set<Plugin> tickets = new HashSet<>();

    /** True only when the plug-in had no ticket here yet. */
    public boolean addPluginChunkTicket(Plugin plugin) {
        // Paper throws here for a disabled plug-in.
        return tickets.add(plugin);
    }

    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }

    public Set<Plugin> getPluginChunkTickets() {
        return Set.copyOf(tickets);
    }
}
