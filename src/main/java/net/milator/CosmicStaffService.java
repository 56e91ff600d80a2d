/*
 * Server-side rules for the cosmic staff. They cover carry checks, power lookup through Palladium,
 * an energy bar, per-action costs and cooldowns, and the effects of each cast. Per-player state
 * lives in a compound under "sbs_cosmic_staff" in persistent data: cooldown deadlines, saved
 * energy, the "active" flag, the shield deadline and the last recharge tick. Each player tick runs
 * `update`, which sizes and refills the bar; `cast` spends energy and sets deadlines that `hurt`
 * and later casts read. Logout and clone clear "active", so the next `update` reloads energy from
 * the saved value.
 */
package net.milator;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class CosmicStaffService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "cosmic_staff");
    public static final List<String> ACTIONS = List.of("blast", "beam", "pulse", "shield", "gravity", "light");

    public static boolean carried(LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.m_6084_() || player.m_5833_()
                || DeadmanGhost.active(player) || DeadmanService.controlled(player)) {
            return false;
        }
        // Only hotbar slots 0 to 8 count; a staff elsewhere in the inventory does not.
        for (int i = 0; i < 9; i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(SidewaysMod.COSMIC_STAFF.get())) {
                return true;
            }
        }
        return false;
    }

    public static IPowerHolder holder(LivingEntity entity) {
        // A dampened power reports no holder, which makes `trained` and `meter` fail as well.
        if (Dampening.blocked(entity, POWER)) {
            return null;
        }
        return (IPowerHolder) PowerManager.getPowerHandler(entity)
                .map(handler -> handler.getPowerHolders().get(POWER))
                .orElse(null);
    }

    static boolean trained(LivingEntity entity, String key) {
        IPowerHolder holder = holder(entity);
        return holder != null && holder.getAbilities().containsKey(key)
                && holder.getAbilities().get(key).isUnlocked();
    }

    static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // Creates the compound on first use, so callers always get a writable tag.
        if (!persistent.m_128441_("sbs_cosmic_staff")) {
            persistent.m_128365_("sbs_cosmic_staff", new CompoundTag());
        }
        return persistent.m_128469_("sbs_cosmic_staff");
    }

    public static EnergyBar meter(LivingEntity entity) {
        IPowerHolder holder = holder(entity);
        return holder == null ? null : (EnergyBar) holder.getEnergyBars().get("cosmic_energy");
    }

    static long now(ServerPlayer player) {
        // Time comes from the server's `m_129783_` level, so deadlines are compared on one clock
        // whatever dimension the player is in.
        return player.f_8924_.m_129783_().m_46467_();
    }

    static int cost(String action) {
        return switch (action) {
            case "blast" -> 12;
            case "beam" -> 28;
            case "pulse" -> 32;
            case "shield" -> 30;
            case "gravity" -> 18;
            // Any action not listed, including "light", costs 10 energy and waits 300 ticks.
            default -> 10;
        };
    }

    static int cooldown(String action) {
        return switch (action) {
            case "blast" -> 30;
            case "beam" -> 160;
            case "pulse" -> 360;
            case "shield" -> 500;
            case "gravity" -> 240;
            default -> 300;
        };
    }

    static void fx(ServerPlayer player, int kind, Vec3 source, Vec3 target, int life) {
        CosmicStaffEffect.spawn(player, kind, source, target, life);
    }

    static void sound(ServerPlayer player, SoundEvent event, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), event, SoundSource.PLAYERS, 0.75F, pitch);
    }

    public static int cast(ServerPlayer player, String action) {
        // `ACTIONS` is checked first, so an unknown action string never reaches the cost or
        // cooldown defaults.
        if (!ACTIONS.contains(action) || !carried(player) || !trained(player, action)) {
            return 0;
        }
        EnergyBar meter = meter(player);
        CompoundTag data = data(player);
        long now = now(player);
        // Cooldowns are stored as absolute tick deadlines, so a deadline of 1030 blocks casts
        // until tick 1030 is reached.
        if (data.m_128454_("cd_" + action) > now) {
            player.m_5661_(Component.m_237113_("The staff is recharging."), true);
            return 0;
        }
        // Checked before any spending; `meter` is only used after this point, so a null bar cannot
        // reach `meter.add`.
        if (meter == null || meter.get() < cost(action)) {
            player.m_5661_(Component.m_237113_("Not enough Cosmic Energy."), true);
            return 0;
        }
        Vec3 point = NovaService.aim(player, action.equals("beam") ? 36.0D : 28.0D);
        LivingEntity target = NovaService.target(player, point);
        if (action.equals("gravity")) {
            point = NovaService.aim(player, 18.0D);
            target = NovaService.target(player, point);
            // Gravity needs either a creature at the 18-block aim point or a visible item inside a
            // 3-block box around it. 324 is 18 squared, so items farther than 18 blocks from the
            // player are ignored.
            if (target == null && player.m_284548_().m_6443_(ItemEntity.class,
                    new AABB(point, point).m_82400_(3.0D), found -> player.m_142582_(found) && player.m_20280_(found) <= 324.0).isEmpty()) {
                player.m_5661_(Component.m_237113_("Aim at a creature or dropped item within 18 blocks."), true);
                return 0;
            }
        }
        // Energy is spent and the cooldown set before the effects run, so a cast that hits nothing
        // still costs both.
        meter.add(-cost(action));
        // The base cooldown is passed through MutationService.cooldown before being added to now.
        data.m_128356_("cd_" + action, now + MutationService.cooldown(player, cooldown(action)));
        // Mirrored into data so `update` can restore this value after a logout or respawn.
        data.m_128405_("energy", meter.get());
        switch (action) {
            case "blast", "beam" -> {
                Vec3 endpoint = target == null ? point : target.m_146892_();
                // The beam deals 14 and the bolt deals 8. Knockback is applied only when the hurt
                // call reports success.
                if (target != null && target.m_6469_(player.m_269291_().m_269075_(player), action.equals("beam") ? 14.0F : 8.0F)) {
                    target.m_147240_(action.equals("beam") ? 1.0D : 0.45D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                }
                fx(player, action.equals("beam") ? CosmicStaffEffect.BEAM : CosmicStaffEffect.BOLT,
                        player.m_146892_().m_82520_(0.0D, -0.2D, 0.0D), endpoint, action.equals("beam") ? 12 : 7);
                fx(player, CosmicStaffEffect.IMPACT, endpoint, endpoint, 12);
                sound(player, SoundEvents.f_11705_, action.equals("beam") ? 0.65F : 1.2F);
            }
            case "pulse" -> {
                // The box is inflated by 4, and the squared-distance limit of 16 trims it to a
                // 4-block sphere of visible hostiles.
                for (LivingEntity nearby : player.m_284548_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(4.0D), found -> NovaService.hostile(player, found)
                                && player.m_20280_(found) <= 16.0D && player.m_142582_(found))) {
                    if (nearby.m_6469_(player.m_269291_().m_269075_(player), 8.0F)) {
                        nearby.m_147240_(1.3D, player.m_20185_() - nearby.m_20185_(), player.m_20189_() - nearby.m_20189_());
                    }
                }
                fx(player, CosmicStaffEffect.PULSE, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), Vec3.f_82478_, 18);
                sound(player, SoundEvents.f_11913_, 1.4F);
            }
            case "shield" -> {
                // The 100-tick shield deadline matches the 100-tick SHIELD marker; `hurt` reads
                // this deadline.
                data.m_128356_("shield_until", now + 100L);
                fx(player, CosmicStaffEffect.SHIELD, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), Vec3.f_82478_, 100);
                sound(player, SoundEvents.f_11736_, 1.6F);
            }
            case "gravity" -> {
                if (target != null) {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19620_, 60, 0), player);
                    point = target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
                }
                // Pull nearby dropped items towards the caster
                for (ItemEntity item : player.m_284548_().m_6443_(ItemEntity.class,
                        new AABB(point, point).m_82400_(3.0D), found -> player.m_142582_(found) && player.m_20280_(found) <= 324.0)) {
                    // Each item's velocity is set toward a point one block above the caster: the
                    // direction is normalized and scaled to 0.45. The flag on the next line makes
                    // the changed velocity get sent to clients.
                    item.m_20256_(player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D).m_82546_(item.m_20182_()).m_82541_().m_82490_(0.45D));
                    item.f_19864_ = true;
                }
                fx(player, CosmicStaffEffect.GRAVITY, point, Vec3.f_82478_, 60);
                sound(player, SoundEvents.f_276532_, 1.2F);
            }
            case "light" -> {
                player.m_21195_(MobEffects.f_19610_);
                player.m_21195_(MobEffects.f_216964_);
                // Removes two effects and grants a 400-tick effect with the ambient and visible
                // flags both false.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false));
                fx(player, CosmicStaffEffect.SCAN, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), Vec3.f_82478_, 20);
                sound(player, SoundEvents.f_144243_, 1.6F);
            }
            default -> {
            }
        }
        // Returns 1 on success and 0 on any refusal; the item and the command both use this value.
        return 1;
    }

    static void update(ServerPlayer player) {
        EnergyBar meter = meter(player);
        CompoundTag data = data(player);
        long now = now(player);
        // Without the staff or a bar, the player is marked inactive and any shield ends. The next
        // carried tick therefore reloads the saved energy.
        if (!carried(player) || meter == null) {
            data.m_128379_("active", false);
            data.m_128473_("shield_until");
            return;
        }
        // The "reserve" ability raises the cap from 120 to 180.
        int maximum = trained(player, "reserve") ? 180 : 120;
        meter.setOverriddenMaxValue(maximum);
        meter.setMax(maximum);
        if (!data.m_128471_("active")) {
            // On the first active tick, saved energy is restored but capped at the current
            // maximum: a saved 150 with a cap of 120 gives 120. With nothing saved, the bar starts
            // full.
            meter.set(data.m_128441_("energy") ? Math.min(maximum, data.m_128451_("energy")) : maximum);
            data.m_128379_("active", true);
        }
        // Recharge once per second, faster under open sky
        if (now % 20L == 0L && data.m_128454_("recharge_at") != now) {
            // Per second this adds 5 under open sky or 3 otherwise, and "focus" adds 1, so open
            // sky with focus gives 6.
            int amount = player.m_9236_().m_45527_(player.m_20183_()) ? 5 : 3;
            if (trained(player, "focus")) {
                amount++;
            }
            meter.add(amount);
            data.m_128356_("recharge_at", now);
        }
        data.m_128405_("energy", meter.get());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server players, so `update` runs once per player
        // tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            update(player);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // The shield applies only to a carrying player whose power is not dampened and whose
        // shield deadline is still ahead. Sources in the checked damage tag skip it.
        if (!(event.getEntity() instanceof ServerPlayer player) || !carried(player) || holder(player) == null
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || data(player).m_128454_("shield_until") <= now(player)) {
            return;
        }
        // A 10-point hit becomes 6.
        event.setAmount(event.getAmount() * 0.60F);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (carried(event.getEntity()) && !Dampening.blocked(event.getEntity(), POWER)) {
            // Cancels the whole fall event whenever the staff is carried and the power is not
            // dampened.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            data(player).m_128379_("active", false);
            data(player).m_128473_("shield_until");
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().m_128441_("sbs_cosmic_staff")) {
            // A copy of the old player's compound goes to the new player, with "active" cleared
            // and the shield removed. Cooldowns and saved energy carry over.
            CompoundTag data = event.getOriginal().getPersistentData().m_128469_("sbs_cosmic_staff").m_6426_();
            data.m_128379_("active", false);
            data.m_128473_("shield_until");
            event.getEntity().getPersistentData().m_128365_("sbs_cosmic_staff", data);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("cosmicstaff");
        for (String action : ACTIONS) {
            root.then(Commands.m_82127_(action)
                    .executes(context -> cast(context.getSource().m_81375_(), action)));
        }
        event.getDispatcher().register(root);
    }
}
