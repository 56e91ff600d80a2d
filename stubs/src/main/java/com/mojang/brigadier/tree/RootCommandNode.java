// Stand-in for Brigadier (com.mojang.brigadier.tree.RootCommandNode): only what is called.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, c -> true, null, s -> Collections.singleton(s.getSource()), false); }

    @Override public String getName() { return ""; }
    @Override public String getUsageText() { return ""; }
    @Override public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) {}
    @Override public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) { return Suggestions.empty(); }
    @Override protected boolean isValidInput(String input) { return false; }
    @Override public ArgumentBuilder<S, ?> createBuilder() { throw new IllegalStateException("Cannot convert root into a builder"); }
    @Override protected String getSortedKey() { return ""; }
    @Override public Collection<String> getExamples() { return Collections.emptyList(); }
    @Override public String toString() { return "<root>"; }
}
