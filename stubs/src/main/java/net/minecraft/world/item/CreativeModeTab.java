// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.CreativeModeTab): only what is called.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private Collection<ItemStack> displayItems = new ArrayList<>();
    private Collection<ItemStack> displayItemsSearchTab = new LinkedHashSet<>();

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = generator;
    }

    public static Builder builder() { return new Builder(); }


    /** buildContents: runs the generator into the tab and search lists. */
    public void m_269498_(ItemDisplayParameters parameters) {
        List<ItemStack> tab = new ArrayList<>();
        List<ItemStack> search = new ArrayList<>();
        // Every stack goes in as it is given: the game skips items whose features are not enabled,
        // throws on a stack already in the tab, and keeps a single copy of each stack in the
        // search list.
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> {
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) tab.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) search.add(stack);
        });
        this.displayItems = tab;
        this.displayItemsSearchTab = search;
    }

    public Collection<ItemStack> m_260957_() { return displayItems; }
    public Collection<ItemStack> m_261235_() { return displayItemsSearchTab; }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (parameters, output) -> {};

        public Builder m_257941_(Component title) { this.displayName = title; return this; }
        public Builder m_257737_(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(displayName, iconGenerator, generator); }
    }

    public record ItemDisplayParameters(FeatureFlagSet f_268709_, boolean f_268429_, HolderLookup.Provider f_268485_) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
    }
}
