// Stand-in for Forge 47 (net.minecraftforge.event.entity.EntityEvent): only what is called.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;

    public EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }

    /** Fired when an entity's size is (re)computed; the new size and eye height can be changed. */
    public static class Size extends EntityEvent {
        private final Pose pose;
        private final EntityDimensions oldSize;
        private EntityDimensions newSize;
        private final float oldEyeHeight;
        private float newEyeHeight;

        public Size(Entity entity, Pose pose, EntityDimensions size, float defaultEyeHeight) {
            this(entity, pose, size, size, defaultEyeHeight, defaultEyeHeight);
        }

        public Size(Entity entity, Pose pose, EntityDimensions oldSize, EntityDimensions newSize, float oldEyeHeight, float newEyeHeight) {
            super(entity);
            this.pose = pose;
            this.oldSize = oldSize;
            this.newSize = newSize;
            this.oldEyeHeight = oldEyeHeight;
            this.newEyeHeight = newEyeHeight;
        }

        public Pose getPose() { return pose; }

        public EntityDimensions getOldSize() { return oldSize; }

        public EntityDimensions getNewSize() { return newSize; }

        public void setNewSize(EntityDimensions size) { newSize = size; }

        public void setNewSize(EntityDimensions size, boolean updateEyeHeight) {
            newSize = size;
            if (updateEyeHeight) newEyeHeight = getEntity().getEyeHeightAccess(pose, size);
        }

        public float getOldEyeHeight() { return oldEyeHeight; }

        public float getNewEyeHeight() { return newEyeHeight; }

        public void setNewEyeHeight(float eyeHeight) { newEyeHeight = eyeHeight; }
    }
}
