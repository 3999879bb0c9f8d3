// Stand-in for the Paper API: base of all events.
package org.bukkit.event;

/**
 * Bukkit events must also supply getHandlers; this stub needs none.
 */
public abstract class Event {
}
