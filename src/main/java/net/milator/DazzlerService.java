/*
 * Turns loud noises near a player into energy for a light-based power, and lets the player spend
 * that energy on spells. Handlers for loud sounds, note blocks, explosions and combat hits, plus a
 * once-per-second scan for jukeboxes, all feed absorb, which fills the "light" energy bar of each
 * qualifying player up to a per-second cap. The /dazzler subcommands call cast, which checks the
 * cost and cooldown, spends the energy and applies the instant effect. The per-tick update then
 * runs the roller and lightshow effects from timestamps kept in the player's persistent TAG
 * compound. The shared static emitting flag stops the power's own sounds and damage from
 * recharging it, and clear drops the timed state on logout, dimension change and death.
 */
package net.milator;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class DazzlerService {

    public static final ResourceLocation POWER = new ResourceLocation("sbs", "dazzler");
    /**
     * Key of the compound in the player's persistent data that holds this power's state. Its
     * presence keeps update running after the power holder is gone, so the timed state can still
     * be cleared.
     */
    static final String TAG = "sbs_dazzler";
    // Set while the power itself plays sounds or deals damage, so it cannot feed on its own output.
    static boolean emitting;

    static CompoundTag data(ServerPlayer player) {
        return ShowtimePower.data(player, TAG);
    }

    static boolean trained(ServerPlayer player, String notch) {
        return ShowtimePower.trained(player, POWER, notch);
    }

    static boolean ready(ServerPlayer player) {
        return ShowtimePower.ready(player, POWER);
    }

    /**
     * Returns null when the player has no holder for POWER, so every caller must handle a missing
     * bar.
     */
    static EnergyBar bar(ServerPlayer player) {
        var holder = ShowtimePower.holder(player, POWER);
        return holder == null ? null : holder.getEnergyBars().get("light");
    }

    /**
     * Reapplies the maximum on every call: 140 with "reservoir" trained, otherwise 100. Gaining
     * that training therefore takes effect the next time any entry point calls setup. The 40-point
     * starting fill happens only once, because the "initialized" flag stays in the stored data and
     * clone carries it over.
     */
    static void setup(ServerPlayer player) {
        var bar = bar(player);
        if (bar == null) {
            return;
        }
        int max = trained(player, "reservoir") ? 140 : 100;
        bar.setOverriddenMaxValue(max);
        bar.setMax(max);
        if (!data(player).m_128471_("initialized")) {
            bar.set(40);
            data(player).m_128379_("initialized", true);
        }
    }

    /**
     * Gates are checked cheapest first: the emitting flag, readiness, "conversion" training, the
     * 256 distance threshold and a clear line from the eyes to the origin. Gain is counted in
     * one-second windows of 20 ticks and capped at 8 per window, or 12 with "harmony". For
     * example, at tick 1234 the window is 61; if 6 points were already gained in it, an offered
     * gain of 8 is cut to 2.
     */
    static void absorb(ServerPlayer player, Vec3 origin, int gain) {
        if (emitting || !ready(player) || !trained(player, "conversion") || player.m_20238_(origin) > 256
                || !ShowtimePower.clear(player, player.m_146892_(), origin)) {
            return;
        }
        setup(player);
        var bar = bar(player);
        // A full bar returns before the window is touched, so sounds heard while full do not use
        // up the per-second allowance.
        if (bar == null || bar.get() >= bar.getMax()) {
            return;
        }
        var data = data(player);
        long second = ShowtimePower.now(player) / 20;
        if (data.m_128454_("sound_window") != second) {
            data.m_128356_("sound_window", second);
            data.m_128405_("sound_gain", 0);
        }
        int limit = trained(player, "harmony") ? 12 : 8;
        // If "harmony" is lost mid-window, sound_gain can exceed the new limit; the result is then
        // negative and the next check discards it.
        gain = Math.min(gain, limit - data.m_128451_("sound_gain"));
        if (gain <= 0) {
            return;
        }
        bar.add(gain);
        data.m_128405_("sound_gain", data.m_128451_("sound_gain") + gain);
        // The visual effect is throttled to at most one every 10 ticks, no matter how many sounds
        // are absorbed.
        if (ShowtimePower.now(player) >= data.m_128454_("sound_fx")) {
            data.m_128356_("sound_fx", ShowtimePower.now(player) + 10);
            ShowtimeNetwork.effect(player, 0, origin, ShowtimePower.center(player), 14, 0x79DCFF);
        }
    }

    /**
     * A sound counts as loud only if it is not cancelled, has volume 0.35 or more, and its path
     * matches one of the listed fragments. For example, any path ending in ".hit" qualifies.
     */
    static boolean loud(PlayLevelSoundEvent sound) {
        if (sound.isCanceled() || sound.getNewVolume() < .35f || sound.getSound() == null) {
            return false;
        }
        String path = sound.getSound().m_203334_().m_11660_().m_135815_();
        return path.contains("note_block") || path.contains("explode") || path.contains("thunder")
                || path.contains("firework") || path.contains(".attack.") || path.endsWith(".break")
                || path.endsWith(".hit") || path.contains("anvil");
    }

    @SubscribeEvent
    public static void sound(PlayLevelSoundEvent.AtPosition event) {
        // Every player in the level is offered the sound; absorb applies the distance and sight
        // checks per player. A volume of 2 or more is worth 8, quieter loud sounds 3.
        if (!emitting && event.getLevel() instanceof ServerLevel level && loud(event)) {
            for (var player : level.m_6907_()) {
                absorb(player, event.getPosition(), event.getNewVolume() >= 2 ? 8 : 3);
            }
        }
    }

    @SubscribeEvent
    public static void note(NoteBlockEvent.Play event) {
        if (!emitting && event.getLevel() instanceof ServerLevel level && !event.isCanceled()) {
            for (var player : level.m_6907_()) {
                // Each note offers a fixed 4, from a point one block up from the note block's
                // position.
                absorb(player, Vec3.m_82512_(event.getPos()).m_82520_(0, 1, 0), 4);
            }
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // There is no emitting check here; absorb still rejects the gain while the flag is set.
        if (event.getLevel() instanceof ServerLevel level) {
            for (var player : level.m_6907_()) {
                absorb(player, event.getExplosion().getPosition(), 8);
            }
        }
    }

    /**
     * LOWEST priority means this runs after other handlers, so it sees their cancellation and
     * final damage amount. The cast binds before the division: 7.9 damage gives 2 + 7 / 3 = 4, and
     * 12 or more reaches the cap of 6.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void combat(LivingHurtEvent event) {
        if (!emitting && !event.isCanceled() && event.getAmount() > 0
                && event.getEntity().m_9236_() instanceof ServerLevel level) {
            for (var player : level.m_6907_()) {
                absorb(player, ShowtimePower.center(event.getEntity()), Math.min(6, 2 + (int) event.getAmount() / 3));
            }
        }
    }

    /**
     * Scans the 3 by 3 chunk area around the player's chunk, found by shifting the block
     * coordinates right by 4. Chunks the lookup returns as null are skipped. The first jukebox
     * that passes the checks grants 8 and ends the scan, so several jukeboxes never stack.
     */
    static void music(ServerPlayer player) {
        int cx = player.m_146903_() >> 4;
        int cz = player.m_146907_() >> 4;
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                var chunk = player.m_284548_().m_7726_().m_7131_(x, z);
                if (chunk == null) {
                    continue;
                }
                for (var blockEntity : chunk.m_62954_().values()) {
                    if (blockEntity instanceof JukeboxBlockEntity jukebox && jukebox.m_272025_()
                            && jukebox.m_8020_(0).m_41720_() instanceof RecordItem
                            && player.m_20238_(Vec3.m_82512_(blockEntity.m_58899_())) <= 256) {
                        absorb(player, Vec3.m_82512_(blockEntity.m_58899_()).m_82520_(0, 1, 0), 8);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Saves and restores the previous flag value rather than resetting it to false, so nested
     * emitting sections keep the flag set. The finally block restores it even if playing the sound
     * throws.
     */
    static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        boolean previous = emitting;
        emitting = true;
        try {
            player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, .65f, pitch);
        } finally {
            emitting = previous;
        }
    }

    /**
     * The damage raises a LivingHurtEvent; without the flag, combat would hand the caster energy
     * from its own spells.
     */
    static void hurt(ServerPlayer player, LivingEntity target, float damage) {
        boolean previous = emitting;
        emitting = true;
        try {
            target.m_6469_(player.m_269291_().m_269104_(player, player), damage);
        } finally {
            emitting = previous;
        }
    }

    /**
     * Cycles through three colours, switching every 5 ticks; at tick 12, 12 / 5 = 2, which selects
     * the default colour.
     */
    static int tint(ServerPlayer player) {
        return switch ((int) (player.f_19797_ / 5) % 3) {
            case 0 -> 0xFF70CA;
            case 1 -> 0x71DCFF;
            default -> 0xFFDA7F;
        };
    }

    /**
     * Returns 1 on success and 0 on refusal, which becomes the command result. Every check that
     * can refuse the cast runs before the energy is spent, so a failed cast costs nothing.
     */
    public static int cast(ServerPlayer player, String spell) {
        setup(player);
        if (!Set.of("ray", "flash", "roller", "spotlight", "lightshow").contains(spell) || !ready(player)
                || !trained(player, spell)) {
            return 0;
        }
        var data = data(player);
        // Recasting "lightshow" while a show is running ends it, with no cost and no new cooldown.
        if (spell.equals("lightshow") && data.m_128454_("show_until") > ShowtimePower.now(player)) {
            data.m_128473_("show_until");
            return 1;
        }
        var bar = bar(player);
        int cost = switch (spell) {
            case "ray" -> 12;
            case "flash" -> 25;
            case "roller" -> 15;
            case "spotlight" -> 8;
            default -> 30;
        };
        // Cooldown, a missing bar and too little energy all give the same message; the spotlight
        // and roller refusals below stay silent.
        if (data.m_128454_("cd_" + spell) > ShowtimePower.now(player) || bar == null || bar.get() < cost) {
            ShowtimePower.tell(player, "Need more sound, or a moment to recover.");
            return 0;
        }
        LivingEntity target = spell.equals("spotlight") ? ShowtimePower.aim(player, 36, .35) : null;
        if (spell.equals("spotlight") && target == null) {
            return 0;
        }
        // These are the same player-state checks that stop the roller in update, so a roller never
        // starts in a state that would end it on the next tick.
        if (spell.equals("roller") && (player.m_20159_() || !player.m_20096_() || player.m_20072_())) {
            return 0;
        }
        bar.add(-cost);
        // Cooldowns in ticks: ray 12, flash 160, roller 100, spotlight 80, lightshow 400.
        ShowtimePower.cooldown(player, data, spell, switch (spell) {
            case "ray" -> 12;
            case "flash" -> 160;
            case "roller" -> 100;
            case "spotlight" -> 80;
            default -> 400;
        });
        switch (spell) {
            case "ray" -> {
                // "focus" raises the reach from 28 to 36 and the non-player damage from 7 to 9;
                // players always take 5. On a miss, the beam ends at the point from
                // NovaService.aim instead of at a target.
                double reach = trained(player, "focus") ? 36 : 28;
                var hit = ShowtimePower.aim(player, reach, .16);
                var end = hit == null ? NovaService.aim(player, reach) : ShowtimePower.center(hit);
                ShowtimeNetwork.effect(player, 1, PowerplexService.hand(player, 1), end, 10, tint(player));
                if (hit != null) {
                    hurt(player, hit, hit instanceof ServerPlayer ? 5 : trained(player, "focus") ? 9 : 7);
                }
                sound(player, SoundEvents.f_144243_, 1.7f);
            }
            case "flash" -> {
                // Only targets within 7 with a clear line from the caster's eyes are affected.
                // Players whose facing value is above 0.1 get the first effect for 40 ticks, other
                // players for 12; non-players get 50.
                for (var hit : ShowtimePower.nearby(player, 7)) {
                    if (ShowtimePower.clear(player, player.m_146892_(), hit.m_146892_())) {
                        double facing = hit.m_20154_().m_82526_(player.m_146892_().m_82546_(hit.m_146892_()).m_82541_());
                        hit.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                                hit instanceof ServerPlayer ? facing > .1 ? 40 : 12 : 50, 0, false, false, true));
                        hit.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 1, false, false, true));
                        if (hit instanceof Mob mob) {
                            mob.m_6710_(null);
                        }
                    }
                }
                ShowtimeNetwork.effect(player, 2, ShowtimePower.center(player), player.m_20182_().m_82520_(0, .05, 0), 22, 0xFFF0C4);
                sound(player, SoundEvents.f_11934_, 1.3f);
            }
            case "roller" -> {
                // A one-time push of 0.8 along the player's yaw plus 0.12 upward; update then
                // keeps the roller going for 35 ticks.
                var look = Vec3.m_82498_(0, player.m_146908_());
                player.m_20256_(player.m_20184_().m_82549_(look.m_82490_(.8)).m_82520_(0, .12, 0));
                player.f_19864_ = true;
                data.m_128356_("roller_until", ShowtimePower.now(player) + 35);
                sound(player, SoundEvents.f_144049_, 1.8f);
            }
            case "spotlight" -> {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 240, 0, false, false, true));
                // The target id and end time are stored in the power data so clear can drop them
                // with the other timed state.
                data.m_128362_("spotlight", target.m_20148_());
                data.m_128356_("spot_until", ShowtimePower.now(player) + 240);
                ShowtimeNetwork.effect(player, 3, ShowtimePower.center(target), ShowtimePower.center(target).m_82520_(0, 3, 0), 40, 0x8EEAFF);
                sound(player, SoundEvents.f_12210_.m_203334_(), 1.1f);
            }
            case "lightshow" -> {
                // A show lasts 200 ticks with "encore", otherwise 140. Setting pulse_at to now
                // makes the first pulse fire on the next update.
                data.m_128356_("show_until", ShowtimePower.now(player) + (trained(player, "encore") ? 200 : 140));
                data.m_128356_("pulse_at", ShowtimePower.now(player));
                sound(player, SoundEvents.f_11736_, 1.5f);
            }
            default -> {}
        }
        return 1;
    }

    static void update(ServerPlayer player) {
        // Players who never had the power or its data are skipped entirely.
        if (ShowtimePower.holder(player, POWER) == null && !player.getPersistentData().m_128441_(TAG)) {
            return;
        }
        setup(player);
        var data = data(player);
        // Losing readiness ends any running roller or show, because clear removes their end times.
        if (!ready(player)) {
            clear(player);
            return;
        }
        long now = ShowtimePower.now(player);
        // The jukebox scan runs once every 20 ticks, which keeps the chunk walk infrequent.
        if (player.f_19797_ % 20 == 0) {
            music(player);
        }
        if (data.m_128454_("roller_until") > now) {
            // These states end the roller early; the push only applies while the m_20096_ check
            // holds and the f_19862_ field is false. The horizontal velocity is combined with the
            // look vector scaled by 0.62, using a factor of 0.25, while the vertical velocity is
            // kept.
            if (player.m_20159_() || player.m_20072_() || player.m_6144_()) {
                data.m_128473_("roller_until");
            } else {
                if (player.m_20096_() && !player.f_19862_) {
                    var look = Vec3.m_82498_(0, player.m_146908_());
                    var vel = player.m_20184_();
                    var push = vel.m_82542_(1, 0, 1).m_165921_(look.m_82490_(.62), .25);
                    player.m_20334_(push.f_82479_, vel.f_82480_, push.f_82481_);
                    if (player.f_19797_ % 3 == 0) {
                        player.f_19864_ = true;
                    }
                }
                if (player.f_19797_ % 3 == 0) {
                    ShowtimeNetwork.effect(player, 4, player.m_20182_().m_82520_(0, .07, 0),
                            player.m_20182_().m_82546_(player.m_20184_().m_82490_(2)).m_82520_(0, .07, 0), 12, tint(player));
                }
            }
        }
        // Each pulse costs 4 and schedules the next one 20 ticks later. A bar below 4, or a
        // missing bar, ends the show at once. Targets within 6 in clear sight take 2 if they are
        // players, otherwise 4. The pitch cycles through 0.8, 1.0 and 1.2 with the tick count.
        if (data.m_128454_("show_until") > now && data.m_128454_("pulse_at") <= now) {
            var bar = bar(player);
            if (bar == null || bar.get() < 4) {
                data.m_128473_("show_until");
                return;
            }
            bar.add(-4);
            data.m_128356_("pulse_at", now + 20);
            for (var hit : ShowtimePower.nearby(player, 6)) {
                if (ShowtimePower.clear(player, player.m_146892_(), ShowtimePower.center(hit))) {
                    hurt(player, hit, hit instanceof ServerPlayer ? 2 : 4);
                    hit.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 30, 0, false, false, true));
                }
            }
            ShowtimeNetwork.effect(player, 5, player.m_20182_().m_82520_(0, .12, 0), ShowtimePower.center(player), 24, tint(player));
            sound(player, SoundEvents.f_12211_.m_203334_(), .8f + player.f_19797_ % 3 * .2f);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only for server-side players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            update(player);
        }
    }

    /**
     * Removes only the timed keys; cooldowns, the "initialized" flag and the sound window are
     * kept.
     */
    public static void clear(ServerPlayer player) {
        var data = data(player);
        for (String key : List.of("show_until", "roller_until", "spot_until", "spotlight")) {
            data.m_128473_(key);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Builds the new player's compound from the original's TAG compound (via m_6426_) with the
        // timed keys stripped, so the stored energy setup and cooldowns carry over but no effect
        // is left running.
        var data = event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
        for (String key : List.of("show_until", "roller_until", "spot_until", "spotlight")) {
            data.m_128473_(key);
        }
        event.getEntity().getPersistentData().m_128365_(TAG, data);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers one /dazzler subcommand per spell; each runs cast for the player executing the
        // command.
        var root = Commands.m_82127_("dazzler");
        for (String spell : List.of("ray", "flash", "roller", "spotlight", "lightshow")) {
            root.then(Commands.m_82127_(spell).executes(context -> cast(
                    context.getSource().m_81375_(), spell)));
        }
        event.getDispatcher().register(root);
    }
}
