// Stand-in for Forge 47 (net.minecraftforge.common.util.ITeleporter): only what is called.
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ITeleporter {
    /** Places the entity in the destination; repositionEntity.apply(spawnPortal) does the default placement. */
    default Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }

    default boolean isVanilla() { return getClass() == ITeleporter.class; }
}
