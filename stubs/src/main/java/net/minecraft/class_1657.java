// Stand-in for Minecraft's PlayerEntity (class_1657): not the real class; only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class class_1657 extends class_1297 {
    /** Stand-in only: every chat line this player was sent, in order. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    protected class_1657() {
    }

    protected class_1657(UUID uuid) {
        super(uuid);
    }

    /** sendMessage(Text, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }
}
