// Stand-in for Forge 47 (net.minecraftforge.common.ForgeHooks): only what is called.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeHooks {
    /** The global loot modifiers the data lists (Forge keeps them in its internal handler), read at each data reload. */
    public static final LootModifierManager LOOT_MODIFIERS = new LootModifierManager();

    /** Fires BlockEvent.BreakEvent; returns -1 when the break is refused, else the experience to drop. */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer entityPlayer, BlockPos pos) {
        if (gameType == GameType.SPECTATOR) return -1;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), entityPlayer);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : event.getExpToDrop();
    }

    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock evt = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(evt);
        return evt;
    }

    /** Posts LootTableLoadEvent for a table as it loads; a cancelled event leaves the empty table. */
    public static LootTable loadLootTable(ResourceLocation name, LootTable table) {
        if (table == LootTable.f_79105_) return table;
        LootTableLoadEvent event = new LootTableLoadEvent(name, table);
        if (MinecraftForge.EVENT_BUS.post(event)) return LootTable.f_79105_;
        event.getTable().setLootTableId(name);
        return event.getTable();
    }

    /** Passes rolled loot through every global loot modifier, with the table's id as the context's queried id. */
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        context.setQueriedLootTableId(lootTableId);
        for (IGlobalLootModifier modifier : LOOT_MODIFIERS.getAllLootMods()) generatedLoot = modifier.apply(generatedLoot, context);
        return generatedLoot;
    }
}
