// Stand-in for the Paper API: fired by the stand-in server after each tick.
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

public class ServerTickEndEvent extends Event {
    private final double tickDuration;

    public ServerTickEndEvent(double tickDuration) {
        this.tickDuration = tickDuration;
    }

    /** Length of the tick in milliseconds. */
    public double getTickDuration() {
        return tickDuration;
    }
}
