// Stand-in for Immersive Portals' mixin into Entity (qouteall.imm_ptl.core.mixin.common.collision.MixinEntity): an
// entity's move collides with the blocks the portals it touches leave to it.
package qouteall.imm_ptl.core.mixin.common.collision;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import qouteall.imm_ptl.core.collision.CollisionHelper;

@Mixin(value = Entity.class, remap = false)
public abstract class MixinEntity {
    @Redirect(method = "m_6478_", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;m_186434_(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/lang/Iterable;"), remap = false)
    private Iterable<VoxelShape> ip_blockCollisions(Level level, Entity entity, AABB box) {
        return CollisionHelper.clipBehindPortals(entity, box, level.m_186434_(entity, box));
    }
}
