/*
 * Builds the Brigadier trees for import, undo, statue and maps, each hidden behind its permission
 * node through requires, and returns them for the plugin to register. Each executes handler only
 * pulls arguments and a position out of the context and forwards them to the matching service on
 * the plugin, which does the work and messaging. Positions come from here(), which prefers the
 * executing entity over the source location, so an invocation run as another entity acts where
 * that entity stands.
 */
package net.evlaria.bridge.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import net.evlaria.bridge.EvlaRiaBridge;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** All subcommand trees registered through the core API. */
public final class BridgeCommands {

    /**
     * A literal node, so the flag must be typed exactly and only as the last token of an import
     * form.
     */
    public static final String REPLACE_AIR = "--replace-air";

    private final EvlaRiaBridge plugin;

    public BridgeCommands(EvlaRiaBridge plugin) {
        this.plugin = plugin;
    }

    public List<LiteralArgumentBuilder<CommandSourceStack>> all() {
        // List order is the order the trees are registered in.
        return List.of(importCommand(), undoCommand(), statueCommand(), mapsCommand());
    }

    LiteralArgumentBuilder<CommandSourceStack> importCommand() {
        // The requires check hides the whole tree, cancel included; because Brigadier prefers a
        // matching literal, the word "cancel" always means cancel and never a build code.
        return Commands.literal("import")
                .requires(src -> src.getSender().hasPermission(EvlaRiaBridge.PERM_IMPORT))
                .then(Commands.literal("cancel")
                        .executes(ctx -> {
                            plugin.imports().cancel(ctx.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                // <code> — paste at my position; <code> here — same, explicit
                .then(Commands.argument("code", StringArgumentType.word())
                        .executes(ctx -> importHere(ctx, false))
                        .then(Commands.literal(REPLACE_AIR)
                                .executes(ctx -> importHere(ctx, true)))
                        .then(Commands.literal("here")
                                .executes(ctx -> importHere(ctx, false))
                                .then(Commands.literal(REPLACE_AIR)
                                        .executes(ctx -> importHere(ctx, true))))
                        // <code> <x> <y> <z>
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .executes(ctx -> importAt(ctx, false))
                                                .then(Commands.literal(REPLACE_AIR)
                                                        .executes(ctx -> importAt(ctx, true)))))));
    }

    /**
     * Shared by the bare and "here" forms; replaceAir is true only when the flag literal was
     * typed.
     */
    private int importHere(CommandContext<CommandSourceStack> ctx, boolean replaceAir) {
        plugin.imports().startImport(
                ctx.getSource().getSender(),
                StringArgumentType.getString(ctx, "code"),
                here(ctx.getSource()),
                replaceAir);
        return Command.SINGLE_SUCCESS;
    }

    private int importAt(CommandContext<CommandSourceStack> ctx, boolean replaceAir) {
        // Paste coordinates live in the sender's world.
        var world = here(ctx.getSource()).getWorld();
        // Integer arguments land on block corners, e.g. 10 64 -5 gives (10.0, 64.0, -5.0);
        // IntegerArgumentType does not accept relative "~" input.
        var at = new Location(world,
                IntegerArgumentType.getInteger(ctx, "x"),
                IntegerArgumentType.getInteger(ctx, "y"),
                IntegerArgumentType.getInteger(ctx, "z"));
        plugin.imports().startImport(
                ctx.getSource().getSender(),
                StringArgumentType.getString(ctx, "code"),
                at,
                replaceAir);
        return Command.SINGLE_SUCCESS;
    }

    LiteralArgumentBuilder<CommandSourceStack> undoCommand() {
        // Undo takes no arguments; which import to undo is left to the service.
        return Commands.literal("undo")
                .requires(src -> src.getSender().hasPermission(EvlaRiaBridge.PERM_UNDO))
                .executes(ctx -> {
                    plugin.imports().undo(ctx.getSource().getSender());
                    return Command.SINGLE_SUCCESS;
                });
    }

    LiteralArgumentBuilder<CommandSourceStack> statueCommand() {
        // Statue ids tab-complete from the live registry.
        SuggestionProvider<CommandSourceStack> ids = (ctx, b) -> {
            // Prefix match against the lowercased typed text; with nothing typed, every registered
            // id is suggested.
            for (String id : plugin.statues().registry().ids()) {
                if (id.startsWith(b.getRemainingLowerCase())) b.suggest(id);
            }
            return b.buildFuture();
        };
        // The list, remove and rotate literals take precedence over the code argument, so a build
        // code spelled like one of them runs that subcommand.
        return Commands.literal("statue")
                .requires(src -> src.getSender().hasPermission(EvlaRiaBridge.PERM_STATUE))
                .then(Commands.literal("list")
                        .executes(ctx -> {
                            plugin.statues().list(ctx.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("remove")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(ids)
                                .executes(ctx -> {
                                    plugin.statues().remove(ctx.getSource().getSender(),
                                            StringArgumentType.getString(ctx, "id"));
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("rotate")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(ids)
                                .then(Commands.argument("degrees",
                                                FloatArgumentType.floatArg(-3600f, 3600f))
                                        .executes(ctx -> {
                                            plugin.statues().rotate(ctx.getSource().getSender(),
                                                    StringArgumentType.getString(ctx, "id"),
                                                    FloatArgumentType.getFloat(ctx, "degrees"));
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                // <code> [scale] — spawn at my position
                .then(Commands.argument("code", StringArgumentType.word())
                        .executes(ctx -> statue(ctx, plugin.bridgeConfig().defaultStatueScale()))
                        .then(Commands.argument("scale", IntegerArgumentType.integer(1, 16))
                                .suggests((ctx, b) -> {
                                    // Only hints; any integer in range is accepted.
                                    b.suggest(4);
                                    b.suggest(16);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> statue(ctx,
                                        IntegerArgumentType.getInteger(ctx, "scale")))));
    }

    private int statue(CommandContext<CommandSourceStack> ctx, int scale) {
        plugin.statues().create(ctx.getSource().getSender(),
                StringArgumentType.getString(ctx, "code"), scale,
                here(ctx.getSource()));
        return Command.SINGLE_SUCCESS;
    }

    LiteralArgumentBuilder<CommandSourceStack> mapsCommand() {
        // The trailing frames literal selects frames mode; without it frames is false.
        return Commands.literal("maps")
                .requires(src -> src.getSender().hasPermission(EvlaRiaBridge.PERM_MAPS))
                .then(Commands.argument("code", StringArgumentType.word())
                        .executes(ctx -> maps(ctx, false))
                        .then(Commands.literal("frames")
                                .executes(ctx -> maps(ctx, true))));
    }

    private int maps(CommandContext<CommandSourceStack> ctx, boolean frames) {
        var sender = ctx.getSource().getSender();
        var executor = ctx.getSource().getExecutor();
        // A console run without an executor, or an executor that is not a player, is refused; the
        // message goes to the sender and 0 reports failure to Brigadier.
        if (!(executor instanceof Player player)) {
            plugin.send(sender, "bridge.error.players-only");
            return 0;
        }
        // Unlike the other handlers, maps receives the player entity rather than the sender.
        plugin.maps().create(player,
                StringArgumentType.getString(ctx, "code"), frames);
        return Command.SINGLE_SUCCESS;
    }

    /** The executing entity's location, or the source location when there is none. */
    static Location here(CommandSourceStack src) {
        // The executor is null when nothing runs the command as an entity, as from the console.
        Entity executor = src.getExecutor();
        return executor != null ? executor.getLocation() : src.getLocation();
    }
}
