// Stand-in for the Paper API: permissions and event listeners of the plug-ins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * Keeps permissions by name and event handlers in registration order; callEvent invokes each
 * handler whose parameter type matches the event, with no priorities, unlike Paper, which orders
 * handlers by EventPriority.
 */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    /** Every public {@link EventHandler} method taking one event, anonymous listener classes included. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, while Paper also finds non-public handlers
        // declared in the listener class.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public void unregisterEvents(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger(h.plugin().getName()).log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName(), e.getCause() == null ? e : e.getCause());
            }
        }
    }
}
