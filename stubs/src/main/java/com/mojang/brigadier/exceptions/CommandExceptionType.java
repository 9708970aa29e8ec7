// Stand-in for Brigadier's CommandExceptionType: not the real interface.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
