// Stand-in for Palladium (net.threetag.palladium.entity.BodyPart): only what is called.
package net.threetag.palladium.entity;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public enum BodyPart {
    HEAD, HEAD_OVERLAY, CHEST, CHEST_OVERLAY, RIGHT_ARM, RIGHT_ARM_OVERLAY, LEFT_ARM, LEFT_ARM_OVERLAY,
    RIGHT_LEG, RIGHT_LEG_OVERLAY, LEFT_LEG, LEFT_LEG_OVERLAY, CAPE;

    /** The parts that hide-body-part abilities hide or remove on this entity (none are built in). */
    public static ModifiedBodyPartResult getModifiedBodyParts(LivingEntity entity, boolean isFirstPerson) {
        // This stub always returns an empty result and ignores both the entity and the
        // first-person flag, unlike Palladium, which fills the result from the entity's enabled
        // hide-body-part and remove-body-part abilities. As a result, hideHiddenOrRemovedParts
        // makes no model part invisible when it is given this result.
        return new ModifiedBodyPartResult();
    }

    public static void hideHiddenOrRemovedParts(HumanoidModel<?> model, LivingEntity entity, ModifiedBodyPartResult result) {
        for (BodyPart part : values()) {
            if (result.isHidden(part) || result.isRemoved(part)) {
                ModelPart modelPart = part.getModelPart(model);
                if (modelPart != null) modelPart.f_104207_ = false;
            }
        }
    }

    public ModelPart getModelPart(HumanoidModel<?> model) {
        PlayerModel<?> player = model instanceof PlayerModel<?> p ? p : null;
        return switch (this) {
            case HEAD -> model.f_102808_;
            case HEAD_OVERLAY -> model.f_102809_;
            case CHEST -> model.f_102810_;
            case CHEST_OVERLAY -> player != null ? player.f_103378_ : null;
            case RIGHT_ARM -> model.f_102811_;
            case RIGHT_ARM_OVERLAY -> player != null ? player.f_103375_ : null;
            case LEFT_ARM -> model.f_102812_;
            case LEFT_ARM_OVERLAY -> player != null ? player.f_103374_ : null;
            case RIGHT_LEG -> model.f_102813_;
            case RIGHT_LEG_OVERLAY -> player != null ? player.f_103377_ : null;
            case LEFT_LEG -> model.f_102814_;
            case LEFT_LEG_OVERLAY -> player != null ? player.f_103376_ : null;
            case CAPE -> null;
        };
    }

    public static class ModifiedBodyPartResult {
        private final Set<BodyPart> hidden = EnumSet.noneOf(BodyPart.class);
        private final Set<BodyPart> removed = EnumSet.noneOf(BodyPart.class);

        public void hide(BodyPart part) {
            this.hidden.add(part);
        }

        public void remove(BodyPart part) {
            this.removed.add(part);
        }

        public boolean isHidden(BodyPart part) {
            return this.hidden.contains(part);
        }

        public boolean isRemoved(BodyPart part) {
            return this.removed.contains(part);
        }
    }
}
