// Stand-in for Brigadier's Message: not the real interface.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
