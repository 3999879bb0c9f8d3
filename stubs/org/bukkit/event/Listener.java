// Stand-in for the Paper API: marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
