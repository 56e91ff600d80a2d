// Stand-in for Minecraft 1.20.1 (net.minecraft.core.HolderSet): only what is called.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int m_203632_();
    Holder<T> m_203662_(int index);
    Stream<Holder<T>> m_203614_();
    /** contains */
    boolean m_203333_(Holder<T> holder);

    /** direct: a set of the given holders. */
    @SafeVarargs static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }


    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        @Override public int m_203632_() { return contents.size(); }
        @Override public Holder<T> m_203662_(int index) { return contents.get(index); }
        @Override public Stream<Holder<T>> m_203614_() { return contents.stream(); }
        /** The holder, or one of its key (the stand-in's references are made per file, not shared). */
        @Override public boolean m_203333_(Holder<T> holder) {
            return contents.stream().anyMatch(h -> h == holder || holder.m_203543_().isPresent() && h.m_203543_().equals(holder.m_203543_()));
        }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    /**
     * A tag's entries. The stand-in lists none (it has no registry of biomes to bind them from); whether a holder is in the
     * tag is asked of the tag's file by the holder's key.
     */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        Named(TagKey<T> key) { this.key = key; }
        @Override public int m_203632_() { return 0; }
        @Override public Holder<T> m_203662_(int index) { throw new IndexOutOfBoundsException(index); }
        @Override public Stream<Holder<T>> m_203614_() { return Stream.empty(); }
        @Override public boolean m_203333_(Holder<T> holder) { return holder.m_203543_().map(k -> TagKey.contains(key, k.m_135782_())).orElse(false); }
        @Override public Iterator<Holder<T>> iterator() { return List.<Holder<T>>of().iterator(); }
        @Override public String toString() { return "Named[" + key + "]"; }
    }
}
