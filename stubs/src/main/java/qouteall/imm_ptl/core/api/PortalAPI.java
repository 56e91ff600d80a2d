// Stand-in for Immersive Portals (qouteall.imm_ptl.core.api.PortalAPI): only what is called.
package qouteall.imm_ptl.core.api;

import net.minecraft.server.level.ServerLevel;
import qouteall.imm_ptl.core.portal.Portal;

public final class PortalAPI {
    private PortalAPI() {}

    /** An unspawned portal at the given one's destination leading back to its origin, as PortalManipulation makes it. */
    public static Portal createReversePortal(Portal portal) {
        ServerLevel destination = portal.m_9236_().m_7654_().m_129880_(portal.dimensionTo);
        Portal reverse = (Portal) portal.m_6095_().m_20615_(destination);
        reverse.setDestinationDimension(portal.m_9236_().m_46472_());
        reverse.setOriginPos(portal.getDestPos());
        reverse.setDestination(portal.getOriginPos());
        reverse.setOrientationAndSize(portal.transformLocalVec(portal.axisW.m_82490_(-1)), portal.transformLocalVec(portal.axisH), portal.width, portal.height);
        if (portal.rotation != null) reverse.setRotation(portal.rotation.getConjugated());
        reverse.interactable = portal.interactable;
        reverse.teleportChangesScale = portal.teleportChangesScale;
        reverse.teleportChangesGravity = portal.teleportChangesGravity;
        return reverse;
    }
}
