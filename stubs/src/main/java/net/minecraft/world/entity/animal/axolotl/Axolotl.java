// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.animal.axolotl.Axolotl): only what is called.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Axolotl extends Animal {
    public Axolotl(EntityType<? extends Axolotl> type, Level level) { super(type, level); }
}
