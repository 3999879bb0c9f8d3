// Stand-in for Brigadier: one node of a command tree, a literal word (no type) or an argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
        children.forEach(this::addChild);
    }

    /** Adds a child; one with the same name is replaced. */
    public void addChild(CommandNode<S> child) {
        // Replaces outright; Brigadier merges a same-named node's command and children into the
        // old one.
        children.put(child.name, child);
    }

    /** Children the source may use. */
    public List<CommandNode<S>> usable(S source) {
        return children.values().stream().filter(c -> c.requirement.test(source)).toList();
    }

    /** The literal child named {@code word} alone if there is one, else the arguments; those the source may use. */
    public List<CommandNode<S>> relevant(String word, S source) {
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null) {
            return literal.requirement.test(source) ? List.of(literal) : List.of();
        }
        return usable(source).stream().filter(c -> c.type != null).toList();
    }

    /** The parsed value of {@code word}; a literal is only asked for its own name. */
    public Object parse(String word) throws CommandSyntaxException {
        return type == null ? word : type.parse(word);
    }

    public String getName() {
        return name;
    }

    public boolean isArgument() {
        return type != null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }
}
