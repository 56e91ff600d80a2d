// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.SharedSuggestionProvider): only what is called.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> m_5982_();
    boolean m_6761_(int level);

    static boolean m_82954_(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) if (m_82954_(remaining, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) if (m_82954_(remaining, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : values) {
            // Looser than the game, which tests the full id only if the input has a colon, else
            // the namespace, or the path only in the minecraft namespace.
            if (m_82954_(remaining, id.m_135815_()) || m_82954_(remaining, id.m_135827_()) || m_82954_(remaining, id.toString())) builder.suggest(id.toString());
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> values, SuggestionsBuilder builder) {
        return m_82926_(values::iterator, builder);
    }
}
