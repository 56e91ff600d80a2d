// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager): only what sbs calls (no templates are modelled).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
    public StructureTemplateManager() {}
}
