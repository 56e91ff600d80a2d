package net.milator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import standin.game.SinglePlayer;

/** Run-side helper of CraftingTest: Dev fills a crafting table's grid and shift-clicks its result, as a player does. */
public final class CraftingRun {
    /**
     * Dev uses a crafting table, puts one of each item id in the grid's nine slots ("" leaves one empty) and shift-clicks
     * the result: what the result slot showed, what he got, and what the grid still holds.
     */
    static String craft(SinglePlayer game, String... grid) {
        ServerPlayer dev = game.player();
        BlockPos pos = new BlockPos(0, 64, 3);
        dev.m_284548_().m_7731_(pos, Blocks.f_50091_.m_49966_(), 3);
        CraftingMenu menu = (CraftingMenu) LootAnvilRun.use(game, dev.m_284548_(), pos);
        for (int i = 0; i < 9; i++)
            if (!grid[i].isEmpty()) menu.f_38839_.get(1 + i).m_5852_(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(grid[i]))));
        String shown = LootAnvilRun.id(menu.f_38839_.get(0).m_7993_());
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, dev);
        List<String> got = new ArrayList<>(), left = new ArrayList<>();
        for (ItemStack stack : dev.m_150109_().f_35974_) if (!stack.m_41619_()) got.add(LootAnvilRun.id(stack));
        for (int i = 1; i <= 9; i++) if (menu.f_38839_.get(i).m_6657_()) left.add(LootAnvilRun.id(menu.f_38839_.get(i).m_7993_()));
        dev.m_150109_().m_6211_();
        dev.m_6915_();
        return "shown " + shown + ", got " + got + ", left " + left.size();
    }

    /** Doom armour as its pattern is; the Chronal Matrix mirrored; then the matrix's items in a wrong pattern. */
    public static Object shaped(SinglePlayer game) {
        String iron = "minecraft:iron_ingot", eye = "minecraft:ender_eye", past = "sbs:past_fragment", future = "sbs:future_fragment";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("armour", craft(game, iron, "", iron, iron, "minecraft:diamond", iron, iron, "minecraft:redstone", iron));
        out.put("matrix", craft(game, future, eye, past, eye, "minecraft:nether_star", eye, past, eye, future));
        out.put("wrong", craft(game, past, eye, past, eye, "minecraft:nether_star", eye, future, eye, future));
        return out;
    }

    /** Three quiet ash, an amethyst shard and an ender pearl, scattered over the grid. */
    public static Object shapeless(SinglePlayer game) {
        return craft(game, "minecraft:ender_pearl", "", "sbs:quiet_ash", "", "sbs:quiet_ash", "", "minecraft:amethyst_shard", "sbs:quiet_ash", "");
    }

    /** Each loaded recipe's id and its result's item id. */
    public static Object loaded(SinglePlayer game) {
        Map<String, String> out = new LinkedHashMap<>();
        var server = game.player().f_8924_;
        for (var recipe : server.m_129894_().m_44051_()) out.put(recipe.m_6423_().toString(), LootAnvilRun.id(recipe.m_8043_(server.m_206579_())));
        return out;
    }
}
