/*
 * Runs a superpower with three castable abilities (eat, tunnel, bite) on the server, driven by
 * commands and Forge events. cast starts a meal, toggles a tunnel window or lands a bite, and
 * records deadlines in four static maps keyed by player UUID. advance runs at the end of each
 * server player tick: it finishes or cancels meals, eats blocks ahead of the player while the
 * tunnel window is open, and keeps or removes the speed modifier while the boost deadline lasts.
 * nourish is the shared reward step for meals, bites, tunnel blocks and ordinary food. stop clears
 * all per-player state and runs on logout, death, dimension change and whenever advance finds the
 * player not ready.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

/**
 * The Matter Eater superpower. Abilities: Eat Anything, Eating Tunnel and Bite.
 */
@Mod.EventBusSubscriber(modid = "sbs")
public final class MatterEaterService {
    /**
     * Checked against the player's superpower ids, used to find the power holder whose abilities
     * gate every cast, and passed to Dampening.blocked.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "matter_eater");
    /**
     * A fixed id lets boost find and replace the one modifier and lets stop and advance remove it
     * without holding a reference.
     */
    static final UUID SPEED = UUID.fromString("8f060f30-3473-428b-b0c1-64205a711e3a");

    /** A held-to-eat session: the exact stack (and hotbar slot) the player chose to swallow. */
    record Meal(int slot, ItemStack stack, long finish) {
    }

    /**
     * Static and shared by all players; an entry here makes cast refuse eat and bite until advance
     * removes it.
     */
    static final Map<UUID, Meal> MEALS = new HashMap<>();
    /**
     * Deadlines are compared with now(), and getOrDefault reads a missing key as 0, which is
     * always already expired.
     */
    static final Map<UUID, Long> TUNNELS = new HashMap<>(); // tunnel appetite until
    static final Map<UUID, Long> BOOSTS = new HashMap<>(); // eating speed until
    static final Map<UUID, Long> COOLDOWNS = new HashMap<>(); // global cast lockout

    /**
     * Every deadline in the maps is an offset from this value, and the modulo checks in advance
     * use it for their phase, so all players chew and tunnel on the same beat.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Unlike ready, this has no alive or spectator check, so immune keeps denying the effect even
     * then.
     */
    static boolean active(ServerPlayer player) {
        return !Dampening.blocked(player, POWER) && SuperpowerUtil.getSuperpowerIds(player).contains(POWER);
    }

    /**
     * False when there is no power handler, no holder for POWER or no such ability; true only when
     * the ability is present and unlocked.
     */
    static boolean trained(ServerPlayer player, String ability) {
        var power = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER)).orElse(null);
        return power != null && power.getAbilities().containsKey(ability)
                && power.getAbilities().get(ability).isUnlocked();
    }

    /** The power is held, not dampened, and the player is alive and not spectating. */
    static boolean ready(ServerPlayer player) {
        return active(player) && player.m_6084_() && !player.m_5833_();
    }

    /**
     * Builds the tag key in the "forge" namespace, e.g. "ingots/iron" becomes forge:ingots/iron.
     */
    static boolean tag(ItemStack stack, String name) {
        return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", name)));
    }

    /**
     * Checks run in order and the first match wins, so a tagged diamond never reaches the sword or
     * armor branch; anything unmatched gets the last effect.
     */
    static MobEffect nutrient(ItemStack stack) {
        if (tag(stack, "gems/diamond") || tag(stack, "ingots/netherite")) return MobEffects.f_19606_;
        if (tag(stack, "ingots/gold") || stack.m_150930_(Items.f_42436_)) return MobEffects.f_19605_;
        if (tag(stack, "ingots/iron") || tag(stack, "ingots/copper")
                || stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof ArmorItem) return MobEffects.f_19600_;
        if (stack.m_150930_(Items.f_42413_) || stack.m_150930_(Items.f_42414_) || stack.m_150930_(Items.f_42585_)
                || stack.m_150930_(Items.f_42542_) || stack.m_150930_(Items.f_42448_)) return MobEffects.f_19607_;
        if (stack.m_150930_(Items.f_42695_) || stack.m_150930_(Items.f_41910_) || stack.m_150930_(Items.f_42447_)
                || stack.m_150930_(Items.f_42526_) || stack.m_150930_(Items.f_42527_)) return MobEffects.f_19608_;
        if (stack.m_150930_(Items.f_42451_) || stack.m_150930_(Items.f_42501_) || stack.m_150930_(Items.f_42525_))
            return MobEffects.f_19598_;
        if (stack.m_150930_(Items.f_42584_) || stack.m_150930_(Items.f_151049_) || stack.m_150930_(Items.f_42619_))
            return MobEffects.f_19611_;
        return MobEffects.f_19603_;
    }

    static void nourish(ServerPlayer player, ItemStack stack, int base) {
        // Food amount is base plus 2 with metabolism, e.g. a finished meal (base 6) gives 8.
        player.m_36324_().m_38707_(base + (trained(player, "metabolism") ? 2 : 0), 0.5F);
        // Duration is 600 with gourmet, otherwise 240, always at amplifier 0.
        if (trained(player, "nutrients"))
            player.m_7292_(new MobEffectInstance(nutrient(stack), trained(player, "gourmet") ? 600 : 240, 0));
        // Opens or extends the boost window that advance reads each tick to keep or drop the
        // modifier.
        BOOSTS.put(player.m_20148_(), now(player) + 40);
        boost(player);
        // Particles show the eaten item, falling back to a fixed item when the m_41619_ check
        // holds for the stack.
        player.m_284548_().m_8767_(
                new ItemParticleOption(ParticleTypes.f_123752_, stack.m_41619_() ? new ItemStack(Items.f_42410_) : stack),
                player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_(), 8, 0.15, 0.12, 0.15, 0.03);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11912_, SoundSource.PLAYERS,
                0.7F, 0.9F + player.m_217043_().m_188501_() * 0.2F);
    }

    /** Applies the eating speed modifier, replacing it when the trained amount changed. */
    static void boost(ServerPlayer player) {
        // Returns silently when the player has no such attribute instance.
        var inst = player.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        double amount = trained(player, "rush") ? 0.65 : 0.30;
        AttributeModifier existing = inst.m_22111_(SPEED);
        // Comparing amounts means the per-tick calls from advance change nothing, while a newly
        // trained rush (0.30 to 0.65) swaps the modifier mid-boost.
        if (existing == null || existing.m_22218_() != amount) {
            inst.m_22120_(SPEED); // a modifier id cannot be added while it is still applied
            inst.m_22118_(new AttributeModifier(SPEED, "Bismollian eating rush", amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Needed because the maps are static and keyed by UUID: without it, entries and the modifier
     * would outlive the session.
     */
    static void stop(ServerPlayer player) {
        UUID id = player.m_20148_();
        MEALS.remove(id);
        TUNNELS.remove(id);
        BOOSTS.remove(id);
        COOLDOWNS.remove(id);
        AttributeInstance inst = player.m_21051_(Attributes.f_22279_);
        if (inst != null) inst.m_22120_(SPEED);
    }

    /**
     * Returns 1 on success and 0 on any refusal; the command path passes this on as the command
     * result.
     */
    public static int cast(ServerPlayer player, String ability) {
        if (!ready(player) || !trained(player, ability)) return 0;
        UUID id = player.m_20148_();
        // Handled before the meal and cooldown check, so the tunnel can toggle during a meal or a
        // bite cooldown; starting it cancels the meal.
        if (ability.equals("tunnel")) { // appetite toggles on and off
            if (TUNNELS.remove(id) != null) {
                player.m_5661_(Component.m_237113_("Eating tunnel stopped."), true);
                return 1;
            }
            MEALS.remove(id);
            TUNNELS.put(id, now(player) + 200);
            player.m_5661_(Component.m_237113_(
                    "Tunnel appetite: 10 seconds. Face a wall and walk forward; press again to stop."), true);
            return 1;
        }
        // A running meal or an unexpired cooldown refuses both eat and bite.
        if (MEALS.containsKey(id) || now(player) < COOLDOWNS.getOrDefault(id, 0L)) return 0;
        if (ability.equals("eat")) {
            ItemStack stack = player.m_21205_();
            // Refuses an empty hand and the same m_6117_ state that cancels a meal in advance.
            if (stack.m_41619_() || player.m_6117_()) return 0;
            TUNNELS.remove(id);
            // Keeps the slot and a copy of the stack so advance can spot a swap; the meal finishes
            // 10 past now with rapid, otherwise 24.
            MEALS.put(id, new Meal(player.m_150109_().f_35977_, stack.m_41777_(),
                    now(player) + (trained(player, "rapid") ? 10 : 24)));
            BOOSTS.put(id, now(player) + 30); // speed before the meal is finished
            boost(player);
            player.m_5661_(Component.m_237113_("Eating " + stack.m_41786_().getString()
                    + "… Keep it in your hand."), true);
            return 1;
        }
        if (ability.equals("bite")) {
            // Reach passed to the aim is 2.8; armor stands are never bitten.
            LivingEntity target = NovaService.target(player, NovaService.aim(player, 2.8));
            if (target == null || target instanceof ArmorStand) return 0;
            // The 40 cooldown is set before the damage call, so a bite that deals no damage still
            // locks casting and returns 0.
            COOLDOWNS.put(id, now(player) + 40);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            // Deals 10 with jaws, else 6; food (base 4) is given only when the damage call
            // succeeds.
            if (target.m_6469_(player.m_269291_().m_269075_(player), trained(player, "jaws") ? 10.0F : 6.0F)) {
                nourish(player, new ItemStack(Items.f_42579_), 4);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns true only when the block was removed and eaten; advance uses that to decide whether
     * to also eat the block above.
     */
    static boolean eatBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        // Refuses unless the player passes the m_36326_ check, the position is loaded, in bounds
        // and allowed to this player, and within the distance limit of 16.
        if (!player.m_36326_() || !level.m_46805_(pos)
                || !level.m_6857_().m_61937_(pos) || level.m_151570_(pos)
                || !level.m_7966_(player, pos)
                || player.m_20238_(pos.m_252807_()) > 16.0) return false;
        BlockState state = level.m_8055_(pos);
        // Also refuses air-like states, states with a negative m_60800_ value and states whose
        // m_60812_ shape is empty.
        if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F
                || state.m_60812_(level, pos).m_83281_()) return false;
        // Forge returns -1 when the break event was cancelled, so other listeners can veto each
        // tunnel bite.
        if (ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos) == -1) return false;
        // The item is built from the state before removal; nourish runs only after removal
        // succeeds, so a failed removal gives no food.
        ItemStack stack = new ItemStack(state.m_60734_().m_5456_());
        if (!level.m_46953_(pos, false, player)) return false;
        nourish(player, stack, 2);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Once per server tick per player; every expiry and periodic action in this class depends on
     * it.
     */
    public static void advance(ServerPlayer player) {
        if (!ready(player)) {
            stop(player);
            return;
        }
        player.m_21195_(MobEffects.f_19612_); // permanent passive trait
        long now = now(player);
        UUID id = player.m_20148_();

        Meal meal = MEALS.get(id);
        if (meal != null) {
            ItemStack hand = player.m_21205_();
            // Changing the selected slot, changing the held stack or entering the m_6117_ state
            // cancels the meal without eating.
            if (player.m_150109_().f_35977_ != meal.slot || !ItemStack.m_41728_(hand, meal.stack)
                    || player.m_6117_()) {
                MEALS.remove(id); // switching slot or item cancels the meal
            } else if (now >= meal.finish) {
                MEALS.remove(id);
                // Copied before shrinking so nourish sees the item even when this was the last
                // one.
                ItemStack eaten = hand.m_41777_();
                hand.m_41774_(1);
                nourish(player, eaten, 6);
                // A short 4 lockout stops an eat cast straight after the meal.
                COOLDOWNS.put(id, now + 4);
            } else if (now % 6 == 0) {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11912_,
                        SoundSource.PLAYERS, 0.4F, 1.2F);
                player.m_21011_(InteractionHand.MAIN_HAND, true);
            }
        }

        // Drops an expired window; with no key the default 0 makes this a harmless no-op.
        if (TUNNELS.getOrDefault(id, 0L) <= now) TUNNELS.remove(id);
        // Tries every 6 with rapid, else every 12, i.e. about 33 or 16 attempts across the 200
        // window.
        if (TUNNELS.containsKey(id) && now % (trained(player, "rapid") ? 6 : 12) == 0) {
            Vec3 from = player.m_20182_().m_82520_(0, 0.5, 0);
            // Casts 2.2 along the horizontal facing direction from half a block above the player's
            // position.
            Vec3 to = from.m_82520_(player.m_6350_().m_122429_() * 2.2, 0, player.m_6350_().m_122431_() * 2.2);
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            // When the lower block is eaten, the one above goes too; when the ray misses or the
            // block is refused, the next branch tries one block higher.
            if (hit.m_6662_() == HitResult.Type.BLOCK
                    && eatBlock(player, hit.m_82425_()))
                eatBlock(player, hit.m_82425_().m_7494_()); // two-block tunnels
            else { // otherwise try the block at head height
                hit = player.m_9236_().m_45547_(new ClipContext(from.m_82520_(0, 1, 0), to.m_82520_(0, 1, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.m_6662_() == HitResult.Type.BLOCK)
                    eatBlock(player, hit.m_82425_());
            }
        }

        // Reapplies while the window is open; once it lapses the key and the modifier are removed
        // together.
        if (BOOSTS.getOrDefault(id, 0L) > now) boost(player);
        else {
            BOOSTS.remove(id);
            AttributeInstance inst = player.m_21051_(Attributes.f_22279_);
            if (inst != null) inst.m_22120_(SPEED);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and only server players, so each player advances once per tick and
        // client players never do.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player) advance(player);
    }

    /**
     * Uses active rather than ready, and advance clears any instance already present, since this
     * only blocks new applications.
     */
    @SubscribeEvent // hunger can never be applied to an active matter eater
    public static void immune(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)
                && event.getEffectInstance().m_19544_() == MobEffects.f_19612_)
            event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent // ordinary eating keeps the speed alive
    public static void eating(LivingEntityUseItemEvent.Tick event) {
        // Each use tick extends the boost by only 2, so the speed ends shortly after ordinary
        // eating stops.
        if (event.getEntity() instanceof ServerPlayer player && ready(player)
                && event.getItem().m_41614_()) {
            BOOSTS.put(player.m_20148_(), now(player) + 2);
            boost(player);
        }
    }

    @SubscribeEvent
    public static void ate(LivingEntityUseItemEvent.Finish event) {
        // Finished ordinary food adds the base-2 reward on top of its normal food value.
        if (event.getEntity() instanceof ServerPlayer player && ready(player) && event.getItem().m_41614_())
            nourish(player, event.getItem(), 2);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears state so nothing carries into the next login.
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Clears state so a meal or tunnel does not resume after respawn.
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    /**
     * Clears state on every dimension change, cancelling any meal or tunnel in progress.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent // command path for casting the abilities directly
    public static void commands(RegisterCommandsEvent event) {
        // The bare command only prints usage text and returns 1 without casting.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("mattereater")
                .executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "Bind Eat Anything, Eating Tunnel and Bite in Palladium. "
                            + "/mattereater eat|tunnel|bite"), false);
                    return 1;
                });
        // Each subcommand captures its ability name and casts as the executing player, reusing all
        // of cast's checks.
        for (String ability : List.of("eat", "tunnel", "bite"))
            root.then(Commands.m_82127_(ability).executes(
                    ctx -> cast(ctx.getSource().m_81375_(), ability)));
        event.getDispatcher().register(root);
    }
}
