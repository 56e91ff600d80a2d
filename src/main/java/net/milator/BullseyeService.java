/*
 * Runs a server-side throwing power: a player whose power holder is ready and trained in precision
 * can mark an enemy, throw the held item along a routed path at the marked or aimed target, and
 * recall thrown items through the /bullseye command. Per-player state (target, expiry times,
 * cooldowns) lives in a compound under TAG, while AIRBORNE tracks each owner's live projectiles in
 * memory. The per-tick handler refills the focus bar, applies attribute bonuses and keeps the
 * client sight display in sync. Death, logout, dimension change and server stop all go through
 * cleanup, which delivers airborne projectiles and removes the bonuses.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class BullseyeService {

    /**
     * Key passed to every ShowtimePower holder, ready and trained lookup in this class.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "bullseye");

    /**
     * Key of this power's compound in the player's persistent data; clone copies it and tick
     * checks for it.
     */
    static final String TAG = "sbs_bullseye";
    /**
     * Fixed modifier ids let attribute() find and replace its own modifier each tick instead of
     * stacking new ones.
     */
    static final UUID HEALTH = UUID.fromString("80d13a51-32fe-4b9f-8e27-0015b1775e01");
    static final UUID STRENGTH = UUID.fromString("80d13a51-32fe-4b9f-8e27-0015b1775e02");
    /**
     * Items in this tag count as weapons in weapon() whatever their class.
     */
    static final TagKey<Item> RETURNING = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("sbs", "bullseye_returning_weapons"));
    /**
     * Owner UUID to that owner's live projectiles; untrack drops empty sets, so a key present here
     * means projectiles are in flight. It is held only in memory and cleared on server stop.
     */
    static final Map<UUID, Set<BullseyeProjectile>> AIRBORNE = new HashMap<>();

    static CompoundTag data(ServerPlayer player) {
        return ShowtimePower.data(player, TAG);
    }

    /**
     * Both checks must pass; cast, tick and the hurt reduction all depend on this.
     */
    static boolean ready(ServerPlayer player) {
        return ShowtimePower.ready(player, POWER) && ShowtimePower.trained(player, POWER, "precision");
    }

    static boolean trained(ServerPlayer player, String id) {
        return ShowtimePower.trained(player, POWER, id);
    }

    /**
     * Compared squared in marked, so 32 becomes 1024 and 48 becomes 2304.
     */
    static int range(ServerPlayer player) {
        return trained(player, "reach") ? 48 : 32;
    }

    /**
     * Returns null when the player has no holder for POWER; every caller checks for that.
     */
    static EnergyBar bar(ServerPlayer player) {
        var holder = ShowtimePower.holder(player, POWER);
        return holder == null ? null : holder.getEnergyBars().get("focus");
    }

    /**
     * Fills the focus bar once, and the flag is kept in the tag so later calls skip it; if the bar
     * is null the flag stays unset and the fill is tried again next time.
     */
    static void setup(ServerPlayer player) {
        var bar = bar(player);
        if (bar != null && !data(player).m_128471_("initialized")) {
            bar.set(100);
            data(player).m_128379_("initialized", true);
        }
    }

    static boolean eligible(ServerPlayer player, LivingEntity target) {
        return ShowtimePower.target(player, target) && !StarroService.controlled(target);
    }

    /**
     * True for tagged items, tool, trident, bow, crossbow and shield classes, or any stack whose
     * main-hand attack-damage modifier list is not empty.
     */
    static boolean weapon(ItemStack stack) {
        var item = stack.m_41720_();
        return stack.m_204117_(RETURNING) || item instanceof TieredItem || item instanceof TridentItem
                || item instanceof BowItem || item instanceof CrossbowItem || item instanceof ShieldItem
                || !stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).isEmpty();
    }

    /**
     * Block items start higher than the base, and a weapon replaces both. Example: a mob hit by a
     * weapon with +6 attack damage gives min(18, 4 + 6 + 0) = 10, plus 2 with edge = 12; against a
     * player the cap is 10, so 10 + 1 = 11.
     */
    static float damage(ServerPlayer player, LivingEntity target, ItemStack stack) {
        var player_target = target instanceof Player;
        var damage = player_target ? 3D : 4D;
        if (stack.m_41720_() instanceof BlockItem) {
            damage = player_target ? 4D : 6D;
        }
        if (weapon(stack)) {
            var base = 0D;
            for (var modifier : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
                if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                    // Only flat additions count, and negative ones are clamped to 0 so they cannot
                    // lower the base.
                    base += Math.max(0D, modifier.m_22218_());
                }
            }
            damage = Math.min(player_target ? 10D : 18D,
                    4D + base + EnchantmentHelper.m_44833_(stack, target.m_6336_()));
        }
        return (float) (damage + (trained(player, "edge") ? (player_target ? 1 : 2) : 0));
    }

    /**
     * A clear line gives a two-point path; otherwise OmegaPaths.find is used, and cast rejects any
     * result shorter than two points.
     */
    static List<Vec3> route(ServerPlayer player, Vec3 start, Vec3 end) {
        return OmegaPaths.clear(player.m_284548_(), player, start, end)
                ? List.of(start, end)
                : OmegaPaths.find(player.m_284548_(), player, start, end);
    }

    static LivingEntity marked(ServerPlayer player) {
        var data = data(player);
        // Null when there is no stored target, the mark has expired, the entity is missing or not
        // living, no longer eligible, or beyond range; range is read each call, so losing reach
        // shrinks the radius.
        if (!data.m_128403_("target") || data.m_128454_("mark_until") <= ShowtimePower.now(player)
                || !(player.m_284548_().m_8791_(data.m_128342_("target")) instanceof LivingEntity target)
                || !eligible(player, target) || player.m_20280_(target) > range(player) * range(player)) {
            return null;
        }
        return target;
    }

    static LivingEntity target(ServerPlayer player) {
        var mark = marked(player);
        // Without a live mark, falls back to aim with 0.65, lower than the 0.85 that mark itself
        // uses.
        return mark == null ? ShowtimePower.aim(player, range(player), 0.65D) : mark;
    }

    static void track(BullseyeProjectile projectile) {
        // A projectile with a null owner is never tracked.
        if (projectile.ownerId() != null) AIRBORNE.computeIfAbsent(projectile.ownerId(), id -> new HashSet<>()).add(projectile);
    }

    static void untrack(BullseyeProjectile projectile) {
        var set = AIRBORNE.get(projectile.ownerId());
        if (set != null) {
            set.remove(projectile);
            if (set.isEmpty()) AIRBORNE.remove(projectile.ownerId());
        }
    }

    static List<BullseyeProjectile> active(ServerPlayer player) {
        // Returns a copy, so callers can recall or deliver projectiles while the tracked set
        // changes.
        return new ArrayList<>(AIRBORNE.getOrDefault(player.m_20148_(), Set.of()));
    }

    static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.5F, pitch);
    }

    static void sight(ServerPlayer player) {
        var mark = marked(player);
        var data = data(player);
        // With no mark this sends entity id -1 and 0; the mark time left is capped at 240 and the
        // cast time clamped to 0..10, e.g. cast_until = now + 8 sends 8.
        BullseyeNetwork.sync(player, new BullseyeNetwork.Sight(player.m_20148_(), mark == null ? -1 : mark.m_19879_(),
                mark == null ? 0 : (int) Math.min(240L, data.m_128454_("mark_until") - ShowtimePower.now(player)),
                (int) Math.max(0L, Math.min(10L, data.m_128454_("cast_until") - ShowtimePower.now(player)))));
    }

    /**
     * Returns 1 on success and 0 otherwise, which becomes the command result.
     */
    public static int cast(ServerPlayer player, String ability) {
        if (!ready(player) || !trained(player, ability)) return 0;
        setup(player);
        var data = data(player);
        var now = ShowtimePower.now(player);
        // Recall skips the cooldown and bar checks and also clears the mark.
        if (ability.equals("recall")) {
            for (var projectile : active(player)) projectile.recall();
            data.m_128473_("target");
            data.m_128473_("mark_until");
            sight(player);
            sound(player, SoundEvents.f_12516_, 1.6F);
            return 1;
        }
        if (ability.equals("mark")) {
            if (data.m_128454_("cd_mark") > now) return 0;
            var target = ShowtimePower.aim(player, range(player), 0.85D);
            if (target == null || !eligible(player, target)) {
                ShowtimePower.tell(player, "Look at an enemy to call your shot.");
                return 0;
            }
            data.m_128362_("target", target.m_20148_());
            // The mark lasts 240 units of ShowtimePower.now from now.
            data.m_128356_("mark_until", now + 240L);
            ShowtimePower.cooldown(player, data, "mark", 10);
            sight(player);
            sound(player, SoundEvents.f_12524_, 1.7F);
            return 1;
        }
        // Any ability other than recall, mark and throw also ends here with 0; throws are capped
        // at six airborne per owner.
        if (!ability.equals("throw") || data.m_128454_("cd_throw") > now || data.m_128454_("route_at") > now
                || active(player).size() >= 6 || player.m_6117_()) return 0;
        var stack = player.m_21205_();
        if (stack.m_41619_()) {
            ShowtimePower.tell(player, "Hold something worth throwing.");
            return 0;
        }
        var target = target(player);
        if (target == null || !eligible(player, target)) return 0;
        var bar = bar(player);
        if (bar == null || bar.get() < 8) return 0;
        // Set before the path checks, so a throw that later fails still blocks retries for 4
        // units.
        data.m_128356_("route_at", now + 4L);
        // The launch point sits 0.25 ahead of the eyes and must be clear from the eyes, so the
        // item cannot start on the far side of a wall.
        var start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.25D));
        if (!OmegaPaths.clear(player.m_284548_(), player, player.m_146892_(), start)) return 0;
        var path = route(player, start, ShowtimePower.center(target));
        if (path.size() < 2) return 0;
        var projectile = BullseyeContent.THROW.get().m_20615_(player.m_284548_());
        if (projectile == null) return 0;
        projectile.configure(player, target, stack, !player.m_7500_(), path);
        // If the spawn fails, no item is taken and no focus is spent.
        if (!player.m_284548_().m_7967_(projectile)) return 0;
        if (!player.m_7500_()) stack.m_41774_(1);
        track(projectile);
        bar.add(-8);
        ShowtimePower.cooldown(player, data, "throw", trained(player, "quickdraw") ? 8 : 12);
        // quiet_at holds off focus regeneration for 30 units; cast_until drives the sight cast
        // timer.
        data.m_128356_("quiet_at", now + 30L);
        data.m_128356_("cast_until", now + 8L);
        sight(player);
        sound(player, SoundEvents.f_12473_, 0.75F + player.m_217043_().m_188501_() * 0.3F);
        return 1;
    }

    /**
     * Does nothing when the same nonzero modifier is already present; otherwise removes the old
     * one, and adds a new one only when amount is not 0, so 0 means remove.
     */
    static void attribute(ServerPlayer player, Attribute attribute, UUID id, double amount) {
        var instance = player.m_21051_(attribute);
        if (instance == null) return;
        var existing = instance.m_22111_(id);
        if (existing != null && existing.m_22218_() == amount && amount != 0D) return;
        if (existing != null) instance.m_22120_(id);
        if (amount != 0D) instance.m_22118_(new AttributeModifier(id, "Bullseye conditioning", amount, AttributeModifier.Operation.ADDITION));
    }

    static void stats(ServerPlayer player, boolean active) {
        var max = player.m_21233_();
        // Math.max guards against dividing by a zero maximum.
        var fraction = player.m_21223_() / Math.max(1F, max);
        attribute(player, Attributes.f_22276_, HEALTH, active ? 6D : 0D);
        attribute(player, Attributes.f_22281_, STRENGTH, active ? 2D : 0D);
        // keep the same health fraction when the maximum changes
        if (max != player.m_21233_()) player.m_21153_(Math.min(player.m_21233_(), fraction * player.m_21233_()));
    }

    public static void cleanup(ServerPlayer player) {
        // Delivers every airborne projectile before the bonuses and the mark are cleared.
        for (var projectile : active(player)) projectile.deliver(player);
        stats(player, false);
        var data = data(player);
        var active = data.m_128403_("target") || data.m_128441_("cast_until");
        data.m_128473_("target");
        data.m_128473_("mark_until");
        data.m_128473_("cast_until");
        // Sends the sight packet only if something was showing, because unready players reach
        // cleanup every tick.
        if (active) sight(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Cheap exit for players with no holder, no stored tag and no airborne projectiles; anyone
        // else who is not ready gets cleanup every tick.
        if (ShowtimePower.holder(player, POWER) == null && !player.getPersistentData().m_128441_(TAG) && !AIRBORNE.containsKey(player.m_20148_())) return;
        if (!ready(player)) {
            cleanup(player);
            return;
        }
        setup(player);
        stats(player, true);
        var data = data(player);
        // Every 10 ticks the bar gains 5 once the quiet period after the last throw has passed.
        if (player.f_19797_ % 10 == 0 && data.m_128454_("quiet_at") <= ShowtimePower.now(player) && bar(player) != null) {
            bar(player).add(5);
        }
        // Every 5 ticks while a mark or cast is stored: sync first, then drop a stale mark and an
        // expired cast time; once both keys are gone, this block stops sending.
        if ((player.f_19797_ % 5 == 0) && (data.m_128441_("target") || data.m_128441_("cast_until"))) {
            sight(player);
            if (marked(player) == null) {
                data.m_128473_("target");
                data.m_128473_("mark_until");
            }
            if (data.m_128454_("cast_until") <= ShowtimePower.now(player)) data.m_128473_("cast_until");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        // At LOWEST priority this sees the amount left after other handlers; cancelled events,
        // zero damage and sources in DamageTypeTags.f_268738_ are left alone, and the rest is cut
        // by 20%, e.g. 10 to 8.
        if (!event.isCanceled() && event.getAmount() > 0F && event.getEntity() instanceof ServerPlayer player
                && ready(player) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setAmount(event.getAmount() * 0.8F);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The copy keeps the initialized flag and cooldowns but drops the mark and cast keys, so
        // the new player entity starts with no active mark.
        var source = event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
        for (var key : List.of("target", "mark_until", "cast_until")) source.m_128473_(key);
        event.getEntity().getPersistentData().m_128365_(TAG, source);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        // Projectiles are delivered before AIRBORNE is cleared.
        for (var player : event.getServer().m_6846_().m_11314_()) cleanup(player);
        AIRBORNE.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("bullseye");
        for (var ability : List.of("throw", "mark", "recall")) {
            // Each subcommand runs cast for the command source's player with its ability name.
            root.then(Commands.m_82127_(ability).executes(context -> cast(context.getSource().m_81375_(), ability)));
        }
        event.getDispatcher().register(root);
    }
}
