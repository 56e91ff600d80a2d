// Stand-in for Brigadier (com.mojang.brigadier.context.SuggestionContext): only what is called.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) { this.parent = parent; this.startPos = startPos; }
}
