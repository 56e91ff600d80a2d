// Stand-in for Forge 47 (net.minecraftforge.event.entity.EntityTeleportEvent): only what is called.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    /**
     * Forge also offers setTargetX/Y/Z and the entity's previous position; this stub has neither.
     */
    protected double targetX, targetY, targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() { return targetX; }

    public double getTargetY() { return targetY; }

    public double getTargetZ() { return targetZ; }

    public Vec3 getTarget() { return new Vec3(targetX, targetY, targetZ); }

    /** Fired for /tp and /teleport. */
    @Cancelable
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }
}
