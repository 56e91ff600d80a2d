/*
 * Registers a helmet item for each VARIANTS entry, under the id peacemaker_<variant>, and a
 * harmful scabies mob effect. register also adds a peacemaker_helmet entry to
 * SidewaysMod.STAFF_PROVIDERS, attaches the effect register to the given bus and calls
 * PeacemakerNetwork.init. HELMETS is filled only by register, so lookups into it before that call
 * find nothing.
 */
package net.milator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PeacemakerContent {
    public static final List<String> VARIANTS = List.of("standard",
            "sonic_boom", "screwdriver", "underwater_world", "xray_vision",
            "scabies_for_all", "bound_for_good", "anti_gravity",
            "human_torpedo", "new_standard", "itchy_ban");

    /**
     * LinkedHashMap keeps VARIANTS order, so iteration gives helmets in the order listed above.
     */
    public static final Map<String, RegistryObject<Item>> HELMETS =
            new LinkedHashMap<>();

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "sbs");

    /**
     * The attribute modifier uses -0.1 with MULTIPLY_TOTAL, which scales that attribute's total by
     * 0.9 while the effect is present.
     */
    public static final RegistryObject<MobEffect> SCABIES = EFFECTS.register(
            "scabies", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xA6B847) {
                @Override
                public boolean m_6584_(int duration, int amp) {
                    // True only when duration is a multiple of 80; counting down from 200, that
                    // happens at 160 and 80.
                    return duration % 80 == 0;
                }

                @Override
                public void m_6742_(LivingEntity entity, int amp) {
                    // The amount is min(1, m_21223_() - 1) and the call is skipped at 1 or less: a
                    // value of 1.5 gives 0.5 and 10 gives 1, so this never pushes m_21223_ below
                    // 1.
                    if (entity.m_21223_() > 1f)
                        entity.m_6469_(entity.m_269291_().m_269425_(),
                                Math.min(1f, entity.m_21223_() - 1f));
                }
            }.m_19472_(Attributes.f_22279_,
                    "42ff029b-c548-4dce-b5aa-5c531e31326e", -0.1,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));

    public static void register(IEventBus bus) {
        for (String variant : VARIANTS)
            HELMETS.put(variant, SidewaysMod.ITEMS.register(
                    "peacemaker_" + variant, () -> new PeacemakerHelmet(variant)));
        SidewaysMod.STAFF_PROVIDERS.register("peacemaker_helmet",
                PeacemakerProvider::new);
        EFFECTS.register(bus);
        PeacemakerNetwork.init();
    }
}
