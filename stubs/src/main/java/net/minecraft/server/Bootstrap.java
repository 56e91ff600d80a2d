// Stand-in for Minecraft 1.20.1 (net.minecraft.server.Bootstrap): fills the built-in registries with the vanilla
// blocks, items, effects, entity types and structure types before any mod loads, as the game does at start.
package net.minecraft.server;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class Bootstrap {
    private static volatile boolean done;

    /** bootStrap: loading each vanilla holder class registers its entries. */
    public static void m_135870_() {
        if (done) return;
        done = true;
        java.util.List.of(Blocks.f_50016_, Items.f_41852_, MobEffects.f_19597_, EntityType.f_20532_, StructureType.JIGSAW);
    }
}
