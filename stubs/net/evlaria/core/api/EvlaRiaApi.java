// Stand-in for the EvlaRia core plug-in (the maker's own other plug-in, which cannot be had): owns the
// /build root command, the messages and the client of the EvlaRia service.
package net.evlaria.core.api;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.nio.file.Path;

import net.evlaria.core.http.ApiClient;
import net.evlaria.core.i18n.Messages;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class EvlaRiaApi {
    private static EvlaRiaApi instance;

    private final Server server;
    private final CommandNode<CommandSourceStack> build = Commands.literal("build").build();
    private final Messages messages = new Messages();
    private final ApiClient apiClient = new ApiClient(Path.of(System.getProperty("evlaria.builds", "builds")));

    private EvlaRiaApi(Server server) {
        this.server = server;
        server.getDispatcher().getRoot().addChild(build);
    }

    /** The core of the running server; build files are read from the folder set by -Devlaria.builds. */
    public static synchronized EvlaRiaApi get() {
        if (instance == null || instance.server != Bukkit.getServer()) instance = new EvlaRiaApi(Bukkit.getServer());
        return instance;
    }

    /** Puts the tree under /build, in place of one of the same name. */
    public void registerSubcommand(Plugin plugin, LiteralArgumentBuilder<CommandSourceStack> tree) {
        build.addChild(tree.build());
    }

    public Messages messages() {
        return messages;
    }

    public ApiClient apiClient() {
        return apiClient;
    }
}
