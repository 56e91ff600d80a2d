/*
 * A GeckoLib-animated helmet item, one per variant string, built on the IRON material with RARE
 * rarity. It registers no animation controllers and hands client rendering setup to
 * PeacemakerArmor.initialize. Its tooltip depends on the variant: a general line, a toggle hint
 * when PeacemakerService.sustained reports true, steering hints for human_torpedo and
 * anti_gravity, and a closing source line.
 */
package net.milator;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.milator.client.PeacemakerArmor;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PeacemakerHelmet extends ArmorItem implements GeoItem {
    /**
     * Compared by exact string, both here and in PeacemakerService.sustained; only human_torpedo
     * and anti_gravity add steering lines.
     */
    public final String variant;
    /**
     * Each item instance gets its own cache, created with this helmet as the animatable.
     */
    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    public PeacemakerHelmet(String variant) {
        super(ArmorMaterials.IRON, ArmorItem.Type.HELMET,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_());
        this.variant = variant;
    }

    /**
     * Empty, so no animation controllers exist for this item.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        PeacemakerArmor.initialize(consumer);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                                List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_("Equip and bind the helmet ability in Palladium."));
        // The toggle hint depends on PeacemakerService.sustained for this variant, so it changes
        // with that method rather than with anything in this class.
        if (PeacemakerService.sustained(variant))
            list.add(Component.m_237113_("Press once to activate; press again to stop."));
        if (variant.equals("human_torpedo"))
            list.add(Component.m_237113_("Aim to steer. Crouch to brake."));
        if (variant.equals("anti_gravity"))
            list.add(Component.m_237113_("Aim to steer and climb. Crouch to descend."));
        list.add(Component.m_237113_("Found in Quantum Unfolding Chamber supply chests."));
    }
}
