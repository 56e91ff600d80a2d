// Stand-in for Brigadier (com.mojang.brigadier.Message): only what is called.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
