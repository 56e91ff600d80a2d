// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.coordinates.Coordinates): only what the stand-in's
// commands call.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    /** The position these coordinates name, seen from the source. */
    Vec3 m_6955_(CommandSourceStack source);
}
