// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.RelativeMovement): only what sbs calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

}
