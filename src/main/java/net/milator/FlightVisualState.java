/*
 * Decides whether a player counts as flying: a non-null player who passes a chain of state checks
 * and has either a Palladium flight type or the flag read from m_150110_(). active adds the
 * flight-trails server setting on top, for visuals.
 */
package net.milator;

import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

public final class FlightVisualState {
    private FlightVisualState() {
    }

    public static boolean active(Player player) {
        return ServerConfig.on(ServerConfig.FLIGHT_TRAILS) && flying(player);
    }

    /** The same, whatever the trails setting: for flight mechanics. */
    public static boolean flying(Player player) {
        return player != null && player.m_6084_() && !player.m_213877_()
                && !player.m_5833_() && !player.m_20096_()
                && !player.m_20159_() && !player.m_5803_()
                && !player.m_6069_() && !player.m_21255_()
                && (((PalladiumPlayerExtension) player)
                .palladium$getFlightHandler().getFlightType().isNotNull()
                || player.m_150110_().f_35935_);
    }
}
