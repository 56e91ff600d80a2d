// Stand-in for Palladium (net.threetag.palladium.entity.FlightHandler): only what sbs calls.
package net.threetag.palladium.entity;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

public class FlightHandler {
    private final Player player;
    private FlightType flightType = FlightType.NONE;

    public FlightHandler(Player player) {
        this.player = player;
    }

    public void tick() {
        if (this.flightType.isNotNull() && getAvailableFlightType(this.player).isNull()) this.flightType = FlightType.NONE;
    }

    public FlightType getFlightType() {
        return this.flightType;
    }

    public void setFlightType(FlightType flightType) {
        this.flightType = flightType == null ? FlightType.NONE : flightType;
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
