// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity, with the
// container and menu part of BaseContainerBlockEntity): a container block entity whose loot table, once set, is rolled
// into it the first time it is opened or its contents are read.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    @Nullable protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public void m_59626_(ResourceLocation lootTable, long seed) { this.f_59605_ = lootTable; this.f_59606_ = seed; }

    /** getItems */
    protected abstract List<ItemStack> m_7086_();
    /** createMenu for a player allowed to open it. */
    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory);
    /** getDefaultName */
    protected abstract Component m_6820_();

    /** unpackLootTable: rolls the loot table into the container once (seed 0 draws from the level's random). */
    public void m_59640_(@Nullable Player player) {
        // The player is ignored here; Minecraft adds a non-null player and their luck to the loot
        // context and fires the generate-loot advancement trigger.
        if (f_59605_ == null || f_58857_ == null || f_58857_.m_7654_() == null) return;
        var table = f_58857_.m_7654_().m_278653_().m_278676_(f_59605_);
        f_59605_ = null;
        RandomSource random = f_59606_ == 0L ? f_58857_.f_46441_ : RandomSource.m_216335_(f_59606_);
        table.fill(this, new LootContext((ServerLevel) f_58857_, random, Map.of(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_)), null));
    }

    @Override public Component m_5446_() { return m_6820_(); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        m_59640_(inventory.f_35978_);
        return m_6555_(id, inventory);
    }

    @Override public int m_6643_() { return m_7086_().size(); }
    @Override public boolean m_7983_() {
        m_59640_(null);
        for (ItemStack stack : m_7086_()) if (!stack.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int index) {
        m_59640_(null);
        return m_7086_().get(index);
    }
    @Override public ItemStack m_7407_(int index, int count) {
        ItemStack taken = m_8020_(index).m_41620_(count);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }
    @Override public ItemStack m_8016_(int index) {
        m_59640_(null);
        return m_7086_().set(index, ItemStack.f_41583_);
    }
    @Override public void m_6836_(int index, ItemStack stack) {
        m_59640_(null);
        // Minecraft also cuts a stack above the maximum stack size down to it; this stub does not.
        m_7086_().set(index, stack);
        m_6596_();
    }
    /**
     * Always true; Minecraft's chest requires the block entity still in place and the player
     * within eight blocks.
     */
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() {
        m_59640_(null);
        m_7086_().replaceAll(stack -> ItemStack.f_41583_);
    }
}
