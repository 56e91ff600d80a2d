/*
 * Runs the inhibitor countdown on the server and keeps the record of powers it has retired. Each
 * player tick, advance finds the chip in the inhibitor slot and counts ticks in RUNNING, keyed by
 * player UUID. At DURATION it calls complete, which strips the affected powers and stores their
 * ids under "retired" in the compound held at KEY in persistent data. suppresses combines the worn
 * chip with that record. A collection pass (beginCollection, then rejectGrant per offered power,
 * then endCollection) prunes retirements for powers that were not offered again. RUNNING and SEEN
 * live only in memory and are cleared on logout and server stop.
 */
package net.milator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.network.UpdatePowersMessage;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "sbs")
public final class InhibitorService {
    /**
     * Countdown length in ticks; InhibitorItem's tooltip divides this by 20 and shows it as 60
     * seconds.
     */
    public static final int DURATION = 1200;
    static final String KEY = "sbs_inhibitor";
    static final ResourceLocation LEGION = new ResourceLocation("sbs", "legion_ring");
    /**
     * Live progress per player; each entry holds the stack reference, so a swapped stack restarts
     * the count.
     */
    static final Map<UUID, Progress> RUNNING = new HashMap<>();
    /**
     * Power ids offered to each entity during an open collection pass; a missing entry means no
     * pass is running.
     */
    static final Map<UUID, Set<String>> SEEN = new HashMap<>();

    static CompoundTag data(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        // Creates an empty compound under KEY when it is absent, so the read below always finds
        // one.
        if (!root.m_128441_(KEY))
            root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }

    public static ItemStack chip(LivingEntity entity) {
        return CuriosApi.getCuriosInventory(entity).map(curios -> {
            ICurioStacksHandler slot = curios.getCurios().get("inhibitor");
            // Returns the empty stack when there is no Curios inventory, no inhibitor slot, or a
            // slot with zero stacks; otherwise only index 0 is read.
            return slot == null || slot.getStacks().getSlots() == 0 ? ItemStack.f_41583_ : slot.getStacks().getStackInSlot(0);
        }).orElse(ItemStack.f_41583_);
    }

    public static boolean wearing(LivingEntity entity) {
        ItemStack stack = chip(entity);
        // A finished chip no longer counts as worn, so once removal completes only the retired
        // record applies.
        return stack.m_41720_() instanceof InhibitorItem && !stack.m_41784_().m_128471_("finished");
    }

    public static boolean retired(LivingEntity entity, ResourceLocation power) {
        // KEY is checked first so that a plain lookup does not create an empty compound on
        // entities that never used a chip.
        return entity.getPersistentData().m_128441_(KEY) && data(entity).m_128469_("retired").m_128441_(power.toString());
    }

    public static boolean suppresses(LivingEntity entity, ResourceLocation power) {
        // The cast is reached only after wearing confirmed an InhibitorItem; e.g. a worn basic
        // chip suppresses only sbs powers, while a retired id is suppressed with or without a
        // chip.
        return (wearing(entity) && ((InhibitorItem) chip(entity).m_41720_()).affects(power)) || retired(entity, power);
    }

    public static void reset(LivingEntity entity, ItemStack stack) {
        // Also drops the stored elapsed and stamp values, so the tooltip stops showing progress.
        RUNNING.remove(entity.m_20148_());
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_("elapsed");
            stack.m_41783_().m_128473_("stamp");
        }
    }

    public static void beginCollection(LivingEntity entity) {
        // A pass opens only for entities that already carry inhibitor data; others are never
        // tracked.
        if (!entity.m_9236_().f_46443_ && entity.getPersistentData().m_128441_(KEY))
            SEEN.put(entity.m_20148_(), new java.util.HashSet<>());
    }

    // Blocks re-granting a retired power, unless the player already holds it again, which lifts the retirement.
    public static boolean rejectGrant(LivingEntity entity, ResourceLocation power) {
        if (entity.m_9236_().f_46443_ || !retired(entity, power))
            return false;
        // Each retired power offered in this pass is recorded even when the grant is rejected, so
        // endCollection keeps its retirement.
        SEEN.computeIfAbsent(entity.m_20148_(), id -> new java.util.HashSet<>()).add(power.toString());
        // If the entity lacks the power, the grant is blocked; if it already holds it, the
        // retirement is deleted, the player is synced and the grant proceeds.
        if (!SuperpowerUtil.getSuperpowerIds(entity).contains(power))
            return true;
        data(entity).m_128469_("retired").m_128473_(power.toString());
        if (entity instanceof ServerPlayer player)
            InhibitorNetwork.sync(player);
        return false;
    }

    // Drops retirements for powers that were not offered during the collection pass.
    public static void endCollection(LivingEntity entity) {
        // Removing the entry closes the pass; with no open pass nothing is pruned.
        Set<String> seen = SEEN.remove(entity.m_20148_());
        if (seen == null)
            return;
        CompoundTag retired = data(entity).m_128469_("retired");
        int before = retired.m_128440_();
        // Iterates a copy of the key set because entries are removed inside the loop.
        for (String id : new java.util.HashSet<>(retired.m_128431_())) {
            // For server players, the legion ring id follows the ring rather than offers: it is
            // kept while LegionRingService reports the ring equipped and dropped otherwise.
            if (id.equals(LEGION.toString()) && entity instanceof ServerPlayer player) {
                if (!LegionRingService.equipped(player))
                    retired.m_128473_(id);
                continue;
            }
            if (!seen.contains(id))
                retired.m_128473_(id);
        }
        // Clients are synced only when the number of retired ids changed.
        if (before != retired.m_128440_() && entity instanceof ServerPlayer player)
            InhibitorNetwork.sync(player);
    }

    /**
     * Lowest priority makes this run after handlers of the same tick event registered at higher
     * priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        advance(player);
    }

    static void advance(ServerPlayer player) {
        ItemStack stack = chip(player);
        // Progress is discarded when the slot holds no InhibitorItem or the player check fails, so
        // the next attempt counts from zero.
        if (!(stack.m_41720_() instanceof InhibitorItem) || !player.m_6084_()) {
            RUNNING.remove(player.m_20148_());
            return;
        }
        CompoundTag tag = stack.m_41784_();
        // A finished chip stays in the slot for a short moment before it is consumed.
        if (tag.m_128471_("finished")) {
            int linger = tag.m_128451_("linger") + 1;
            tag.m_128405_("linger", linger);
            // At 20 linger ticks the chip is reduced by one; because unequipping is refused while
            // the chip is finished, the slot cannot be emptied by hand first.
            if (linger >= 20)
                stack.m_41774_(1);
            return;
        }
        Progress progress = RUNNING.get(player.m_20148_());
        // A new Progress starts when none exists or the slot now holds a different stack object,
        // e.g. after another chip is swapped in.
        if (progress == null || progress.stack != stack) {
            progress = new Progress(stack);
            RUNNING.put(player.m_20148_(), progress);
        }
        progress.ticks++;
        // The tag is written on tick 1 and every fifth tick (5, 10, 15...), storing elapsed and
        // the level time as stamp, which limits stack changes.
        if (progress.ticks % 5 == 0 || progress.ticks == 1) {
            tag.m_128405_("elapsed", progress.ticks);
            tag.m_128356_("stamp", player.m_9236_().m_46467_());
        }
        // complete runs before finished is set, and RUNNING is cleared so the next tick takes the
        // linger branch instead of counting.
        if (progress.ticks >= DURATION) {
            complete(player, (InhibitorItem) stack.m_41720_());
            tag.m_128405_("elapsed", DURATION);
            tag.m_128379_("finished", true);
            tag.m_128405_("linger", 0);
            RUNNING.remove(player.m_20148_());
            player.m_213846_(Component.m_237113_("[Inhibitor] Removal complete. The selected powers have been removed. You may acquire new powers normally.").m_130940_(ChatFormatting.GREEN));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.6F, 1.5F);
        }
    }

    static void complete(ServerPlayer player, InhibitorItem inhibitor) {
        // Ends the related services' states before any powers are removed.
        DeadmanService.release(player);
        DeadmanTransitions.cancel(player);
        BoosterTravel.returnHome(player);
        PowerHandler handler = (PowerHandler) PowerManager.getPowerHandler(player).orElseThrow();
        // Targets the union of the handler's power holders and the listed superpower ids, then
        // keeps only those the chip affects.
        Set<ResourceLocation> retire = new java.util.HashSet<>(handler.getPowerHolders().keySet());
        retire.addAll(SuperpowerUtil.getSuperpowerIds(player));
        retire.removeIf(power -> !inhibitor.affects(power));
        CompoundTag store = data(player).m_128469_("retired");
        for (ResourceLocation power : retire)
            store.m_128379_(power.toString(), true);
        // The legion ring is retired whenever it is equipped, whichever chip variant is worn.
        if (LegionRingService.equipped(player))
            store.m_128379_(LEGION.toString(), true);
        data(player).m_128365_("retired", store);
        InhibitorNetwork.sync(player);
        EtriganService.cancelTransition(player);
        EtriganService.data(player).m_128379_("attuned", false);
        RedTornadoService.data(player).m_128379_("attuned", false);
        RedTornadoService.data(player).m_128473_("boot_at");
        OneForAllService.cancelOffers(player);
        OneForAllService.stop(player);
        OneForAllLegacy.get(player.f_8924_).relinquishCurrent(player.m_20148_());
        // The superpower list is rewritten without retired ids before the holders are removed, and
        // the removed ids are then sent to the player and everyone tracking them.
        SuperpowerUtil.setSuperpowerIds(player, SuperpowerUtil.getSuperpowerIds(player).stream()
                .filter(power -> !retire.contains(power)).toList());
        for (ResourceLocation power : retire)
            handler.removePowerHolder(power);
        new UpdatePowersMessage(player, new java.util.ArrayList<>(retire), List.of()).sendToTrackingAndSelf(player);
        ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
        // When the head slot holds FATE_HELMET, one enchantment is removed from it and the
        // remaining ones are written back.
        if (helmet.m_150930_(SidewaysMod.FATE_HELMET.get())) {
            Map<Enchantment, Integer> enchantments = new HashMap<>(EnchantmentHelper.m_44831_(helmet));
            enchantments.remove(Enchantments.f_44975_);
            EnchantmentHelper.m_44865_(enchantments, helmet);
        }
        player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
        player.m_6210_();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears progress and elapsed tags, so a chip worn across sessions restarts its
        // full count.
        reset(event.getEntity(), chip(event.getEntity()));
        SEEN.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        RUNNING.remove(event.getOriginal().m_20148_());
        // Copies the inhibitor compound to the replacing player entity so retirements persist;
        // running progress is not carried over.
        if (event.getOriginal().getPersistentData().m_128441_(KEY))
            event.getEntity().getPersistentData().m_128365_(KEY, data(event.getOriginal()).m_6426_());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players with inhibitor data are synced on login.
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(KEY))
            InhibitorNetwork.sync(player);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking an entity with inhibitor data receives that entity's data
        // directly.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target
                && target.getPersistentData().m_128441_(KEY))
            InhibitorNetwork.send(player, target);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        RUNNING.clear();
        SEEN.clear();
    }

    /**
     * Per-player counter bound to one stack instance; advance compares the reference, not the
     * contents.
     */
    static final class Progress {
        final ItemStack stack;
        int ticks;

        Progress(ItemStack stack) {
            this.stack = stack;
        }
    }
}
