/*
 * A gold-material helmet, one per stack, whose use on the server awakens Loki through
 * LokiService.awaken before the normal armor use runs. It always renders with the horn model and a
 * fixed texture. The client-side horn model is created once per extensions object and takes the
 * base model's pose each time it is requested.
 */
package net.milator;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.milator.client.LokiHornModel;

/** Loki's horned helmet; using it awakens Loki. */
public final class LokiHelmet extends ArmorItem {
    public LokiHelmet() {
        super(ArmorMaterials.GOLD, ArmorItem.Type.HELMET,
            new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(
        Level level, net.minecraft.world.entity.player.Player player, InteractionHand hand
    ) {
        // Only the server side awakens, and it does so on every use, before the usual behavior;
        // the client falls straight through to super.
        if (player instanceof ServerPlayer sp) LokiService.awaken(sp);
        // The result of the normal use is returned unchanged, so awakening never affects what the
        // use returns.
        return super.m_7203_(level, player, hand);
    }

    /**
     * The same texture path is returned for every entity, slot and suffix.
     */
    @Override
    public String getArmorTexture(
        ItemStack stack,
        Entity entity,
        EquipmentSlot slot,
        String suffix
    ) { return "sbs:textures/armor/loki_horns.png"; }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // The horn model is created lazily on the first request and reused afterwards by this
            // extensions object.
            private LokiHornModel model;
            @Override public HumanoidModel<?> getHumanoidArmorModel(
                LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> base
            ) {
                if (model == null) { model = new LokiHornModel(); }
                // Copy the base model's pose onto the horn model.
                base.m_102872_(model);
                // The same instance is returned on every call, carrying the pose just copied onto
                // it.
                return model;
            }
        });
    }

    @Override
    public void m_7373_(
        ItemStack stack,
        Level level,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        tooltip.add(Component.m_237113_("A crown for someone burdened with glorious purpose."));
        tooltip.add(Component.m_237113_("Wear once to awaken Loki. The magic remains when removed."));
    }
}
