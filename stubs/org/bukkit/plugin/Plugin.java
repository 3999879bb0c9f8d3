// Stand-in for the Paper API: what the server and other code know of a plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
