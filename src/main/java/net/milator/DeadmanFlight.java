/*
 * Snapshots a player's flight-related settings into a State when ghost mode starts, forces free
 * flight at a trained speed while it lasts, and puts the snapshot back afterwards. refresh builds
 * the State once per session. It takes it from a pending baseline tag first, then on the server
 * from a copy kept in persistent data under RECOVERY, and otherwise from the player's live values.
 * The State lives on the player through Access and is mirrored into persistent data, so recover
 * can rebuild it after the in-memory copy is gone; restore clears both.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

public final class DeadmanFlight {
    /**
     * Key in the player's persistent data where the server keeps the written State until restore
     * removes it.
     */
    public static final String RECOVERY = "sbs_deadman_flight_baseline";

    /**
     * Implemented by the player object itself, since every method here casts the Player to Access.
     * The State is the live snapshot; the baseline tag is only a pending input that refresh
     * consumes and clears.
     */
    public interface Access {
        State deadmanFlightState();
        void deadmanFlightState(State state);
        CompoundTag deadmanFlightBaseline();
        void deadmanFlightBaseline(CompoundTag tag);
    }

    public static final class State {
        /**
         * nativeMode records whether either of the two player mode checks held at snapshot time;
         * restore uses it to decide whether mayfly and physics should come back.
         */
        boolean mayfly, flying, physics, gravity, nativeMode;
        float speed;
        FlightHandler.FlightType palladium;

        State(Player player) {
            Abilities abilities = player.m_150110_();
            mayfly = abilities.f_35936_;
            flying = abilities.f_35935_;
            speed = abilities.m_35942_();
            physics = player.f_19794_;
            gravity = player.m_20068_();
            nativeMode = player.m_7500_() || player.m_5833_();
            palladium = handler(player).getFlightType();
        }

        void read(CompoundTag tag) {
            mayfly = tag.m_128471_("mayfly");
            flying = tag.m_128471_("flying");
            physics = tag.m_128471_("physics");
            gravity = tag.m_128471_("gravity");
            nativeMode = tag.m_128471_("native_mode");
            // Speed is clamped to 0.001..1, so a missing or zero value reads as 0.001 and 5.0
            // reads as 1.
            speed = Math.max(0.001f, Math.min(1f, tag.m_128457_("speed")));
            // An unknown or missing name falls back to NONE instead of failing the whole read.
            try { palladium = FlightHandler.FlightType.valueOf(tag.m_128461_("palladium")); }
            catch (IllegalArgumentException ignored) { palladium = FlightHandler.FlightType.NONE; }
        }

        /**
         * Keys match read, so write then read round-trips every field except a speed outside the
         * clamp range.
         */
        CompoundTag write() {
            var tag = new CompoundTag();
            tag.m_128379_("mayfly", mayfly);
            tag.m_128379_("flying", flying);
            tag.m_128379_("physics", physics);
            tag.m_128379_("gravity", gravity);
            tag.m_128379_("native_mode", nativeMode);
            tag.m_128350_("speed", speed);
            tag.m_128359_("palladium", palladium.name());
            return tag;
        }
    }

    static FlightHandler handler(Player player) {
        return ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
    }

    /**
     * The highest trained tier wins: a player trained in both flight1 and flight3 gets 0.18, and
     * an untrained player gets 0.09.
     */
    public static float speed(Player player) {
        return DeadmanService.trained(player, "flight3") ? 0.18f : DeadmanService.trained(player, "flight2") ? 0.145f
                : DeadmanService.trained(player, "flight1") ? 0.115f : 0.09f;
    }

    /**
     * Returns the saved snapshot while a session exists, otherwise the player's current values, so
     * the caller always gets a full tag.
     */
    public static CompoundTag baseline(Player player) {
        var state = ((Access) player).deadmanFlightState();
        return state == null ? new State(player).write() : state.write();
    }

    /**
     * An empty tag is ignored. Otherwise it becomes the pending baseline, and a State already in
     * use is overwritten in place so a later restore uses these values.
     */
    public static void clientBaseline(Player player, CompoundTag tag) {
        if (tag.m_128456_()) return;
        var access = (Access) player;
        access.deadmanFlightBaseline(tag.m_6426_());
        var state = access.deadmanFlightState();
        if (state != null) state.read(tag);
    }

    public static void refresh(Player player) {
        var access = (Access) player;
        // Leaving ghost mode hands off to restore, which does nothing when there is no snapshot.
        if (!DeadmanGhost.active(player)) { restore(player); return; }
        // Only the first refresh of a session takes a snapshot, so the forced values set below
        // never replace the original ones.
        if (access.deadmanFlightState() == null) {
            var state = new State(player);
            var explicit = access.deadmanFlightBaseline();
            // An explicit baseline beats the persistent copy. Reads and writes of persistent data
            // run only when the level's f_46443_ flag is false.
            if (explicit != null && !explicit.m_128456_()) state.read(explicit);
            else if (!player.m_9236_().f_46443_ && player.getPersistentData().m_128441_(RECOVERY)) {
                state.read(player.getPersistentData().m_128469_(RECOVERY));
            }
            access.deadmanFlightState(state);
            // The baseline is consumed once read, so a stale tag cannot seed the next session.
            access.deadmanFlightBaseline(null);
            if (!player.m_9236_().f_46443_) player.getPersistentData().m_128365_(RECOVERY, state.write());
            player.m_20256_(Vec3.f_82478_);
        }
        Abilities abilities = player.m_150110_();
        var speed = speed(player);
        // Checked before overwriting, so server.m_6885_ runs only on a real change, for example
        // when speed moves from 0.09 to 0.115 after training.
        var allowanceChanged = !abilities.f_35936_ || !abilities.f_35935_ || abilities.m_35942_() != speed;
        abilities.f_35936_ = true;
        abilities.f_35935_ = true;
        abilities.m_35943_(speed);
        player.f_19794_ = true;
        player.m_20242_(true);
        player.f_19789_ = 0f;
        player.m_6853_(false);
        player.m_20282_(false);
        // Palladium flight is turned off while active; the original type is kept in the State.
        if (handler(player).getFlightType() != FlightHandler.FlightType.NONE) handler(player).setFlightType(FlightHandler.FlightType.NONE);
        player.m_5810_();
        if (player.m_20159_()) player.m_8127_();
        if (player instanceof ServerPlayer server) {
            if (player.f_36096_ != player.f_36095_) player.m_6915_();
            if (allowanceChanged) server.m_6885_();
        }
    }

    public static void restore(Player player) {
        var access = (Access) player;
        var state = access.deadmanFlightState();
        if (state == null) return;
        access.deadmanFlightState(null);
        access.deadmanFlightBaseline(null);
        // lawful repeats the two checks used for nativeMode, but against the player's current
        // state.
        var lawful = player.m_7500_() || player.m_5833_();
        Abilities abilities = player.m_150110_();
        // Stays on while the current mode is lawful. Otherwise it comes back only if it was on at
        // snapshot time outside a lawful mode: a snapshot with nativeMode true and mayfly true,
        // now in neither mode, gives false.
        abilities.f_35936_ = lawful || (!state.nativeMode && state.mayfly);
        // A creative or spectator player who entered from survival keeps the current flying state
        abilities.f_35935_ = player.m_5833_()
                || (abilities.f_35936_ && (lawful && !state.nativeMode ? abilities.f_35935_ : state.flying));
        abilities.m_35943_(state.speed);
        player.f_19794_ = player.m_5833_() || (!state.nativeMode && state.physics);
        player.m_20242_(state.gravity);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        // The saved Palladium type returns only if it was not NONE and a flight type is currently
        // available.
        handler(player).setFlightType(state.palladium != FlightHandler.FlightType.NONE
                && FlightHandler.getAvailableFlightType(player).isNotNull() ? state.palladium : FlightHandler.FlightType.NONE);
        if (player instanceof ServerPlayer server) {
            // Removing the RECOVERY copy ends the session, so recover will not replay it.
            player.getPersistentData().m_128473_(RECOVERY);
            server.m_6885_();
        }
    }

    /**
     * A leftover RECOVERY entry means a session was never restored, so it is rebuilt from that
     * entry and restored at once. Without one, an active player with m_20068_ true gets gravity
     * and no-clip reset, and flight reset outside the two modes.
     */
    public static void recover(ServerPlayer player) {
        if (player.getPersistentData().m_128441_(RECOVERY)) {
            var state = new State(player);
            state.read(player.getPersistentData().m_128469_(RECOVERY));
            ((Access) player).deadmanFlightState(state);
            restore(player);
            return;
        }
        if (DeadmanGhost.active(player) && player.m_20068_()) {
            player.f_19794_ = player.m_5833_();
            player.m_20242_(false);
            if (!player.m_7500_() && !player.m_5833_()) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                // The reset speed here is 0.05, below the untrained 0.09 returned by speed.
                player.m_150110_().m_35943_(0.05f);
            }
        }
    }
}
