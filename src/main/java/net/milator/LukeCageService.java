/*
 * Gives players who hold the luke_cage Palladium power damage reduction that depends on the damage
 * type and on which abilities they have unlocked, plus two commands: brace and bodyguard.
 * Per-player state sits in a compound under the player's persistent data. brace_until and
 * impact_after hold absolute game-tick deadlines, and cd_<id> holds cooldown ends. The hurt
 * handler scales incoming damage by reduction(). Every server tick, advance() rebuilds two
 * attribute modifiers from ready() and braced(), while death, logout and dimension change clear
 * the brace and both modifiers. Clone carries the compound over to the respawned player, and loot
 * tables gain a serum pool.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs")
public final class LukeCageService {
    /**
     * Used both to look up the holder and as the id that awaken appends to the player's superpower
     * list.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "luke_cage");
    /**
     * Sources tagged with BYPASS get no reduction at all, while PHYSICAL is the last category
     * reduction() checks before returning zero.
     */
    static final TagKey<DamageType> BYPASS = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("sbs", "luke_cage_skin_bypass"));
    static final TagKey<DamageType> PHYSICAL = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("sbs", "luke_cage_physical"));
    /**
     * Name-based UUIDs are the same on every run, so modifier() can find and replace its own
     * modifier instead of stacking a new one.
     */
    static final UUID ANCHOR = UUID.nameUUIDFromBytes("sbs.luke_cage.anchor".getBytes(StandardCharsets.UTF_8));
    static final UUID STANCE = UUID.nameUUIDFromBytes("sbs.luke_cage.stance".getBytes(StandardCharsets.UTF_8));

    /**
     * Returns null when Dampening blocks the power or when no handler or holder exists, so every
     * check built on this is switched off by dampening.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * True only if the holder exists and has an ability under this id that is unlocked.
     */
    static boolean trained(Player player, String id) {
        var holder = holder(player);
        return holder != null && holder.getAbilities().get(id) != null && holder.getAbilities().get(id).isUnlocked();
    }

    /**
     * Creates the sbs_luke_cage compound on first access, so callers can read and write keys
     * without a presence check.
     */
    static CompoundTag data(Player player) {
        var root = player.getPersistentData();
        if (!root.m_128441_("sbs_luke_cage")) root.m_128365_("sbs_luke_cage", new CompoundTag());
        return root.m_128469_("sbs_luke_cage");
    }

    /**
     * Game time in ticks from a server level; every deadline in the compound is stored as now plus
     * a tick count and compared against this.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Gate for every effect: a live holder with the skin ability unlocked, alive, not in the
     * m_5833_ state, and not frozen, captured, ghosted, controlled or possessing through the other
     * services.
     */
    static boolean ready(ServerPlayer player) {
        return holder(player) != null && trained(player, "skin") && player.m_6084_() && !player.m_5833_()
                && !StatueService.active(player) && !CompressService.captured(player) && !DeadmanGhost.active(player)
                && !DeadmanService.controlled(player) && !DeadmanService.possessing(player);
    }

    /**
     * A brace only counts while the player is ready, on the ground and before brace_until, even in
     * the ticks before advance() clears the key.
     */
    static boolean braced(ServerPlayer player) {
        return ready(player) && player.m_20096_() && data(player).m_128454_("brace_until") > now(player);
    }

    /**
     * Returns true only when the power was actually added. It refuses if the player is not
     * natural, already has the power, the power is not registered, or an inhibitor is worn.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (SuperpowerUtil.hasSuperpower(player, POWER) || holder(player) != null) return false;
        if (PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        if (InhibitorService.wearing(player)) return false;
        // Appends to the existing superpower list so other powers are kept.
        var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        ids.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, ids);
        player.m_213846_(Component.m_237113_("[Luke Cage] Your skin is fortified. Open Palladium to train defense, Brace and Bodyguard. Strength and healing remain unchanged."));
        return true;
    }

    /**
     * Returns the fraction of damage removed, between 0 and 0.95. Checks run top to bottom and the
     * first matching tag wins, so a source carrying several tags gets the earlier category's
     * value. Example: an unbraced physical hit with dense_tissue but not unbreakable gives 0.75.
     */
    static float reduction(ServerPlayer player, DamageSource source) {
        if (!ready(player) || source.m_269533_(BYPASS) || source.m_269533_(DamageTypeTags.f_268738_) || source.m_269533_(DamageTypeTags.f_268437_)) return 0f;
        // This tag plus two specific damage types form the heat category.
        if (source.m_269533_(DamageTypeTags.f_268745_) || source.m_276093_(DamageTypes.f_268450_) || source.m_276093_(DamageTypes.f_268444_)) {
            return trained(player, "heatproof") ? 0.8f : 0.5f;
        }
        if (source.m_269533_(DamageTypeTags.f_268549_)) return trained(player, "grounded") ? 0.75f : 0.5f;
        // Braced takes precedence over blastproof: 0.95, else 0.8 with blastproof, else 0.6.
        if (source.m_269533_(DamageTypeTags.f_268415_)) return braced(player) ? 0.95f : trained(player, "blastproof") ? 0.8f : 0.6f;
        // Same tag that triggers the extra sound in hurt().
        if (source.m_269533_(DamageTypeTags.f_268524_)) return braced(player) || trained(player, "ballistic_weave") ? 0.95f : 0.9f;
        if (source.m_269533_(PHYSICAL)) return braced(player) ? 0.95f : trained(player, "unbreakable") ? 0.85f : trained(player, "dense_tissue") ? 0.75f : 0.65f;
        return 0f;
    }

    /**
     * Lowest priority runs after other handlers, so the reduction applies to the amount they
     * already adjusted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0) return;
        float reduction = reduction(player, event.getSource());
        if (reduction <= 0) return;
        // Example: 10 damage at 0.95 leaves 0.5.
        event.setAmount(event.getAmount() * (1f - reduction));
        var data = data(player);
        // impact_after limits particles and sound to once per 5 ticks, but the damage is reduced
        // on every hit.
        if (data.m_128454_("impact_after") > now(player)) return;
        data.m_128356_("impact_after", now(player) + 5L);
        player.m_284548_().m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1D, player.m_20189_(), 3, 0.22D, 0.35D, 0.22D, 0.025D);
        if (event.getSource().m_269533_(DamageTypeTags.f_268524_)) sound(player, SoundEvents.f_11667_, 0.12f, 1.8f);
    }

    static void sound(ServerPlayer player, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Leaves the modifier alone when the amount is unchanged, which matters because it runs every
     * tick. Otherwise it removes the old modifier, and an amount of 0 means remove only.
     */
    static void modifier(ServerPlayer player, net.minecraft.world.entity.ai.attributes.Attribute attribute, UUID id, double amount, AttributeModifier.Operation operation) {
        var instance = player.m_21051_(attribute);
        if (instance == null) return;
        var current = instance.m_22111_(id);
        if (current != null && current.m_22218_() == amount) return;
        if (current != null) instance.m_22120_(id);
        if (amount != 0) instance.m_22118_(new AttributeModifier(id, "Luke Cage", amount, operation));
    }

    static void attributes(ServerPlayer player) {
        boolean ready = ready(player);
        boolean brace = braced(player);
        // ANCHOR amount: 0 when not ready, 1 when braced, 0.65 with grounded, otherwise 0.35.
        modifier(player, Attributes.f_22278_, ANCHOR, ready ? brace ? 1D : trained(player, "grounded") ? 0.65D : 0.35D : 0D, AttributeModifier.Operation.ADDITION);
        // While braced, the total is multiplied down by 0.65, keeping 35 percent. braced() already
        // implies ready().
        modifier(player, Attributes.f_22279_, STANCE, brace ? -0.65D : 0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Clears the brace and removes both modifiers without checking ready().
     */
    static void stop(ServerPlayer player) {
        data(player).m_128473_("brace_until");
        modifier(player, Attributes.f_22278_, ANCHOR, 0D, AttributeModifier.Operation.ADDITION);
        modifier(player, Attributes.f_22279_, STANCE, 0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Returns 1 on success and 0 otherwise, which becomes the command result. Each id must also be
     * an unlocked ability of the same name.
     */
    public static int cast(ServerPlayer player, String id) {
        if (!Set.of("brace", "bodyguard").contains(id) || !ready(player) || !trained(player, id)) return 0;
        var data = data(player);
        // Casting brace while it is active ends it early, and the earlier cooldown still applies.
        if (id.equals("brace") && data.m_128454_("brace_until") > now(player)) {
            data.m_128473_("brace_until");
            attributes(player);
            return 1;
        }
        // The cooldown and the two player-state checks block both abilities.
        if (now(player) < data.m_128454_("cd_" + id) || player.m_20159_() || player.m_5803_()) return 0;
        if (id.equals("brace")) {
            if (!player.m_20096_()) return 0;
            // The brace lasts 120 ticks, but its 280-tick base cooldown, passed through
            // MutationService.cooldown, starts now and so overlaps it.
            data.m_128356_("brace_until", now(player) + 120L);
            data.m_128356_("cd_brace", now(player) + MutationService.cooldown(player, 280L));
            attributes(player);
            player.m_284548_().m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                    player.m_20185_(), player.m_20186_() + 0.1D, player.m_20189_(), 8, 0.28D, 0.04D, 0.28D, 0.025D);
            sound(player, SoundEvents.f_12010_, 0.5f, 0.85f);
            return 1;
        }
        int count = 0;
        // Candidates must be alive, fail m_21525_, not be allied in either direction, be unowned
        // if ownable, and pass m_142582_; withers are excluded. The 144 bound is 12 squared, which
        // trims the corners of the 12-block box.
        for (var monster : player.m_284548_().m_6443_(Monster.class, player.m_20191_().m_82400_(12D),
                candidate -> candidate.m_6084_() && !candidate.m_21525_() && !candidate.m_7307_(player)
                        && !player.m_7307_(candidate)
                        && (!(candidate instanceof OwnableEntity owned) || owned.m_21805_() == null)
                        && candidate.m_20280_(player) <= 144D && player.m_142582_(candidate)
                        && !(candidate instanceof WitherBoss))) {
            // Caps the count at 16 monsters, taken in the order the level returns them.
            if (count >= 16) break;
            monster.m_6710_(player);
            count++;
        }
        // If no monster was redirected, no cooldown is started and the cast fails.
        if (count == 0) return 0;
        data.m_128356_("cd_bodyguard", now(player) + MutationService.cooldown(player, 240L));
        sound(player, SoundEvents.f_12010_, 0.7f, 0.65f);
        return 1;
    }

    /**
     * Jumping, losing readiness or passing the deadline ends the brace, then modifiers are
     * recomputed, which also removes them when no longer ready.
     */
    static void advance(ServerPlayer player) {
        if (!ready(player) || !player.m_20096_() || data(player).m_128454_("brace_until") <= now(player)) data(player).m_128473_("brace_until");
        attributes(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase and only on the server.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Death, logout and dimension change all call stop() so no brace or modifier survives
        // them.
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Cooldowns carry over to the respawned player, but both transient deadlines are dropped
        // so they start fresh.
        var copy = data(event.getOriginal()).m_6426_();
        copy.m_128473_("brace_until");
        copy.m_128473_("impact_after");
        event.getEntity().getPersistentData().m_128365_("sbs_luke_cage", copy);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /lukecage brace and /lukecage bodyguard, each returning cast()'s 0 or 1.
        var builder = Commands.m_82127_("lukecage");
        for (String id : List.of("brace", "bodyguard")) {
            builder.then(Commands.m_82127_(id).executes(context -> cast(context.getSource().m_81375_(), id)));
        }
        event.getDispatcher().register(builder);
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Only these two chest tables get the pool: one roll per chest, kept with the given
        // chance. For example, 0.04 yields the serum in about one in 25 dungeon chests.
        float chance = switch (event.getName().toString()) {
            case "minecraft:chests/simple_dungeon" -> 0.04f;
            case "minecraft:chests/abandoned_mineshaft" -> 0.02f;
            default -> 0f;
        };
        if (chance == 0) return;
        event.getTable().addPool(LootPool.m_79043_().name("sbs_luke_cage_serum").m_165133_(ConstantValue.m_165692_(1F))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(chance))
                .m_79076_(LootItem.m_79579_(SidewaysMod.CELLULAR_FORTIFICATION_SERUM.get())).m_79082_());
    }

}
