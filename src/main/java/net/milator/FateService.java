/*
 * Runs a helmet-bound spell kit for players: wearing the helmet grants Palladium power abilities,
 * spells draw from an "order" energy bar and set per-spell cooldowns, and the helmet stays locked
 * on until every visible non-judgment ability is unlocked. The command entry point calls cast,
 * which spends energy, stamps cooldowns and either applies an effect at once or schedules it. The
 * player tick event regenerates energy, resolves scheduled judgments, refreshes the helmet binding
 * and sends ambient lines. Per-player state lives in one compound tag from data, shared by every
 * handler; the death, drops and respawn handlers carry a locked helmet across death.
 */
package net.milator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class FateService {
    /**
     * Key of the power holder looked up in each player's power handler; every ability check goes
     * through it.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "doctor_fate");
    /**
     * Spell names accepted by cast and offered as command suggestions; any other name makes cast
     * return 0.
     */
    public static final String[] ACTIONS = {"bolt", "ward", "mend", "blink", "telekinesis", "judgment"};
    private static final String[] VOICE = {"Order is a discipline, not a gift.", "Do not confuse power with mastery, bearer.", "The helm is patient. The world is not.", "Chaos leaves a trace. Learn to see it.", "Your training brings our wills closer to harmony.", "Protect life. Even a Lord of Order must choose restraint."};

    /**
     * True only when the head slot holds the mod's helmet item, regardless of enchantments or
     * stack data.
     */
    public static boolean equipped(LivingEntity living) {
        return living.m_6844_(EquipmentSlot.HEAD).m_150930_(SidewaysMod.FATE_HELMET.get());
    }

    /**
     * Returns null when Dampening blocks the power or the player has no holder for it, so callers
     * must null-check before use.
     */
    public static IPowerHolder holder(LivingEntity living) {
        if (Dampening.blocked(living, POWER)) return null;
        return PowerManager.getPowerHandler(living).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * Requires the helmet to be worn as well as the ability unlocked, so removing the helmet
     * disables every ability check at once.
     */
    public static boolean unlocked(LivingEntity living, String ability) {
        IPowerHolder holder = holder(living);
        return equipped(living) && holder != null && holder.getAbilities().containsKey(ability) && holder.getAbilities().get(ability).isUnlocked();
    }

    /**
     * Bypasses Dampening so a dampened player still counts as mastered. Judgment and GUI-hidden
     * abilities are ignored; if no abilities remain after filtering, allMatch returns true and the
     * player counts as mastered.
     */
    public static boolean mastered(LivingEntity living) {
        IPowerHolder holder = PowerManager.getPowerHandler(living).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
        return holder != null && holder.getAbilities().entrySet().stream().filter(e -> !e.getKey().equals("judgment") && !(Boolean) e.getValue().getConfiguration().get(Ability.HIDDEN_IN_GUI)).allMatch(e -> e.getValue().isUnlocked());
    }

    /**
     * Locked means the helmet must stay on: worn, not retired through InhibitorService, and not
     * yet mastered.
     */
    public static boolean locked(Player player) {
        return equipped(player) && !InhibitorService.retired(player, POWER) && !mastered(player);
    }

    /**
     * Creates the sub-tag on first access, so the result is never null and writes to it go
     * straight into the root tag.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = DeadmanService.stateRoot(player);
        if (!root.m_128441_("skipz_fate")) root.m_128365_("skipz_fate", new CompoundTag());
        return root.m_128469_("skipz_fate");
    }

    /**
     * Reads the server's overworld game time, so cooldowns and timers share one clock whichever
     * dimension the player is in.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static void voice(ServerPlayer player, String line) {
        player.m_213846_(Component.m_237113_("[Nabu] " + line).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Energy cost per spell. "mend" has no case and takes the default of 24, the same as ward.
     */
    public static int cost(String action) {
        return switch (action) {
            case "bolt" -> 8;
            case "ward" -> 24;
            case "blink" -> 16;
            case "telekinesis" -> 22;
            case "judgment" -> 55;
            default -> 24;
        };
    }

    /**
     * Cooldown in seconds, multiplied by 20 ticks in cast; "mend" falls through to the default of
     * 12 seconds.
     */
    public static int cooldown(String action) {
        return switch (action) {
            case "bolt" -> 1;
            case "ward" -> 12;
            case "blink" -> 5;
            case "telekinesis" -> 8;
            case "judgment" -> 28;
            default -> 12;
        };
    }

    /**
     * Passed to RiftNetwork.fateHands on each successful cast; bolt, judgment and unknown names
     * all use the default school.
     */
    public static String school(String action) {
        return switch (action) {
            case "mend" -> "holyspells";
            case "ward" -> "eldritchspells";
            case "blink", "telekinesis" -> "airspells";
            default -> "arcanespells";
        };
    }

    static void fx(ServerPlayer player, int type, Vec3 start, Vec3 end, int life) {
        FateEffectEntity.spawn(player, type, start, end, life);
    }

    /**
     * Armor stands are excluded even when NovaService counts them as hostile, so spells never hit
     * them.
     */
    static boolean hostile(ServerPlayer player, LivingEntity living) {
        return NovaService.hostile(player, living) && !(living instanceof ArmorStand);
    }

    /**
     * The box query is a cube; the squared-distance filter trims it to a sphere, and line of sight
     * stops hits through walls. Example: radius 4 keeps entities within distance 4 of origin whose
     * squared distance is at most 16.
     */
    static List<LivingEntity> near(ServerPlayer player, Vec3 origin, double radius) {
        AABB box = new AABB(origin, origin).m_82400_(radius);
        return player.m_284548_().m_6443_(LivingEntity.class, box, e -> hostile(player, e) && e.m_20182_().m_82557_(origin) <= radius * radius && player.m_142582_(e));
    }

    /**
     * Returns 1 on success and 0 on refusal, and this value is also the command result. Every
     * check runs before energy is spent, so a refused cast costs nothing.
     */
    public static int cast(ServerPlayer player, String action) {
        if (!Arrays.asList(ACTIONS).contains(action) || DeadmanGhost.active(player) || !player.m_6084_() || player.m_5833_() || !unlocked(player, action)) return 0;
        CompoundTag data = data(player);
        // unlocked has already proven the holder non-null here, but the energy bar itself may be
        // missing and is checked on the next line.
        EnergyBar bar = holder(player).getEnergyBars().get("order");
        // A missing cooldown key reads as 0, so a spell never cast before is ready at once.
        if (data.m_128454_("cd_" + action) > now(player) || bar == null || bar.get() < cost(action)) {
            player.m_5661_(Component.m_237113_("Nabu: the spell needs time and Order to recover."), true);
            return 0;
        }
        // Blink aims at half range; dashDestination is computed for every spell but only blink
        // uses it.
        double range = action.equals("blink") ? 18.0 : 36.0;
        Vec3 target = NovaService.aim(player, range);
        LivingEntity targeted = NovaService.target(player, target);
        if (targeted == null || !hostile(player, targeted)) targeted = null;
        Vec3 destination = NovaService.dashDestination(player, 18.0);
        // Blink fails silently if the destination is under one block away (squared distance below
        // 1) or unsafe, before any cost is paid.
        if (action.equals("blink") && (destination.m_82557_(player.m_20182_()) < 1.0 || !NovaService.safe(player, player.m_284548_(), destination))) return 0;
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        bar.add(-cost(action));
        // Example: bolt with cooldown 1 gives 20 ticks, which MutationService.cooldown may adjust
        // before it is added to the current time.
        data.m_128356_("cd_" + action, now(player) + MutationService.cooldown(player, cooldown(action) * 20L));
        RiftNetwork.fateHands(player, school(action));
        switch (action) {
            case "bolt" -> {
                if (targeted != null) {
                    // A target counts as bound only if this player's telekinesis marked it and the
                    // mark, set for 80 ticks, is still live. Example: telekinesis at tick 1000
                    // followed by a bolt before tick 1080 deals 18 instead of 12.
                    boolean bound = targeted.getPersistentData().m_128403_("sbs_fate_binder") && targeted.getPersistentData().m_128342_("sbs_fate_binder").equals(player.m_20148_()) && targeted.getPersistentData().m_128454_("sbs_fate_bound_until") > now(player);
                    targeted.m_6469_(player.m_269291_().m_269104_(player, player), bound ? 18.0F : 12.0F);
                    if (bound) {
                        // Removing the expiry consumes the binding, so only the first bolt after
                        // telekinesis gets the bonus.
                        targeted.getPersistentData().m_128473_("sbs_fate_bound_until");
                        targeted.m_21195_(MobEffects.f_19620_);
                    }
                    target = targeted.m_146892_();
                    fx(player, 5, target, target, 14);
                }
                // The beam is drawn even on a miss; then target is the aim point rather than an
                // entity.
                fx(player, 0, NovaService.hand(player), target, 12);
            }
            case "ward" -> {
                // Ward lasts 100 ticks; the hurt handler reads this key to cut damage.
                data.m_128356_("ward_until", now(player) + 100L);
                fx(player, 3, player.m_20182_().m_82520_(0.0, 1.0, 0.0), player.m_20182_(), 100);
            }
            case "mend" -> {
                player.m_5634_(8.0F);
                player.m_21195_(MobEffects.f_19614_);
                player.m_21195_(MobEffects.f_19615_);
                player.m_20095_();
                fx(player, 5, player.m_20182_().m_82520_(0.0, 1.0, 0.0), player.m_20182_(), 20);
            }
            // Centers on the targeted entity when there is one, otherwise on the aim point.
            case "telekinesis" -> {
                if (targeted != null) target = targeted.m_20182_();
                List<LivingEntity> affected = near(player, target, 4.0);
                for (LivingEntity nearby : affected) {
                    // Unit vector from each entity toward a point half a block above the center,
                    // scaled to 0.35 per tick, so speed is the same at any distance.
                    Vec3 pull = target.m_82520_(0.0, 0.5, 0.0).m_82546_(nearby.m_20182_()).m_82541_().m_82490_(0.35);
                    nearby.m_20256_(pull);
                    // Marks the entity so its new velocity reaches clients.
                    nearby.f_19864_ = true;
                    nearby.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 60, 0));
                    nearby.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                    // Tags each pulled entity with the caster's UUID and an 80-tick expiry that
                    // the bolt branch reads.
                    nearby.getPersistentData().m_128362_("sbs_fate_binder", player.m_20148_());
                    nearby.getPersistentData().m_128356_("sbs_fate_bound_until", now(player) + 80L);
                }
                fx(player, 4, target, target, 60);
            }
            case "judgment" -> {
                if (targeted != null) target = targeted.m_20182_();
                // Judgment only schedules: point, dimension and a time 20 ticks ahead are stored,
                // and the tick handler applies the damage.
                data.m_128356_("judgment_at", now(player) + 20L);
                data.m_128347_("judgment_x", target.f_82479_);
                data.m_128347_("judgment_y", target.f_82480_);
                data.m_128347_("judgment_z", target.f_82481_);
                data.m_128359_("judgment_dimension", player.m_9236_().m_46472_().m_135782_().toString());
                fx(player, 9, target, target, 20);
            }
            case "blink" -> {
                fx(player, 6, player.m_146892_(), destination.m_82520_(0.0, player.m_20192_(), 0.0), 12);
                // Zeroing fall distance after the teleport stops the jump from counting as a fall.
                player.m_8999_(player.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
                player.f_19789_ = 0.0F;
                fx(player, 5, player.m_20182_(), player.m_20182_(), 20);
            }
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.85F, 1.2F);
        return 1;
    }

    /**
     * Adds the enchantment at level 1 while unmastered and removes it once mastered. The stack is
     * rewritten only when the state changes, so repeated calls from the tick do nothing. Server
     * players are skipped when ServerPowerRules forbids the power.
     */
    public static void binding(Player player) {
        ItemStack stack = player.m_6844_(EquipmentSlot.HEAD);
        if (!equipped(player) || player instanceof ServerPlayer server && !ServerPowerRules.allowed(server, POWER, false)) return;
        Map<net.minecraft.world.item.enchantment.Enchantment, Integer> enchantments = new HashMap<>(EnchantmentHelper.m_44831_(stack));
        boolean shouldBind = !mastered(player);
        if (shouldBind && !enchantments.containsKey(Enchantments.f_44975_)) {
            enchantments.put(Enchantments.f_44975_, 1);
            EnchantmentHelper.m_44865_(enchantments, stack);
        } else if (!shouldBind && enchantments.remove(Enchantments.f_44975_) != null) {
            EnchantmentHelper.m_44865_(enchantments, stack);
        }
    }

    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickItem event) {
        Equipable equipable = Equipable.m_269088_(event.getItemStack());
        if (locked(event.getEntity()) && equipable != null && equipable.m_40402_() == EquipmentSlot.HEAD) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void equipment(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getSlot() == EquipmentSlot.HEAD) binding(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag data = data(player);
        // Losing the helmet, dying, ghost mode or dampening clears pending ward and judgment and
        // resets "wearing", so the greeting repeats when the helmet is next worn.
        if (!equipped(player) || !player.m_6084_() || DeadmanGhost.active(player) || Dampening.blocked(player, POWER)) {
            data.m_128379_("wearing", false);
            data.m_128473_("ward_until");
            data.m_128473_("avatar_until");
            data.m_128473_("judgment_at");
            return;
        }
        IPowerHolder holder = holder(player);
        if (holder == null) return;
        long now = now(player);
        data.m_128473_("avatar_until");
        // Clamps health down to the current maximum whenever it exceeds it.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
        if (now % 20L == 0L) binding(player);
        EnergyBar order = holder.getEnergyBars().get("order");
        if (order != null) {
            // The maximum is reapplied and the current value clamped each tick, so losing
            // "reserve" drops stored Order from 220 to 140.
            int max = unlocked(player, "reserve") ? 220 : 140;
            order.setMax(max);
            order.setOverriddenMaxValue(max);
            order.set(Math.min(order.get(), max));
            int interval = unlocked(player, "discipline") ? 8 : 5;
            // spreads `interval` points of Order evenly over every 20 ticks
            if ((now % 20L * interval) % 20L < interval) order.add(1);
        }
        // The timestamp is removed before anything else, so a scheduled judgment fires at most
        // once even when the dimension check fails.
        if (data.m_128454_("judgment_at") > 0L && now >= data.m_128454_("judgment_at")) {
            data.m_128473_("judgment_at");
            if (data.m_128461_("judgment_dimension").equals(player.m_9236_().m_46472_().m_135782_().toString()) && unlocked(player, "judgment")) {
                Vec3 point = new Vec3(data.m_128459_("judgment_x"), data.m_128459_("judgment_y"), data.m_128459_("judgment_z"));
                // Every hostile entity within 6 blocks of the stored point, and in line of sight,
                // takes 26 damage and gets a 60-tick effect.
                for (LivingEntity living : near(player, point, 6.0)) {
                    living.m_6469_(player.m_269291_().m_269104_(player, player), 26.0F);
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                }
                fx(player, 10, point, point, 24);
                player.m_9236_().m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS, 0.9F, 0.9F);
            }
        }
        if (!data.m_128471_("wearing")) {
            data.m_128379_("wearing", true);
            voice(player, "I am Nabu. The helm shall remain until you master every discipline of Fate.");
            data.m_128356_("voice_at", now + 2400L + player.m_217043_().m_188503_(2400));
        }
        // The "released" flag is never cleared in this class, so the mastery message is sent once
        // per player.
        if (mastered(player) && !data.m_128471_("released")) {
            data.m_128379_("released", true);
            voice(player, "You have mastered the helm. You may now choose to remove it.");
        }
        // A missing "voice_at" reads as 0, so with "quiet" off a line would be due at once; the
        // greeting above normally sets it first.
        if (!data.m_128471_("quiet") && now >= data.m_128454_("voice_at")) {
            voice(player, VOICE[player.m_217043_().m_188503_(VOICE.length)]);
            data.m_128356_("voice_at", now + 2400L + player.m_217043_().m_188503_(2400));
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Damage sources in the checked tag skip the ward reduction entirely.
        if (!(event.getEntity() instanceof ServerPlayer player) || !equipped(player) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        // Ward multiplies damage by 0.3 until "ward_until" passes: a 10-point hit becomes 3.
        if (unlocked(player, "ward") && data(player).m_128454_("ward_until") > now(player)) event.setAmount(event.getAmount() * 0.3F);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Applies to any living entity, but unlocked requires the helmet, so in practice only
        // wearers avoid fall damage.
        if (unlocked(event.getEntity(), "flight")) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Saves the worn helmet's full stack data before drops are built, but only while the
        // helmet is still locked on.
        if (event.getEntity() instanceof ServerPlayer player && locked(player)) data(player).m_128365_("bound_helmet", player.m_6844_(EquipmentSlot.HEAD).m_41739_(new CompoundTag()));
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !data(player).m_128441_("bound_helmet")) return;
        // Iterates a copy because the live drop list may be modified inside the loop.
        for (ItemEntity drop : List.copyOf(event.getDrops())) {
            if (drop.m_32055_().m_150930_(SidewaysMod.FATE_HELMET.get())) {
                // Removes one helmet from the first matching drop and stops there, so the saved
                // copy replaces it and the item is not duplicated.
                drop.m_32055_().m_41774_(1);
                if (drop.m_32055_().m_41619_()) event.getDrops().remove(drop);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        // Copies the old player's state, drops timed effects and the "wearing" flag, then stores
        // it on the new player under the same key.
        CompoundTag data = data(event.getOriginal()).m_6426_();
        data.m_128473_("ward_until");
        data.m_128473_("avatar_until");
        data.m_128473_("judgment_at");
        data.m_128379_("wearing", false);
        event.getEntity().getPersistentData().m_128365_("skipz_fate", data);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Pending judgment and ward are dropped on logout, so they cannot fire on the next
            // login.
            data(player).m_128473_("judgment_at");
            data(player).m_128473_("ward_until");
            data(player).m_128379_("wearing", false);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !data(player).m_128441_("bound_helmet")) return;
        // Restores the helmet saved at death into the head slot, then clears the saved copy so it
        // is restored only once.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.m_41712_(data(player).m_128469_("bound_helmet")));
        data(player).m_128473_("bound_helmet");
        binding(player);
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Adds one roll with a 3% chance of a single helmet to desert pyramid chests.
        if (event.getName().equals(new ResourceLocation("minecraft", "chests/desert_pyramid"))) {
            event.getTable().addPool(LootPool.m_79043_().name("sbs_fate_helmet").m_165133_(ConstantValue.m_165692_(1.0F)).m_79080_(LootItemRandomChanceCondition.m_81927_(0.03F)).m_79076_(LootItem.m_79579_(SidewaysMod.FATE_HELMET.get())).m_79082_());
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fate")
                .then(Commands.m_82127_("cast").then(Commands.m_82129_("ability", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.m_82967_(ACTIONS, b)).executes(c -> cast(c.getSource().m_81375_(), StringArgumentType.getString(c, "ability")))))
                .then(Commands.m_82127_("quiet").executes(c -> {
                    ServerPlayer player = c.getSource().m_81375_();
                    CompoundTag data = data(player);
                    // Toggles the flag; the message then reads the new value, so it reports the
                    // state after the toggle.
                    data.m_128379_("quiet", !data.m_128471_("quiet"));
                    player.m_213846_(Component.m_237113_("Nabu ambient dialogue: " + (data.m_128471_("quiet") ? "off" : "on")));
                    return 1;
                })));
    }
}
