/*
 * Exposes the private head parts and baby-head settings of an ageable list model through
 * StarroClient.HeadAccess. The generated accessors read the fields and the invoker calls the
 * head-part method. starroBaby turns the baby settings into a scale and a translation on the given
 * pose stack.
 */
package net.milator.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;
import net.milator.client.StarroClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = AgeableListModel.class, remap = false)
public abstract class StarroHeadMixin implements StarroClient.HeadAccess {

    @Invoker("headParts") @Override
    public abstract Iterable<ModelPart> starroHeads();

    @Accessor("scaleHead")
    public abstract boolean starroScaleHead();

    @Accessor("babyHeadScale")
    public abstract float starroBabyScale();

    @Accessor("babyYHeadOffset")
    public abstract float starroBabyY();

    @Accessor("babyZHeadOffset")
    public abstract float starroBabyZ();

    @Override
    public void starroBaby(PoseStack stack) {
        // Scale is 1.5 divided by the baby head scale, so a head scale of 2 gives 0.75 on every
        // axis. The scale is applied only when the model's scale-head flag is set.
        if (starroScaleHead()) stack.m_85841_(1.5f / starroBabyScale(), 1.5f / starroBabyScale(), 1.5f / starroBabyScale());
        // Offsets are divided by 16, so a Y offset of 8 moves the pose by 0.5. The translation is
        // applied even when no scale was.
        stack.m_252880_(0.0f, starroBabyY() / 16.0f, starroBabyZ() / 16.0f);
    }
}
