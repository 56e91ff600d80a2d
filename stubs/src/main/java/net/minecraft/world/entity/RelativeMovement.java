// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.RelativeMovement): only what is called.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

}
