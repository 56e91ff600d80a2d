/*
 * At the end of each server player tick, recomputes whether ring flight applies: the player is not
 * dampened, is alive, is not a spectator, and wears the ring. The result adds or removes two
 * Palladium attribute modifiers with fixed ids, so repeated ticks never stack them. Death and
 * logout force removal straight away. Fall events are cancelled whenever the ring is worn, whether
 * or not the player is dampened.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Grants Palladium flight attributes while the ring is worn and cancels fall damage. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class LegionRingService {
    /**
     * The name-based UUIDs come out the same from the same strings on every run, so modifier can
     * find and remove the entry added in an earlier session.
     */
    static final UUID FLIGHT = UUID.nameUUIDFromBytes("sbs.legion_ring.flight".getBytes(StandardCharsets.UTF_8));
    static final UUID HOVER = UUID.nameUUIDFromBytes("sbs.legion_ring.hover".getBytes(StandardCharsets.UTF_8));

    /**
     * Scans every slot of the "ring" handler; a missing Curios inventory or a missing ring handler
     * yields false.
     */
    public static boolean equipped(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).map(curios -> {
            ICurioStacksHandler ring = curios.getCurios().get("ring");
            if (ring == null) return false;
            IDynamicStackHandler stacks = ring.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++)
                if (stacks.getStackInSlot(i).m_150930_(SidewaysMod.LEGION_RING.get())) return true;
            return false;
        }).orElse(false);
    }

    /**
     * If the attribute is not registered in the palladium namespace, or the player has no instance
     * of it, the call does nothing.
     */
    static void modifier(ServerPlayer player, String path, UUID id, double amount) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", path));
        if (attribute == null) return;
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(id);
        // An amount of 0 means remove. A nonzero amount is added only when no modifier with this
        // id exists, so an existing one keeps its old amount even if the amount passed in changes.
        if (amount == 0D) {
            if (existing != null) instance.m_22120_(id);
        } else if (existing == null) {
            instance.m_22118_(new AttributeModifier(id, "Legion Flight Ring", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    public static void update(ServerPlayer player) {
        // The conditions short-circuit left to right: Dampening.blocked runs every tick, and the
        // Curios scan runs only when the player is undampened, alive and not a spectator.
        apply(player, !Dampening.blocked(player, new ResourceLocation("sbs", "legion_ring"))
            && player.m_6084_() && !player.m_5833_() && equipped(player));
    }

    static void apply(ServerPlayer player, boolean enabled) {
        // Adds Palladium flight and levitation speed, or removes them when disabled.
        modifier(player, "flight_speed", FLIGHT, enabled ? 0.3D : 0D);
        // Both values use ADDITION, so flight speed gains 0.3 and levitation speed gains 0.08 on
        // top of their current values.
        modifier(player, "levitation_speed", HOVER, enabled ? 0.08D : 0D);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Filtering on the END phase and on ServerPlayer makes the update run once per server tick
        // for each player.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) update(player);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Cancels the whole fall event whenever the ring is worn, without checking dampening.
        if (event.getEntity() instanceof ServerPlayer player && equipped(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Strips the modifiers at once instead of waiting for a later tick update.
        if (event.getEntity() instanceof ServerPlayer player) apply(player, false);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) apply(player, false);
    }
}
