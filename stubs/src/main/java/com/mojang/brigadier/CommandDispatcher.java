// Stand-in for Brigadier's CommandDispatcher: not the real class; parses a typed line by walking the command tree.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /**
     * Runs the command typed as input (no leading '/'). Throws "Unknown or incomplete command" when
     * nothing matches or the matched node has no executes, "Incorrect argument for command" when the
     * input goes on past what matched, or the one parse error of an argument.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new LinkedHashMap<>(), null, false);
        StringReader reader = new StringReader(input);
        reader.setCursor(parse.cursor);
        if (reader.canRead()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            throw (parse.matched ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()).createWithContext(reader);
        }
        if (parse.command == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        // The matched command runs once with the arguments collected on the best path. Brigadier's
        // execute also runs redirect and fork targets, which this stub does not have.
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, Map<String, Object> arguments,
                                Command<S> command, boolean matched) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        // Unlike Brigadier, no child is skipped for a failed requirement, because nodes here have
        // no requirement and the source never reaches the parse. Redirects are never followed
        // either.
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                try {
                    child.parse(reader, childArguments);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, childArguments, child.getCommand(), true));
            } else {
                potentials.add(new Parse<>(childArguments, child.getCommand(), true, reader.getCursor(), List.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new Parse<>(arguments, command, matched, original.getCursor(), errors);
        }
        // Best first: the one that read the whole input, then the one without errors.
        int length = original.getTotalLength();
        potentials.sort(Comparator.<Parse<S>>comparingInt(p -> p.cursor < length ? 1 : 0).thenComparingInt(p -> p.errors.isEmpty() ? 0 : 1));
        return potentials.get(0);
    }

    private record Parse<S>(Map<String, Object> arguments, Command<S> command, boolean matched, int cursor,
                            List<CommandSyntaxException> errors) {
    }
}
