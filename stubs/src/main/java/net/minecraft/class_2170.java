// Stand-in for Minecraft's CommandManager (class_2170): not the real class; only the members this mod calls.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    private final CommandDispatcher<class_2168> field_9832 = new CommandDispatcher<>();

    /** Unlike the game, no vanilla commands: mods add theirs through CommandRegistrationCallback. */
    public class_2170(class_5364 environment, class_7157 registryAccess) {
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() {
        return field_9832;
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * executeWithPrefix: runs a typed command (a leading '/' is dropped). Errors go to the source as
     * in the game: the message, then the input up to the error and "<--[HERE]". Returns 0 on error.
     */
    public int method_44252(class_2168 source, String command) {
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            return field_9832.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int i = Math.min(e.getInput().length(), e.getCursor());
                source.method_9213(class_2561.method_43470((i > 10 ? "..." : "") + e.getInput().substring(Math.max(0, i - 10), i)
                        + e.getInput().substring(i) + "<--[HERE]"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    /** RegistrationEnvironment */
    public enum class_5364 {
        /** INTEGRATED */
        field_25421
    }
}
