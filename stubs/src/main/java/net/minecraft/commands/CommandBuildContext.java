// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.CommandBuildContext): only what is called.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext {
    static CommandBuildContext m_255112_(HolderLookup.Provider provider) { return new CommandBuildContext() {}; }
}
