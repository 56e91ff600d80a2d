// Stand-in for Immersive Portals (qouteall.imm_ptl.core.teleportation.ServerTeleportationManager): moves a player who
// walks through a portal. Immersive Portals' client reports the crossing; client and server share this JVM, so the
// crossing of each player's eye through a portal's rectangle, front to back, is found here at the end of each server tick.
package qouteall.imm_ptl.core.teleportation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import qouteall.imm_ptl.core.portal.Mirror;
import qouteall.imm_ptl.core.portal.Portal;

public class ServerTeleportationManager {
    public static final ServerTeleportationManager INSTANCE = new ServerTeleportationManager();
    /** Each player's eye position and level at the end of the last server tick. */
    private final Map<UUID, Object[]> lastEyes = new HashMap<>();

    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) INSTANCE.detect(player);
    }

    private void detect(ServerPlayer player) {
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        Vec3 eye = player.m_146892_();
        Object[] last = lastEyes.put(player.m_20148_(), new Object[] {dimension, eye});
        if (last == null || !dimension.equals(last[0])) return;
        Vec3 before = (Vec3) last[1];
        double reach = before.m_82554_(eye) + 4;
        for (Portal portal : player.m_9236_().m_6443_(Portal.class, new AABB(before, eye).m_82400_(reach), p -> !(p instanceof Mirror))) {
            if (movedThrough(portal, before, eye)) {
                onPlayerTeleportedInClient(player, dimension, before, portal.m_20148_());
                return;
            }
        }
    }

    /** From the front side (where the normal points) to the back, through the portal's rectangle. */
    static boolean movedThrough(Portal portal, Vec3 from, Vec3 to) {
        Vec3 normal = portal.getNormal(), origin = portal.getOriginPos();
        double a = from.m_82546_(origin).m_82526_(normal), b = to.m_82546_(origin).m_82526_(normal);
        if (a <= 0 || b > 0) return false;
        Vec3 hit = from.m_82549_(to.m_82546_(from).m_82490_(a / (a - b))).m_82546_(origin);
        return Math.abs(hit.m_82526_(portal.axisW)) <= portal.width / 2 && Math.abs(hit.m_82526_(portal.axisH)) <= portal.height / 2;
    }

    /** The client says the player went through the portal, which is in dimensionBefore. */
    public void onPlayerTeleportedInClient(ServerPlayer player, ResourceKey<Level> dimensionBefore, Vec3 oldEyePos, UUID portalId) {
        ServerLevel from = player.f_8924_.m_129880_(dimensionBefore);
        if (from == null || !(from.m_8791_(portalId) instanceof Portal portal) || !portal.canTeleportEntity(player)) return;
        ServerLevel to = player.f_8924_.m_129880_(portal.dimensionTo);
        if (to == null) return;
        Vec3 newEye = portal.transformPoint(player.m_146892_());
        Vec3 look = portal.transformLocalVec(player.m_20154_());
        player.m_146922_((float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_)));
        player.m_20256_(portal.transformLocalVec(player.m_20184_()));
        if (to == from) player.m_8999_(to, newEye.f_82479_, newEye.f_82480_ - player.m_20192_(), newEye.f_82481_, player.m_146908_(), player.m_146909_());
        else changePlayerDimension(player, from, to, newEye);
        lastEyes.put(player.m_20148_(), new Object[] {to.m_46472_(), player.m_146892_()});
    }

    public void teleportPlayer(ServerPlayer player, ResourceKey<Level> dimensionTo, Vec3 newEyePos) {
        ServerLevel to = player.f_8924_.m_129880_(dimensionTo);
        if (to == null) return;
        if (to == player.m_284548_()) player.m_8999_(to, newEyePos.f_82479_, newEyePos.f_82480_ - player.m_20192_(), newEyePos.f_82481_, player.m_146908_(), player.m_146909_());
        else changePlayerDimension(player, player.m_284548_(), to, newEyePos);
    }

    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimensionTo, Vec3 newEyePos) {
        teleportPlayer(player, dimensionTo, newEyePos);
    }

    private void changePlayerDimension(ServerPlayer player, ServerLevel from, ServerLevel to, Vec3 newEyePos) {
        player.m_8999_(to, newEyePos.f_82479_, newEyePos.f_82480_ - player.m_20192_(), newEyePos.f_82481_, player.m_146908_(), player.m_146909_());
    }
}
