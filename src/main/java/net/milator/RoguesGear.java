/*
 * Implements four right-click rogue items that share one Item class, with a kind field choosing
 * the behaviour. On the server, use dispatches by kind to a handler. The handler reads the stack's
 * upgrade tier from RoguesUpgrades, scales range, damage or duration with it, plays effects and
 * returns a cooldown in ticks. The cooldown is then set on this item instance, so each kind cools
 * down separately. Shared helpers cast the look ray against blocks, draw particle trails and play
 * sounds at the player.
 */
package net.milator;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

public final class RoguesGear extends Item {
    enum Kind { BOOMERANG, HEAT, WEATHER, TRICK }

    static final RegistryObject<Item> BOOMERANG = register("captains_boomerang", Kind.BOOMERANG);
    static final RegistryObject<Item> HEAT = register("heat_gun", Kind.HEAT);
    static final RegistryObject<Item> WEATHER = register("weather_wand", Kind.WEATHER);
    static final RegistryObject<Item> TRICK = register("tricksters_pop_gun", Kind.TRICK);

    /**
     * Calling this empty method loads the class, which runs the four static register calls above.
     */
    static void init() {}

    private static RegistryObject<Item> register(String name, Kind kind) {
        return SidewaysMod.ITEMS.register(name, () -> new RoguesGear(kind));
    }

    private final Kind kind;

    private RoguesGear(Kind kind) {
        // Each item stacks to one, which fits the anvil upgrade's rule that only a single-item
        // stack can be upgraded.
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_(m_5524_() + ".hint"));
        int tier = RoguesUpgrades.tier(stack);
        // The tier is clamped to 0..2 by RoguesUpgrades.tier, so the list index is always valid.
        lines.add(Component.m_237113_("Mark " + List.of("I", "II", "III").get(tier))
                .m_130940_(ChatFormatting.AQUA));
        if (tier < 2) {
            // These hints match the level costs of 5 and 12 that RoguesUpgrades.upgrade sets for
            // tiers 0 and 1; a tier-2 item shows no hint.
            lines.add(Component.m_237113_(tier == 0
                            ? "Anvil: 1 amethyst shard + 5 levels"
                            : "Anvil: 1 netherite ingot + 12 levels")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player rawPlayer, InteractionHand hand) {
        ItemStack stack = rawPlayer.m_21120_(hand);
        // Client-side calls stop here, so every effect, damage and cooldown below happens only on
        // the server.
        if (!(rawPlayer instanceof ServerPlayer player)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // Spectators, dead players and items still cooling down cannot fire.
        if (player.m_5833_() || !player.m_6084_() || player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        int tier = RoguesUpgrades.tier(stack);
        int cooldown = switch (kind) {
            case BOOMERANG -> throwBoomerang(player, stack, hand);
            case HEAT -> heat(player, hand, tier);
            case WEATHER -> weather(player, hand, tier);
            case TRICK -> trick(player, hand, tier);
        };
        // A cooldown of zero means the gear did not fire.
        if (cooldown == 0) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_36335_().m_41524_(this, cooldown);
        return InteractionResultHolder.m_19096_(stack);
    }

    private static int throwBoomerang(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        int tier = RoguesUpgrades.tier(stack);
        // Targeting range grows by 4 per tier: 28 at tier 0, 36 at tier 2.
        LivingEntity target = ShowtimePower.aim(player, 28 + 4 * tier, 0.6);
        if (target == null) {
            ShowtimePower.tell(player, "Aim at a target to throw the boomerang.");
            return 0;
        }
        BullseyeProjectile shot = (BullseyeProjectile) BullseyeContent.THROW.get().m_20615_(player.m_284548_());
        if (shot == null) {
            return 0;
        }
        // The flag passed is true for non-creative players, and the path runs from the player's
        // eyes to the target's centre.
        shot.configure(player, target, stack, !player.m_7500_(), List.of(player.m_146892_(), ShowtimePower.center(target)));
        shot.configureBoomerang(hand);
        // If the world refuses the entity, the method returns 0 before shrinking the stack, so no
        // item is lost and no cooldown starts.
        if (!player.m_284548_().m_7967_(shot)) {
            return 0;
        }
        if (!player.m_7500_()) {
            stack.m_41774_(1);
        }
        sound(player, SoundEvents.f_12520_, 1.35F);
        // The cooldown drops by 2 per tier of the projectile's item, from 18 ticks at tier 0 to 14
        // at tier 2.
        return 18 - 2 * RoguesUpgrades.tier(shot.m_7846_());
    }

    private static int heat(ServerPlayer player, InteractionHand hand, int tier) {
        // The beam stops at the first block hit, up to 12 blocks plus 3 per tier (18 at tier 2).
        int range = 12 + 3 * tier;
        Vec3 end = endpoint(player, range);
        Vec3 gun = RoguesEffects.muzzle(player, hand);
        RoguesEffects.heat(player, gun, end, tier);
        trail(player, ParticleTypes.f_123744_, player.m_146892_(), end);
        for (LivingEntity entity : ShowtimePower.nearby(player, range + 1)) {
            // An entity counts as hit only if its box, grown by 0.65, intersects the segment from
            // the eyes to the beam end. Entities are gathered one block past the range to cover
            // that margin.
            if (entity.m_20191_().m_82400_(0.65).m_82371_(player.m_146892_(), end).isEmpty()) {
                continue;
            }
            // Fire lasts 3+tier seconds and is only set when the 5+tier damage is accepted.
            if (player.m_142582_(entity) && entity.m_6469_(player.m_269291_().m_269075_(player), 5 + tier)) {
                entity.m_20254_(3 + tier);
            }
        }
        sound(player, SoundEvents.f_11705_, 0.85F);
        return 14;
    }

    private static int weather(ServerPlayer player, InteractionHand hand, int tier) {
        if (player.m_6144_()) {
            RoguesEffects.gust(player, RoguesEffects.muzzle(player, hand),
                    endpoint(player, 10 + 2 * tier), tier);
            for (LivingEntity entity : ShowtimePower.nearby(player, 10 + 2 * tier)) {
                Vec3 away = ShowtimePower.center(entity).m_82546_(player.m_146892_()).m_82541_();
                // The dot product of the unit direction with the look vector must exceed 0.55, a
                // cone of about 57 degrees around the view.
                if (away.m_82526_(player.m_20154_()) > 0.55
                        && player.m_142582_(entity)
                        && entity.m_6469_(player.m_269291_().m_269075_(player), 2.0F)) {
                    entity.m_5997_(away.f_82479_ * 1.5, 0.55, away.f_82481_ * 1.5);
                    // Marking the entity as hurt makes the new velocity reach clients.
                    entity.f_19864_ = true;
                }
            }
            sound(player, SoundEvents.f_11886_, 1.5F);
            return 28;
        }
        LivingEntity target = ShowtimePower.aim(player, 32 + 4 * tier, 0.55);
        if (target == null) {
            ShowtimePower.tell(player, "Aim the wand at a target.");
            return 0;
        }
        Vec3 point = ShowtimePower.center(target);
        RoguesEffects.lightning(player, point, tier);
        // The bolt is drawn in two trails, from 5 blocks above the target to this offset point and
        // then down to the target, giving a bent line.
        Vec3 middle = point.m_82520_(0.75, 2.0, -0.55);
        trail(player, ParticleTypes.f_175830_, point.m_82520_(0, 5, 0), middle);
        trail(player, ParticleTypes.f_175830_, middle, point);
        // The damage is 9+2*tier whatever this call returns, and the wand cooldown of 45 ticks is
        // set either way.
        target.m_6469_(player.m_269291_().m_269075_(player), 9 + 2 * tier);
        sound(player, SoundEvents.f_12089_, 1.35F);
        return 45;
    }

    private static int trick(ServerPlayer player, InteractionHand hand, int tier) {
        if (player.m_6144_()) {
            player.m_284548_().m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 38, 0.75, 0.5, 0.75, 0.045);
            // The effect lasts 50+20*tier ticks (90 at tier 2) and is created with hidden
            // particles and no ambient flag.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 50 + 20 * tier, 0, false, false));
            sound(player, SoundEvents.f_11934_, 1.3F);
            return 120;
        }
        LivingEntity target = ShowtimePower.aim(player, 9 + 2 * tier, 0.65);
        // Unlike the boomerang and the lightning, this shot fires with no target, ending where the
        // look ray meets a block or runs out.
        Vec3 end = target == null ? endpoint(player, 9 + 2 * tier) : ShowtimePower.center(target);
        RoguesEffects.spring(player, RoguesEffects.muzzle(player, hand), end, tier);
        player.m_284548_().m_8767_(ParticleTypes.f_123759_, end.f_82479_, end.f_82480_, end.f_82481_,
                7, 0.12, 0.12, 0.12, 0.05);
        if (target != null && target.m_6469_(player.m_269291_().m_269075_(player), 4 + tier)) {
            Vec3 jump = player.m_20154_();
            // The target is thrown along the player's horizontal look at 1.7 times its length,
            // with a fixed upward push of 0.38.
            target.m_5997_(jump.f_82479_ * 1.7, 0.38, jump.f_82481_ * 1.7);
            target.f_19864_ = true;
        }
        sound(player, SoundEvents.f_12312_, 1.7F);
        return 18;
    }

    private static Vec3 endpoint(ServerPlayer player, double distance) {
        Vec3 eye = player.m_146892_();
        // The ray collides with block shapes and ignores fluids. When it hits nothing, the result
        // position is the full-distance end point.
        return player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(distance)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    private static void trail(ServerPlayer player, SimpleParticleType kind, Vec3 from, Vec3 to) {
        // About two points per block, at least one. A 3.2-block trail gives ceil(6.4)=7 steps at
        // fractions 1/7 to 7/7, so `from` itself gets no particles.
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) * 2.0));
        for (int index = 1; index <= steps; index++) {
            Vec3 point = from.m_165921_(to, index / (double) steps);
            player.m_284548_().m_8767_(kind, point.f_82479_, point.f_82480_, point.f_82481_, 2,
                    0.065, 0.065, 0.065, 0.01);
        }
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        // With no excluded player, the user hears the sound too, at volume 0.65.
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.65F, pitch);
    }
}
