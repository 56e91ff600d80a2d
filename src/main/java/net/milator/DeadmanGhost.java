/*
 * Cancels, at highest priority, the ways a ghost player can affect the world: cancelable interact
 * events, attacks, block breaking and placing, item pickup, starting item use, and damage dealt or
 * taken. A player counts as a ghost only while m_6084_ holds, DeadmanService reports the player
 * active, and the player is neither possessing nor controlled. Possessing or controlled players
 * therefore act normally. DeadmanFlight uses the same test, so changing it also changes when
 * flight is forced and when it is restored.
 */
package net.milator;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class DeadmanGhost {
    public static boolean active(Player player) {
        return player.m_6084_()
                && DeadmanService.active(player)
                && !DeadmanService.possessing(player)
                && !DeadmanService.controlled(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent event) {
        // Only cancelable variants are cancelled, because setCanceled on a non-cancelable Forge
        // event throws.
        if (active(event.getEntity()) && event.isCancelable()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breaking(BlockEvent.BreakEvent event) {
        if (active(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        // The place event's entity may not be a player, so only ghost players are checked.
        if (event.getEntity() instanceof Player player && active(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickup(EntityItemPickupEvent event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player player && active(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent event) {
        // Damage dealt by a ghost is always blocked. Damage taken by a ghost is blocked unless the
        // source has the DamageTypeTags.f_268738_ tag. The attacker branch runs first, so a ghost
        // hitting a ghost is cancelled either way.
        if (event.getSource().m_7639_() instanceof Player attacker && active(attacker)) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof Player victim
                && active(victim)
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
        }
    }
}
