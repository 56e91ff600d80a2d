// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandExceptionType): only what is called.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
