/*
 * Keeps a per-player kill count in persistent data and turns it into an attack-damage modifier and
 * a damage-taken multiplier, both capped at CAP. Forge events drive it. Qualifying kills raise the
 * count, and every server player tick re-syncs the modifier and the power's "kills" energy bar
 * through advance. Hurt events scale incoming damage, and death or logout drop the modifier. On
 * respawn the count is copied to the new player entity.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Kills raise attack damage and reduce damage taken, up to a cap. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class AscendantService {
    /**
     * Power id used to look up the holder and passed to the Dampening and RogueService checks.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "ascendant");
    static final String TAG = "sbs_ascendant";
    /**
     * Upper bound for the stored count, the energy bar maximum and both derived bonuses.
     */
    static final int CAP = 10_000;
    /**
     * Fixed modifier id, so the bonus can be found, compared and replaced rather than stacked.
     */
    static final UUID STRENGTH = UUID.fromString("ab87ac9c-8262-4efb-b0ed-b3feafbb8170");

    /**
     * Returns the compound under TAG, storing an empty one first when it is absent, so callers can
     * read and write it directly.
     */
    static CompoundTag data(ServerPlayer player) {
        var persistent = player.getPersistentData();
        if (!persistent.m_128441_(TAG)) persistent.m_128365_(TAG, new CompoundTag());
        return persistent.m_128469_(TAG);
    }

    /**
     * Clamps the stored value to 0..CAP, so an out-of-range tag can't give negative or oversized
     * bonuses.
     */
    static int kills(ServerPlayer player) {
        return Math.max(0, Math.min(CAP, data(player).m_128451_("kills")));
    }

    /**
     * Null means no usable power: blocked by Dampening, no power handler, or POWER not among the
     * holders.
     */
    static IPowerHolder holder(ServerPlayer player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * Every condition must hold for bonuses to apply; a false result zeroes strength on the next
     * advance and makes hurt leave damage unchanged.
     */
    static boolean ready(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !DeadmanService.possessing(player)
                && !DeadmanService.controlled(player) && !StarroService.controlled(player)
                && !CompressService.captured(player) && holder(player) != null;
    }

    /**
     * Adds 0.02 attack damage per kill: 500 kills give +10, and the cap gives +200.
     */
    static double strength(int kills) { return Math.max(0, Math.min(CAP, kills)) * 0.02; }

    /**
     * Fraction of damage removed: 5,000 kills give 0.4, so hits deal 60%; the cap gives 0.8,
     * leaving 20%.
     */
    static float resistance(int kills) {
        return Math.max(0, Math.min(CAP, kills)) * 0.00008F;
    }

    /**
     * Runs every tick, so an existing modifier with the same amount returns early instead of being
     * removed and re-added. Otherwise the old modifier is removed and a new additive one is added
     * only for positive amounts, so 0 clears the bonus.
     */
    static void strength(ServerPlayer player, double amount) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22281_);
        if (attr == null) return;
        AttributeModifier current = attr.m_22111_(STRENGTH);
        if (current != null && current.m_22218_() == amount) return;
        attr.m_22120_(STRENGTH);
        if (amount > 0) attr.m_22118_(new AttributeModifier(
                STRENGTH, "Ascendant earned strength", amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Sets the energy bar's max to CAP and its value to the clamped count, then applies the bonus
     * for that count, or clears it when the player is not ready.
     */
    static void advance(ServerPlayer player) {
        IPowerHolder holder = holder(player);
        int kills = kills(player);
        EnergyBar bar = holder == null ? null : holder.getEnergyBars().get("kills");
        if (bar != null) {
            if (bar.getMax() != CAP) bar.setMax(CAP);
            bar.set(kills);
        }
        strength(player, ready(player) ? strength(kills) : 0);
    }

    static void stop(ServerPlayer player) { strength(player, 0); }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player);
    }

    /**
     * Lowest priority lets cancellations by earlier handlers show up in isCanceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        LivingEntity slain = event.getEntity();
        // Counts only kills credited to a different server player who is ready, against mobs or
        // players. It skips borrowed copies of the power, the listed duplicate or construct entity
        // types and any entity tagged with an echo session.
        if (!(slain.m_21232_() instanceof ServerPlayer player) || slain == player
                || !(slain instanceof Mob || slain instanceof ServerPlayer)
                || !ready(player) || player.m_7500_() || RogueService.borrows(player, POWER)
                || holder(player) instanceof BorrowedPowerHolder
                || slain instanceof UltronConstruct || slain instanceof NegativeBodyEntity
                || slain instanceof LoopEcho || slain instanceof TwiceDouble
                || slain instanceof LokiDouble || slain.getPersistentData().m_128403_("sbs_echo_session")) return;
        // Player victims must also pass mode checks on the victim and two checks on the killer and
        // its server before they count.
        if (slain instanceof ServerPlayer dead && (dead.m_7500_() || dead.m_5833_()
                || !player.f_8924_.m_129799_() || !player.m_7099_(dead))) return;
        int kills = kills(player);
        // At the cap nothing is stored and no particles, message or sound play.
        if (kills >= CAP) return;
        int gain = ServerConfig.i(slain instanceof ServerPlayer
                ? ServerConfig.ASCENDANT_PLAYER : ServerConfig.ASCENDANT_MOB);
        // The configured gain depends on the victim kind, and the sum is clamped: 9,995 + 10
        // stores 10,000.
        int updated = Math.min(CAP, kills + gain);
        // A zero or negative configured gain leaves the count unchanged and exits.
        if (updated <= kills) return;
        data(player).m_128405_("kills", updated);
        // Applied immediately, so the bar and attack bonus reflect the new count before the next
        // tick.
        advance(player);
        player.m_284548_().m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                4, 0.25, 0.35, 0.25, 0.06);
        // The milestone message and sound fire only when the total lands exactly on a multiple of
        // 100; with a gain of 3, 98 becomes 101 and shows nothing.
        if (updated % 100 == 0) {
            player.m_5661_(Component.m_237113_("Ascendant: " + updated + " / 10,000 kills"), true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.35F, 1.2F);
        }
    }


    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        // Sources in either of the two damage type tags bypass the reduction entirely.
        if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player) || event.isCanceled()
                || event.getSource().m_269533_(DamageTypeTags.f_268738_) || event.getSource().m_269533_(DamageTypeTags.f_268437_)) return;
        event.setAmount(event.getAmount() * (1 - resistance(kills(player))));
    }

    /**
     * Removes only the modifier; the kill count stays in persistent data.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone clone) {
        // Writes a fresh compound holding only the clamped count, replacing whatever was under TAG
        // on the new player.
        if (clone.getOriginal() instanceof ServerPlayer from && clone.getEntity() instanceof ServerPlayer to) {
            var out = new CompoundTag();
            out.m_128405_("kills", kills(from));
            to.getPersistentData().m_128365_(TAG, out);
        }
    }
}
