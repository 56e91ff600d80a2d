// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureSet): the structures a placement
// spreads over the world (data/<ns>/worldgen/structure_set).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSet.StructureSelectionEntry> structures, StructurePlacement placement) {
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {}
}
