/*
 * Manages each player's mutation gene on the server: an awakened gene boosts stats and grants form
 * traits, and a latent gene awakens after the player survives heavy damage. Damage events feed
 * recordDamage, which sums recent damage in a per-UUID Stress entry and arms an awakening
 * deadline. The end-of-tick handler calls advance, which runs awaken once the deadline passes,
 * then plays the unfolding countdown and applies the form traits. The form comes from
 * MutationGenome.from(seed).form(), and attribute changes go through modify, so repeated calls
 * keep one modifier per UUID. Stress entries live only in memory and are dropped on death, logout,
 * dimension change and server stop, while the gene is kept in MutationHistory.
 */
package net.milator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "sbs")
public final class MutationService {
    /**
     * BOOST carries the general stat multiplier and TRAIT the form-specific bonus, so either can
     * be replaced or removed without touching the other.
     */
    static final UUID BOOST = UUID.fromString("cf870132-362a-4c62-b959-dab735532301");
    static final UUID TRAIT = UUID.fromString("cf870132-362a-4c62-b959-dab735532302");
    /**
     * Transient per-player state: last and damage form a rolling damage window, deadline is the
     * tick at which awakening fires (0 means none is pending), unfolding counts down the
     * post-awakening effect, and prick is the earliest tick at which retaliation may hit again.
     */
    static final class Stress { long last; long deadline; float damage; int unfolding; long prick; }
    static final Map<UUID, Stress> stress = new HashMap<>();
    /**
     * Every tick stamp stored in Stress is taken from this value, so the window, deadline and
     * prick arithmetic all depend on it.
     */
    public static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    public static MutationHistory.Gene gene(ServerPlayer player) { return MutationHistory.get(player.f_8924_).gene(player.m_20148_()); }
    /**
     * Only a ServerPlayer whose gene exists and is marked awakened counts; any other entity, or a
     * player with no gene, is inactive.
     */
    public static boolean active(LivingEntity entity) { return entity instanceof ServerPlayer player && gene(player) != null && gene(player).awakened; }
    public static void firstJoin(ServerPlayer player, boolean latent) {
        // A gene is rolled only when none exists, so later joins keep the first roll. The roll
        // gets the latent flag and two values drawn from the player's random source.
        if (gene(player) == null) MutationHistory.get(player.f_8924_).roll(player.m_20148_(), latent, player.m_217043_().m_188503_(100), player.m_217043_().m_188505_());
        if (gene(player) != null && gene(player).latent) achievement(player, "mutant");
        // An already awakened gene gets its attributes reapplied and its state sent with unfolding
        // 0, so the awakening sequence does not replay.
        if (active(player)) { achievement(player, "mutation_awakened"); attributes(player); sync(player, 0); }
    }
    /**
     * Scales by the global factor and, for an active mutant, by one minus the mutation reduction,
     * rounding up with a floor of 1. Example: base 100, factor 1.0, reduction 0.25 gives ceil(75)
     * = 75, and base 1 with factor 0.1 gives 1. Zero or negative bases return unchanged.
     */
    public static long cooldown(LivingEntity entity, long base) {
        if (base <= 0) return base;
        double multiplier = ServerConfig.d(ServerConfig.COOLDOWNS) * (active(entity) ? 1 - ServerConfig.d(ServerConfig.MUTATION_COOLDOWN) : 1);
        return Math.max(1, (long)Math.ceil(base * multiplier));
    }
    static boolean ownBody(ServerPlayer player) {
        // True only when no ghost, possession, control, projection or capture state applies, so
        // mutation stats and traits stay off while the body is under another power.
        return !DeadmanGhost.active(player) && !DeadmanService.possessing(player) && !DeadmanService.controlled(player) && !NegativeManService.projecting(player) && !CompressService.captured(player);
    }
    static void modify(ServerPlayer player, Attribute attribute, UUID uuid, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        var old = instance.m_22111_(uuid);
        // The early return avoids churning the modifier on the periodic refresh. Otherwise the old
        // modifier is removed, and a new one is added only for a nonzero amount, so passing 0
        // clears it.
        if (old != null && old.m_22218_() == amount && old.m_22217_() == operation) return;
        if (old != null) instance.m_22120_(uuid);
        if (amount != 0) instance.m_22118_(new AttributeModifier(uuid, "SBS mutation", amount, operation));
    }
    public static void attributes(ServerPlayer player) {
        // When own is false every amount below becomes 0, which removes both the BOOST and TRAIT
        // modifiers.
        boolean own = active(player) && ownBody(player);
        for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22281_, Attributes.f_22283_, Attributes.f_22279_,
                Attributes.f_22284_, Attributes.f_22285_)) modify(player, attribute, BOOST, own ? ServerConfig.d(ServerConfig.MUTATION_STATS) : 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        for (String id : List.of("palladium:flight_speed", "palladium:levitation_speed", "forge:swim_speed")) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
            if (attribute != null) modify(player, attribute, BOOST, own ? ServerConfig.d(ServerConfig.MUTATION_STATS) : 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
        MutationHistory.Gene gene = gene(player);
        // form is -1 when own is false, so neither trait branch matches. The gene is dereferenced
        // only when own is true, which already requires a non-null gene.
        int form = own ? MutationGenome.from(gene.seed).form() : -1;
        modify(player, Attributes.f_22278_, TRAIT, form == 3 ? .35 : 0, AttributeModifier.Operation.ADDITION);
        Attribute swim = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("forge:swim_speed"));
        // Form 3 adds a flat 0.35 under TRAIT, and form 4 adds 20% of the base swim speed.
        if (swim != null) modify(player, swim, TRAIT, form == 4 ? .2 : 0, AttributeModifier.Operation.MULTIPLY_BASE);
        // Lowering a multiplier can shrink the maximum below current health, so health is clamped
        // to it.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // Lowest priority means the amount recorded is what remains after other handlers adjust
        // it. Sources carrying the tag are passed as excluded.
        if (event.getEntity() instanceof ServerPlayer player) recordDamage(player, event.getAmount(), event.getSource().m_269533_(DamageTypeTags.f_268738_));
    }
    public static void recordDamage(ServerPlayer player, float amount, boolean excluded) {
        MutationHistory.Gene gene = gene(player);
        if (gene == null || !gene.latent || gene.awakened || excluded || amount <= 0 || player.m_7500_() || player.m_5833_() || !ownBody(player)) return;
        Stress s = stress.computeIfAbsent(player.m_20148_(), k -> new Stress());
        long time = now(player);
        // A hit more than 200 ticks after the previous one restarts the window sum.
        if (time - s.last > 200) s.damage = 0;
        s.last = time;
        s.damage += amount;
        float after = player.m_21223_() - amount, max = player.m_21233_();
        // The deadline is armed only once, 80 ticks ahead, when the hit leaves the player alive at
        // or below 30% of max. In addition, either the hit is at least max(6, 35% of max) or the
        // window sum reaches 60% of max. Example with max 20: from 14 health a 9 hit leaves 5,
        // which is at most 6, and 9 is at least 7, so the deadline becomes now + 80.
        if (after > 0 && after <= max * .3f && (amount >= Math.max(6, max * .35f) || s.damage >= max * .6f) && s.deadline == 0)
            s.deadline = time + 80;
    }
    /**
     * Awards every remaining criterion of the sbs advancement, and does nothing when the
     * advancement is unknown or already done.
     */
    static void achievement(ServerPlayer player, String id) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("sbs", id));
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) return;
        for (String criterion : progress.m_8219_()) player.m_8960_().m_135988_(advancement, criterion);
    }
    @SubscribeEvent public static void upgrade(ServerStartedEvent event) {
        MutationHistory history = MutationHistory.get(event.getServer());
        // A one-time migration tracked in history: a chance of 2 is raised to 10 and the config is
        // saved. The flag is stored even when the value differed, so the check runs once per
        // world.
        if (history.chanceUpgraded) return;
        if (ServerConfig.i(ServerConfig.MUTATION_CHANCE) == 2) { ServerConfig.MUTATION_CHANCE.set(10); ServerConfig.SPEC.save(); }
        history.chanceUpgraded = true;
        history.m_77762_();
    }
    public static void awaken(ServerPlayer player) {
        MutationHistory.Gene gene = gene(player);
        // The eligibility checks match recordDamage and add a liveness check, because the deadline
        // fires 80 ticks after the hit.
        if (gene == null || !gene.latent || gene.awakened || !player.m_6084_() || player.m_7500_() || player.m_5833_() || !ownBody(player)) return;
        gene.awakened = true;
        achievement(player, "mutant");
        achievement(player, "mutation_awakened");
        MutationHistory.get(player.f_8924_).m_77762_();
        Stress s = stress.computeIfAbsent(player.m_20148_(), k -> new Stress());
        // The pending deadline is cleared and a 60-tick unfolding countdown begins for advance to
        // consume. Clients receive 60 so they can show the same sequence.
        s.deadline = 0;
        s.unfolding = 60;
        attributes(player);
        sync(player, 60);
        MutationGenome genome = MutationGenome.from(gene.seed);
        player.m_213846_(Component.m_237113_("You survived. Your body did not come back the same."));
        player.m_213846_(Component.m_237113_(genome.name() + ": " + genome.trait()).m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_(MutationAbilities.NAMES[genome.form()] + " awakened. Press ").m_7220_(Component.m_237117_("key.sbs.mutation")).m_7220_(Component.m_237113_(" or use /mutation cast.")));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_215750_, net.minecraft.sounds.SoundSource.PLAYERS, .25f, 1.6f);
    }
    public static void advance(ServerPlayer player) {
        MutationHistory.Gene gene = gene(player);
        if (gene == null) return;
        Stress s = stress.get(player.m_20148_());
        // A pending deadline is cancelled, and the damage sum reset, if the player is no longer
        // alive, eligible or in their own body. Otherwise awaken fires once the clock reaches the
        // deadline.
        if (s != null && s.deadline > 0) {
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_() || !ownBody(player)) { s.deadline = 0; s.damage = 0; }
            else if (now(player) >= s.deadline) awaken(player);
        }
        if (!gene.awakened) return;
        // Attributes refresh every 20 of the player's own ticks, which picks up config and
        // body-state changes.
        if (player.f_19797_ % 20 == 0) attributes(player);
        if (!player.m_6084_() || !ownBody(player)) return;
        if (s != null && s.unfolding > 0) {
            s.unfolding--;
            // Every 10 ticks this plays particles and a sound whose pitch is 0.65 + unfolding/100,
            // so 50 gives 1.15. Reaching 0 sends a final sync with unfolding 0.
            if (s.unfolding % 10 == 0) {
                player.m_284548_().m_8767_(ParticleTypes.f_235898_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 4, .25, .45, .25, .01);
                player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11712_, net.minecraft.sounds.SoundSource.PLAYERS, .35f, .65f + s.unfolding / 100f);
            }
            if (s.unfolding == 0) sync(player, 0);
        }
        int form = MutationGenome.from(gene.seed).form();
        // Form 4 keeps this value at its maximum while in water.
        if (form == 4 && player.m_20069_()) player.m_20301_(player.m_6062_());
        // Form 2 reapplies a 220-tick effect every 40 ticks while the level's reading at the
        // player's block is 7 or less, so the effect never lapses while the condition holds.
        if (form == 2 && player.f_19797_ % 40 == 0 && player.m_9236_().m_46803_(player.m_20183_()) <= 7)
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 220, 0, true, false, false));
    }
    static void sync(ServerPlayer player, int unfolding) {
        // Sends only for active players, so callers may invoke it for anyone.
        if (active(player)) MutationNetwork.send(player, new MutationNetwork.State(player.m_20148_(), gene(player).seed, unfolding));
    }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player); }
    @SubscribeEvent(priority = EventPriority.LOW) public static void resistance(LivingHurtEvent event) {
        // Tagged sources are ignored. Form 0 takes 85% of damage from sources with the second tag.
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player) || !ownBody(player) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        int form = MutationGenome.from(gene(player).seed).form();
        if (form == 0 && event.getSource().m_269533_(DamageTypeTags.f_268524_)) event.setAmount(event.getAmount() * .85f);
        // Form 1 deals 2 damage back to a hostile living attacker that is no more than 9 away by
        // this distance check, and only for the three listed damage types.
        if (form == 1 && event.getSource().m_7640_() instanceof LivingEntity attacker && player.m_20280_(attacker) <= 9
                && (event.getSource().m_276093_(DamageTypes.f_268464_) || event.getSource().m_276093_(DamageTypes.f_268566_) || event.getSource().m_276093_(DamageTypes.f_268511_))
                && NovaService.hostile(player, attacker)) {
            Stress s = stress.computeIfAbsent(player.m_20148_(), k -> new Stress());
            // prick limits retaliation to once per 40 ticks.
            if (s.prick <= now(player)) { s.prick = now(player) + 40; attacker.m_6469_(player.m_269291_().m_269374_(player), 2); }
        }
    }
    @SubscribeEvent public static void fall(LivingFallEvent event) {
        // Form 5 keeps 80% of the incoming fall damage multiplier.
        if (event.getEntity() instanceof ServerPlayer player && active(player) && MutationGenome.from(gene(player).seed).form() == 5)
            event.setDamageMultiplier(event.getDamageMultiplier() * .8f);
    }
    /**
     * Dropping Stress here discards any pending deadline and damage window.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) stress.remove(player.m_20148_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) stress.remove(player.m_20148_()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { attributes(player); sync(player, 0); }
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change also discards any pending deadline and unfolding countdown before
        // stats and state are refreshed.
        if (event.getEntity() instanceof ServerPlayer player) { stress.remove(player.m_20148_()); attributes(player); sync(player, 0); }
    }
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) {
        // A viewer who starts tracking an active player receives that player's seed directly, with
        // unfolding 0.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target && active(target))
            MutationNetwork.to(viewer, new MutationNetwork.State(target.m_20148_(), gene(target).seed, 0));
    }
    /**
     * Stress is static, so clearing it keeps entries from carrying into a later server run in the
     * same process.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { stress.clear(); }
}
