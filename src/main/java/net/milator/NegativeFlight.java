/*
 * Snapshots a player's flight state into a DeadmanFlight.State the first time refresh runs while
 * projecting. Each such refresh adds flight and levitation speed modifiers and forces several
 * movement flags. Once projection ends, restore removes the snapshot and rebuilds Abilities,
 * gravity and the Palladium flight type from it. Server and client keep separate maps, chosen by
 * the level's f_46443_ flag. baseline and receive carry a snapshot through a tag, and receive
 * never replaces one already held.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.milator.mixin.ConnectionFloatingAccessor;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumAttributes;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

/** Flight and noclip while projecting, with the previous flight state restored afterwards. */
public final class NegativeFlight {
    /**
     * A key's presence marks that a snapshot was taken; restore does nothing without one.
     */
    public static final Map<UUID, DeadmanFlight.State> STATES = new HashMap<>();
    public static final Map<UUID, DeadmanFlight.State> CLIENT_STATES = new HashMap<>();

    private static Map<UUID, DeadmanFlight.State> states(Player player) {
        return player.m_9236_().f_46443_ ? CLIENT_STATES : STATES;
    }
    /**
     * Name-based UUIDs give the same id on every call, so attribute() can find, replace or remove
     * its own modifier.
     */
    static final UUID SPEED = UUID.nameUUIDFromBytes("sbs:negative_spirit/flight".getBytes(StandardCharsets.UTF_8));
    static final UUID HOVER = UUID.nameUUIDFromBytes("sbs:negative_spirit/hover".getBytes(StandardCharsets.UTF_8));

    static FlightHandler handler(Player player) { return ((PalladiumPlayerExtension) player).palladium$getFlightHandler(); }

    /**
     * Without a stored snapshot this writes a fresh one from the player's current state but stores
     * nothing.
     */
    public static CompoundTag baseline(Player player) {
        return states(player).containsKey(player.m_20148_())
                ? states(player).get(player.m_20148_()).write()
                : new DeadmanFlight.State(player).write();
    }

    public static void receive(Player player, CompoundTag tag) {
        // Empty tags are ignored, and an existing snapshot is kept, so the first one wins.
        if (tag.m_128456_() || states(player).containsKey(player.m_20148_())) return;
        DeadmanFlight.State state = new DeadmanFlight.State(player);
        state.read(tag);
        states(player).put(player.m_20148_(), state);
    }

    /**
     * An existing modifier with the wanted value is left alone; otherwise it is removed and
     * re-added unless value is 0, so 0 means remove. Example: on=true sets 1.05, and a second call
     * sees 1.05 and returns.
     */
    static void attribute(Player player, Attribute attribute, UUID id, double value) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.m_22111_(id);
        if (current != null && current.m_22218_() == value) return;
        instance.m_22120_(id);
        if (value != 0) instance.m_22118_(new AttributeModifier(
                id, "Negative spirit flight", value, AttributeModifier.Operation.ADDITION));
    }

    static void modifiers(Player player, boolean on) {
        attribute(player, PalladiumAttributes.FLIGHT_SPEED.get(), SPEED, on ? 1.05 : 0);
        attribute(player, PalladiumAttributes.LEVITATION_SPEED.get(), HOVER, on ? .24 : 0);
    }

    /**
     * Levitation is set only when the handler reports NONE, so a flight type already active is
     * kept.
     */
    public static void start(Player player) {
        refresh(player);
        if (NegativeManService.projecting(player)
                && handler(player).getFlightType() == FlightHandler.FlightType.NONE)
            handler(player).setFlightType(FlightHandler.FlightType.LEVITATION);
    }

    public static void refresh(Player player) {
        // On the client, only a player passing m_7578_ is handled; other client copies are
        // skipped.
        if (player.m_9236_().f_46443_ && !player.m_7578_()) return;
        if (!NegativeManService.projecting(player)) { restore(player); return; }
        // computeIfAbsent keeps the first snapshot, so the changes below never overwrite the
        // pre-projection values.
        states(player).computeIfAbsent(player.m_20148_(), ignored -> new DeadmanFlight.State(player));
        modifiers(player, true);
        player.f_19794_ = true;
        player.m_20242_(true);
        player.f_19789_ = 0;
        player.m_6853_(false);
        player.m_20282_(false);
        player.m_5810_();
        // Applies only when the connection implements the mixin accessor; its floating flag and
        // tick count are reset on every refresh.
        if (player instanceof ServerPlayer server
                && server.f_8906_ instanceof ConnectionFloatingAccessor floating) {
            floating.skipzSetFloating(false);
            floating.skipzSetFloatingTicks(0);
        }
    }

    public static void restore(Player player) {
        // Removing first means restore acts once per snapshot; later calls stop at the null check.
        DeadmanFlight.State state = states(player).remove(player.m_20148_());
        if (state == null) return;
        modifiers(player, false);
        boolean creative = player.m_7500_() || player.m_5833_();
        Abilities abilities = player.m_150110_();
        // Allowed when creative, else only with a non-native saved mayfly. Flying is true under
        // m_5833_; otherwise it needs that permission and keeps the current value in creative
        // non-native, or else takes the saved flying.
        abilities.f_35936_ = creative || (!state.nativeMode && state.mayfly);
        abilities.f_35935_ = player.m_5833_()
                || (abilities.f_35936_ && (creative && !state.nativeMode ? abilities.f_35935_ : state.flying));
        abilities.m_35943_(state.speed);
        // && binds tighter than ||, so this is m_5833_ or (not nativeMode and saved physics).
        player.f_19794_ = player.m_5833_() || !state.nativeMode && state.physics;
        player.m_20242_(state.gravity);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        // The saved type comes back only if it is not NONE and getAvailableFlightType reports a
        // non-null type; otherwise NONE.
        handler(player).setFlightType(state.palladium == FlightHandler.FlightType.NONE
                || !FlightHandler.getAvailableFlightType(player).isNotNull()
                ? FlightHandler.FlightType.NONE : state.palladium);
        if (player instanceof ServerPlayer server) server.m_6885_();
    }
}
