// Stand-in for Palladium (net.threetag.palladium.entity.FlightHandler): only what is called. A player may fly
// while its flight or levitation speed is above zero; pressing jump again in the air starts the flight (Player's
// travel carries a flying player). The flight type is synced between the local player's client and server copies.
package net.threetag.palladium.entity;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.network.PalladiumSync;

public class FlightHandler {
    private final Player player;
    private FlightType flightType = FlightType.NONE;

    public FlightHandler(Player player) {
        this.player = player;
    }

    /** The server's copy ends the flight; the client's follows through the sync (the stand-in syncs no attributes to the client). */
    public void tick() {
        if (!this.player.m_9236_().f_46443_ && this.flightType.isNotNull() && getAvailableFlightType(this.player).isNull()) setFlightType(FlightType.NONE);
    }

    /** The jump key pressed while in the air (the second jump) starts the flight the player's attributes allow. */
    public void jump() {
        if (this.flightType.isNull() && !this.player.m_20096_()) setFlightType(getAvailableFlightType(this.player));
    }

    public FlightType getFlightType() {
        return this.flightType;
    }

    public void setFlightType(FlightType flightType) {
        FlightType type = flightType == null ? FlightType.NONE : flightType;
        if (type == this.flightType) return;
        this.flightType = type;
        PalladiumSync.flightType(this.player, type);
    }

    public static FlightType getAvailableFlightType(Player player) {
        if (value(player, PalladiumAttributes.FLIGHT_SPEED.get()) > 0.0D) return FlightType.NORMAL;
        if (value(player, PalladiumAttributes.LEVITATION_SPEED.get()) > 0.0D) return FlightType.LEVITATION;
        return FlightType.NONE;
    }

    private static double value(Player player, Attribute attribute) {
        return player.m_21051_(attribute) == null ? 0.0D : player.m_21133_(attribute);
    }

    public enum FlightType {
        NONE, NORMAL, LEVITATION;

        public boolean isNull() {
            return this == NONE;
        }

        public boolean isNotNull() {
            return this != NONE;
        }
    }
}
