package net.milator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.game.SinglePlayer;

/** Run-side helper of LootAnvilTest: Dev uses chests and an anvil as a player does, and the tests read what he got. */
public final class LootAnvilRun {
    /** Dev uses the block at pos (the server side of the use key on it) and gets the menu it opens. */
    static Object use(SinglePlayer game, ServerLevel level, BlockPos pos) {
        ServerPlayer dev = game.player();
        dev.f_8941_.m_7179_(dev, level, dev.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return dev.f_36096_;
    }

    /** The ids and counts of the stacks in the chest menu Dev has open. */
    static List<String> chestItems(SinglePlayer game) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 27; i++) {
            ItemStack stack = game.player().f_36096_.f_38839_.get(i).m_7993_();
            if (!stack.m_41619_()) out.add(id(stack) + " x" + stack.m_41613_());
        }
        game.player().m_6915_();
        return out;
    }

    /** The stack's item id, as it is saved ("" when empty). */
    static String id(ItemStack stack) { return stack.m_41619_() ? "" : stack.m_41739_(new CompoundTag()).m_128461_("id"); }

    /** The first supply chest the Quantum chamber's maze generates, opened by Dev: its position and what was in it. */
    public static Object quantumSupplies(SinglePlayer game) {
        ServerLevel chamber = game.player().f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("sbs", "quantum_chamber")));
        for (int cx = 0; cx < 16; cx++) for (int cz = 0; cz < 16; cz++) {
            BlockPos pos = new BlockPos(cx * 16 + 6, 65, cz * 16 + 6);
            if (!chamber.m_8055_(pos).m_60713_(Blocks.f_50087_)) continue;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("menu", use(game, chamber, pos).getClass().getSimpleName());
            out.put("items", chestItems(game));
            return out;
        }
        return null;
    }

    /** For each vanilla chest table, chests with seeds 1, 2, ... opened by Dev until one holds an item of the mod: that seed and the mod's items. */
    public static Object vanillaChests(SinglePlayer game) {
        ServerLevel level = game.player().m_284548_();
        BlockPos pos = new BlockPos(3, 64, 3);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String table : List.of("ancient_city", "buried_treasure", "desert_pyramid", "simple_dungeon")) {
            for (int seed = 1; seed <= 400 && !out.containsKey(table); seed++) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
                // Seeds spread as the game's position hashes are: java.util.Random's first draw barely moves between small seeds.
                ((RandomizableContainerBlockEntity) level.m_7702_(pos)).m_59626_(new ResourceLocation("minecraft", "chests/" + table), seed * 0x9E3779B97F4A7C15L);
                use(game, level, pos);
                List<String> mod = chestItems(game).stream().filter(item -> item.startsWith("sbs:")).toList();
                if (!mod.isEmpty()) out.put(table, seed + " " + mod);
            }
        }
        return out;
    }

    /** Dev, with 10 levels, puts a heat gun in an anvil with the wrong material, then with amethyst shards, and shift-clicks the result. */
    public static Object anvil(SinglePlayer game) {
        ServerPlayer dev = game.player();
        ServerLevel level = dev.m_284548_();
        BlockPos pos = new BlockPos(0, 64, 3);
        level.m_7731_(pos, Blocks.f_50322_.m_49966_(), 3);
        dev.m_6749_(10);
        AnvilMenu anvil = (AnvilMenu) use(game, level, pos);
        anvil.f_38839_.get(0).m_5852_(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", "heat_gun"))));
        anvil.f_38839_.get(1).m_5852_(new ItemStack(Items.f_42418_));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("wrongMaterial", id(anvil.f_38839_.get(2).m_7993_()));
        anvil.f_38839_.get(1).m_5852_(new ItemStack(Items.f_151049_, 3));
        out.put("cost", anvil.m_39028_());
        anvil.m_150399_(2, 0, ClickType.QUICK_MOVE, dev);
        ItemStack gun = dev.m_150109_().f_35974_.stream().filter(stack -> !stack.m_41619_()).findFirst().orElse(ItemStack.f_41583_);
        List<Component> tooltip = new ArrayList<>();
        gun.m_41720_().m_7373_(gun, level, tooltip, null);
        out.put("taken", id(gun) + " " + tooltip.get(1).getString());
        out.put("levels", dev.f_36078_);
        out.put("left", id(anvil.f_38839_.get(0).m_7993_()));
        out.put("material", anvil.f_38839_.get(1).m_7993_().m_41613_());
        return out;
    }
}
