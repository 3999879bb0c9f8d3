// Stand-in for Brigadier: runs and completes typed lines against the registered trees.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null, List.of());

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        // Splits on runs of spaces, so no argument can hold a space; Brigadier also reads quoted
        // and greedy strings.
        CommandNode<S> node = find(root, input.strip().split(" +"), 0, source, args, error);
        if (node == null) {
            throw error[0] != null ? error[0] : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** Depth first, backing off where a branch does not fit. */
    private CommandNode<S> find(CommandNode<S> node, String[] words, int i, S source, Map<String, Object> args,
                                CommandSyntaxException[] error) {
        if (i == words.length) return node.getCommand() != null ? node : null;
        for (CommandNode<S> child : node.relevant(words[i], source)) {
            Object value;
            try {
                value = child.parse(words[i]);
            } catch (CommandSyntaxException e) {
                error[0] = e;
                continue;
            }
            if (child.isArgument()) args.put(child.getName(), value);
            CommandNode<S> found = find(child, words, i + 1, source, args, error);
            if (found != null) return found;
            if (child.isArgument()) args.remove(child.getName());
        }
        return null;
    }

    /** Completions of the last (partial) word of {@code input}. */
    public List<String> complete(String input, S source) {
        List<String> out = new ArrayList<>();
        collect(root, input.stripLeading().split(" ", -1), 0, source, new HashMap<>(), out);
        return out;
    }

    private void collect(CommandNode<S> node, String[] words, int i, S source, Map<String, Object> args,
                         List<String> out) {
        if (i == words.length - 1) {
            for (CommandNode<S> child : node.usable(source)) {
                // Literal names match the typed start case-sensitively; Brigadier compares in
                // lower case.
                if (!child.isArgument() && child.getName().startsWith(words[i])) {
                    out.add(child.getName());
                } else if (child.getSuggestions() != null) {
                    try {
                        out.addAll(child.getSuggestions().getSuggestions(new CommandContext<>(source, args),
                                new SuggestionsBuilder(words[i])).join().getList());
                    } catch (CommandSyntaxException e) {
                        // no suggestions from this argument
                    }
                }
            }
            return;
        }
        for (CommandNode<S> child : node.relevant(words[i], source)) {
            try {
                Object value = child.parse(words[i]);
                    if (child.isArgument()) args.put(child.getName(), value);
                collect(child, words, i + 1, source, args, out);
                if (child.isArgument()) args.remove(child.getName());
            } catch (CommandSyntaxException e) {
                // this branch does not fit the words typed so far
            }
        }
    }
}
