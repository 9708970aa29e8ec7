// Stand-in for Minecraft's Entity (class_1297): not the real class; only the members this mod calls.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
    private final UUID uuid;

    protected class_1297() {
        this(UUID.randomUUID());
    }

    protected class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }
}
