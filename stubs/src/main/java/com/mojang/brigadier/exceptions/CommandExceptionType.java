// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandExceptionType): only what sbs calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
