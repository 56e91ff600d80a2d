/*
 * Turns chat messages and a voice input counter into sonic waves, and adds a charged empty-hand
 * punch, for the "sbs" Black Bolt power. Typed chat goes through written() and voice levels go
 * through the Voice ability's tick; both end in speak(), which checks the shared cooldown and then
 * hands the wave to BlackBoltWave.launch. The voice counters live in INBOX and are cleared on
 * logout and server stop. The cooldown and punch charge are stored in the player's persistent tag
 * under STATE: MasterBlow sets "armed", and punch consumes it on the next qualifying hit.
 */
package net.milator;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "sbs")
public final class BlackBoltPower {

    public static final ResourceLocation ID =
            new ResourceLocation("sbs", "black_bolt");
    public static final DeferredRegister<Ability> ABILITIES =
            DeferredRegister.create(Ability.REGISTRY.getRegistryKey(), "sbs");

    static {
        ABILITIES.register("quasi_sonic_voice", Voice::new);
        ABILITIES.register("master_blow", MasterBlow::new);
    }

    /**
     * Each level is one step stronger than the one before it, and speak() compares levels by
     * ordinal.
     */
    public enum Strength {
        /**
         * The constructor takes (range, width, damage, recovery), unlike the field order, so
         * WHISPER has range 18, width 2.2, damage 32 and recovery 12.
         */
        WHISPER(18, 2.2, 32, 12),
        WORD(42, 5.0, 76, 28),
        SCREAM(80, 9.0, 180, 65);

        public final int range;
        public final int damage;
        public final int recovery;
        public final double width;

        Strength(int range, double width, int damage, int recovery) {
            this.range = range;
            this.width = width;
            this.damage = damage;
            this.recovery = recovery;
        }

        /**
         * Widens linearly from 0.75 at the origin to width at range and stays there beyond it; for
         * WORD at distance 21 this gives 0.75 + 4.25 × 0.5 = 2.875.
         */
        public double radius(double distance) {
            double progress = Math.min(1D, distance / range);
            return 0.75D + (width - 0.75D) * progress;
        }
    }

    /**
     * Holds per-player voice levels written elsewhere and drained each tick by Voice.
     */
    private static final ConcurrentHashMap<UUID, AtomicInteger> INBOX = new ConcurrentHashMap<>();

    public static volatile boolean voicePluginLoaded;

    static final String STATE = "sbs_black_bolt";

    /**
     * Returns null until the Voice tick has created an entry for the player, and again after the
     * entry is removed.
     */
    public static AtomicInteger microphone(UUID playerID) {
        return INBOX.get(playerID);
    }

    static boolean active(ServerPlayer player) {
        if (!ShowtimePower.ready(player, ID)) {
            return false;
        }
        AbilityInstance instance = ShowtimePower.holder(player, ID).getAbilities().get("voice");
        return instance != null && instance.isEnabled();
    }

    private static final class Voice extends Ability {

        @Override
        public void tick(LivingEntity entity, AbilityInstance instance, IPowerHolder holder, boolean enabled) {
            if (!(entity instanceof ServerPlayer player) || !voicePluginLoaded) {
                return;
            }
            if (!enabled || !ShowtimePower.ready(player, ID)) {
                INBOX.remove(player.m_20148_());
                return;
            }
            // getAndSet(0) consumes the pending level so each value fires at most once; the values
            // 1 to 3 map to WHISPER, WORD and SCREAM.
            int strength = INBOX.computeIfAbsent(player.m_20148_(), ignored -> new AtomicInteger()).getAndSet(0);
            // Out-of-range values are simply dropped, and the counter has already been reset to
            // zero.
            if (strength <= 0 || strength > Strength.values().length) {
                return;
            }
            speak(player, Strength.values()[strength - 1]);
        }

        @Override
        public void lastTick(LivingEntity entity, AbilityInstance instance, IPowerHolder holder, boolean enabled) {
            if (entity instanceof ServerPlayer player) {
                INBOX.remove(player.m_20148_());
            }
        }
    }

    /**
     * Counting stops at two capitals, so "HI" or "OK." (two capitals, no lowercase) gives SCREAM,
     * as does any text ending in "!" once trailing spaces are stripped; "Hi" gives WORD.
     */
    static Strength written(String message, boolean whispered) {
        if (whispered) {
            return Strength.WHISPER;
        }
        long capitals = message.codePoints()
                .filter(Character::isUpperCase)
                .limit(2).count();
        boolean urgent = message.stripTrailing().endsWith("!")
                || (capitals == 2L && message.codePoints().noneMatch(Character::isLowerCase));
        return urgent ? Strength.SCREAM : Strength.WORD;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void chat(ServerChatEvent event) {
        String raw = event.getRawText();
        if (raw.isBlank()) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        // The player's m_6144_ state decides whether the message counts as whispered.
        Runnable launch = () -> speak(player, written(raw, player.m_6144_()));
        if (player.f_8924_.m_18695_()) {
            launch.run();
        } else {
            // Off the server thread, the work is queued, and it only runs if the UUID lookup still
            // returns this same player object, so a relogged or departed player is skipped.
            player.f_8924_.execute(() -> {
                if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player) {
                    launch.run();
                }
            });
        }
    }

    static boolean speak(ServerPlayer player, Strength strength) {
        if (!active(player)) {
            return false;
        }
        CompoundTag data = ShowtimePower.data(player, STATE);
        long time = ShowtimePower.now(player);
        // A new wave is refused during recovery only if it is not stronger than the last one. For
        // example, after WORD at time 100 (next 128), WHISPER at 110 is refused but SCREAM at 110
        // goes through. Absent keys read as 0, so the first wave is never blocked.
        if (time < data.m_128454_("next") && strength.ordinal() <= data.m_128451_("intensity")) {
            return false;
        }
        // The cooldown is written only after a successful launch, so a full wave queue costs
        // nothing.
        if (!BlackBoltWave.launch(player, strength)) {
            return false;
        }
        data.m_128356_("next", time + strength.recovery);
        data.m_128405_("intensity", strength.ordinal());
        return true;
    }

    private static final class MasterBlow extends Ability {

        @Override
        public void firstTick(LivingEntity entity, AbilityInstance instance, IPowerHolder holder, boolean enabled) {
            if (!(entity instanceof ServerPlayer player) || !enabled || !active(player)) {
                return;
            }
            CompoundTag data = ShowtimePower.data(player, STATE);
            long time = ShowtimePower.now(player);
            // Refuses to charge while the 300-tick cooldown from the last blow runs, or while a
            // charge is still pending.
            if (data.m_128454_("spent") > time || data.m_128454_("armed") > time) {
                return;
            }
            // The charge lasts 60 ticks from activation.
            data.m_128356_("armed", time + 60L);
            player.m_9236_().m_5594_(
                    null,
                    player.m_20183_(),
                    SoundEvents.f_11739_,
                    SoundSource.PLAYERS,
                    0.8F,
                    0.63F
            );
            ShowtimePower.tell(player, "Master Blow charged. Strike with an empty hand.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void punch(LivingHurtEvent event) {
        // Only direct hits from a player with an empty main hand and the matching damage type
        // count, and only if the state tag already exists.
        if (!(event.getSource().m_7640_() instanceof ServerPlayer player)
                || !event.getSource().m_276093_(DamageTypes.f_268464_)
                || !player.m_21205_().m_41619_()
                || !player.getPersistentData().m_128441_(STATE)) {
            return;
        }
        CompoundTag data = player.getPersistentData().m_128469_(STATE);
        if (data.m_128454_("armed") <= ShowtimePower.now(player)
                || !active(player)
                || !ShowtimePower.target(player, event.getEntity())) {
            return;
        }
        // Removing "armed" before applying effects makes each charge fire once, even if other
        // handlers run later.
        data.m_128473_("armed");
        data.m_128356_("spent", ShowtimePower.now(player) + 300L);
        // Adds a flat 64 to the hit, then throws the target twice the player's look vector
        // horizontally and 0.55 upward.
        event.setAmount(event.getAmount() + 64F);
        LivingEntity target = event.getEntity();
        Vec3 throwback = player.m_20154_().m_82490_(2.0D);
        target.m_5997_(throwback.f_82479_, 0.55D, throwback.f_82481_);
        target.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1));
        player.m_284548_().m_8767_(
                ParticleTypes.f_235902_,
                target.m_20185_(),
                target.m_20227_(0.5D),
                target.m_20189_(),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
        player.m_9236_().m_5594_(
                null,
                target.m_20183_(),
                SoundEvents.f_215771_,
                SoundSource.PLAYERS,
                1.8F,
                0.7F
        );
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        INBOX.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        INBOX.clear();
    }
}
