/*
 * Reaches the Immersive Portals mod only through reflection, so the rest of the code can run
 * without it. available() resolves the portal, quaternion and API classes once. mirror, pair,
 * oneWay, isPortal, destination and realmExitTag call it first. make builds and configures an
 * unspawned portal entity, which mirror, pair and oneWay then retarget, tag and spawn. Errors in
 * those paths are caught and logged and give null, false or an empty list. transform instead
 * rethrows reflective errors. The cached class references and the checked, available and failure
 * fields are shared by every method.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Reflective bridge to the Immersive Portals API. */
public final class MirrorCompat {
    /**
     * Only available() assigns these. They stay null when the mod is absent or a lookup fails,
     * which is why the entry points check available() before using them.
     */
    static Class<?> portal, quaternion, api;
    static boolean checked, available;
    static String failure = "";

    /** Looks up the portal API once and caches whether it can be used. */
    public static boolean available() {
        // checked is set before any lookup, so a missing mod or a failed lookup is probed only
        // once. Later calls just return the cached answer.
        if (!checked) {
            checked = true;
            // If this mod id is not loaded, failure stays empty and available stays false.
            if (ModList.get().isLoaded("imm_ptl_core")) {
                try {
                    portal = Class.forName("qouteall.imm_ptl.core.portal.Portal");
                    quaternion = Class.forName("qouteall.q_misc_util.my_util.DQuaternion");
                    api = Class.forName("qouteall.imm_ptl.core.api.PortalAPI");
                    // Probing these signatures makes an incompatible API fail here, in one place,
                    // rather than midway through building a portal.
                    portal.getMethod("setOrientationAndSize", Vec3.class, Vec3.class, double.class, double.class);
                    portal.getMethod("setInteractable", boolean.class);
                    api.getMethod("createReversePortal", portal);
                    available = true;
                } catch (ReflectiveOperationException | LinkageError error) {
                    // LinkageError is caught as well, since a class can be found and still fail to
                    // link. The message is kept in failure and logged.
                    failure = error.toString();
                    System.err.println("[SBS] Mirror gun portal API unavailable: " + failure);
                }
            }
        }
        return available;
    }

    /**
     * Looks up the public method on the portal class by its exact parameter types on every call.
     * The types must match the declared signature, for example double.class rather than
     * Double.class.
     */
    static void invoke(Entity entity, String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        portal.getMethod(name, types).invoke(entity, args);
    }

    /**
     * Builds a portal or mirror entity for one surface but does not spawn it. Its destination
     * starts as the same level and the same center. mirror keeps that destination, while pair and
     * oneWay overwrite it.
     */
    static Entity make(MirrorService.Surface surface, boolean mirror) throws ReflectiveOperationException {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(
            "immersive_portals", mirror ? "mirror" : "portal"));
        // A missing registry entry throws here, and each caller's catch turns that into a logged
        // null or empty result.
        if (type == null) throw new IllegalStateException("Immersive Portals entity registry missing");
        Entity entity = type.m_20615_(surface.level);
        if (entity == null) throw new IllegalStateException("Portal creation failed");
        invoke(entity, "setOriginPos", new Class<?>[]{Vec3.class}, surface.center);
        // The portal spans the surface's right vector and a vertical axis, with sizes 1.80 and
        // 3.00.
        invoke(entity, "setOrientationAndSize", new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class},
            surface.right(), new Vec3(0, 1, 0), 1.80D, 3.00D);
        invoke(entity, "setDestinationDimension", new Class<?>[]{ResourceKey.class}, surface.level.m_46472_());
        invoke(entity, "setDestination", new Class<?>[]{Vec3.class}, surface.center);
        invoke(entity, "setInteractable", new Class<?>[]{boolean.class}, false);
        invoke(entity, "setTeleportChangesScale", new Class<?>[]{boolean.class}, false);
        invoke(entity, "setTeleportChangesGravity", new Class<?>[]{boolean.class}, false);
        // The owner and surface id are stored in persistent data, and portalTag is set to
        // sbs_mirror_gun. oneWay may overwrite that tag, and realmExitTag reads it.
        entity.getPersistentData().m_128362_("sbs_mirror_owner", surface.owner);
        entity.getPersistentData().m_128362_("sbs_mirror_surface", surface.id);
        portal.getField("portalTag").set(entity, "sbs_mirror_gun");
        return entity;
    }

    /**
     * Returns the spawned mirror, or null when the API is unavailable, construction throws, or
     * m_7967_ returns false.
     */
    static Entity mirror(MirrorService.Surface surface) {
        if (!available()) return null;
        try {
            Entity entity = make(surface, true);
            return surface.level.m_7967_(entity) ? entity : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            System.err.println("[SBS] Mirror creation failed: " + error); return null;
        }
    }

    /** Returns at most the forward portal and its IP-generated reverse twin. */
    static List<Entity> pair(MirrorService.Surface first, MirrorService.Surface second) {
        if (!available()) return List.of();
        // committed holds every entity created so far, so if a later step fails the catch can call
        // m_146870_ on each one.
        ArrayList<Entity> committed = new ArrayList<>();
        try {
            Entity forward = make(first, false);
            committed.add(forward);
            // Yaw from the first pane's normal to the second's, plus a half turn.
            double angle = Math.toDegrees(Math.atan2(second.normal.f_82479_, second.normal.f_82481_)
                - Math.atan2(first.normal.f_82479_, first.normal.f_82481_)) + 180;
            // Worked example: a first normal with f_82479_ 0 and f_82481_ 1 gives atan2 0. A
            // second normal with 1 and 0 gives 90 degrees. The angle is then 90 + 180 = 270, and
            // identical normals give 180.
            Object rotation = quaternion.getMethod("rotationByDegrees", Vec3.class, double.class)
                .invoke(null, new Vec3(0, 1, 0), angle);
            invoke(forward, "setDestinationDimension", new Class<?>[]{ResourceKey.class}, second.level.m_46472_());
            invoke(forward, "setDestination", new Class<?>[]{Vec3.class}, second.center);
            invoke(forward, "setRotation", new Class<?>[]{quaternion}, rotation);
            // The reverse portal comes from the API, so it is tagged here with the second
            // surface's owner, id and portalTag to match the forward portal.
            Entity reverse = (Entity) api.getMethod("createReversePortal", portal).invoke(null, forward);
            committed.add(reverse);
            reverse.getPersistentData().m_128362_("sbs_mirror_owner", second.owner);
            reverse.getPersistentData().m_128362_("sbs_mirror_surface", second.id);
            portal.getField("portalTag").set(reverse, "sbs_mirror_gun");
            // The forward portal spawns first. If that returns false, the reverse is never
            // attempted. Either failure throws, so the catch discards both entities.
            if (!first.level.m_7967_(forward) || !second.level.m_7967_(reverse))
                throw new IllegalStateException("Portal spawn vetoed");
            return List.copyOf(committed);
        } catch (ReflectiveOperationException | RuntimeException error) {
            for (Entity entity : committed) entity.m_146870_();
            System.err.println("[SBS] Mirror link failed: " + error);
            return List.of();
        }
    }

    /**
     * available() runs first, so portal is never dereferenced while it is still null.
     */
    public static boolean isPortal(Entity entity) { return available() && portal.isInstance(entity); }

    public static ResourceKey<Level> destination(Entity entity) {
        if (!isPortal(entity)) return null;
        // Reads the public dimensionTo field with an unchecked cast.
        try { return (ResourceKey<Level>) portal.getField("dimensionTo").get(entity); }
        catch (ReflectiveOperationException ignored) { return null; }
    }

    public static boolean realmExitTag(Entity entity) {
        if (!isPortal(entity)) return false;
        // Calling equals on the literal means a null tag gives false.
        try { return "sbs_mirror_realm_exit".equals(portal.getField("portalTag").get(entity)); }
        catch (ReflectiveOperationException ignored) { return false; }
    }

    static Entity oneWay(MirrorService.Surface source, ServerLevel destinationLevel,
        Vec3 at, Vec3 facing) {
        if (!available()) return null;
        try {
            Entity opened = make(source, false);
            invoke(opened, "setDestinationDimension",
                new Class<?>[]{ResourceKey.class}, destinationLevel.m_46472_());
            invoke(opened, "setDestination", new Class<?>[]{Vec3.class}, at);
            // Yaw from the source normal to the requested facing, plus a half turn.
            double angle = Math.toDegrees(Math.atan2(facing.f_82479_, facing.f_82481_)
                - Math.atan2(source.normal.f_82479_, source.normal.f_82481_)) + 180;
            // Worked example: a source normal with f_82479_ 0 and f_82481_ -1 gives 180 degrees,
            // and a facing of 0 and 1 gives 0. The angle is then 0 - 180 + 180 = 0.
            Object rotation = quaternion.getMethod("rotationByDegrees", Vec3.class, double.class)
                .invoke(null, new Vec3(0, 1, 0), angle);
            invoke(opened, "setRotation", new Class<?>[]{quaternion}, rotation);
            // Leaving REALM for any other level tags an exit. Any destination in REALM, including
            // one reached from REALM itself, tags an entry. All other pairs keep the
            // sbs_mirror_gun tag set by make.
            if (source.level.m_46472_().equals(MirrorRealmService.REALM)
                && !destinationLevel.m_46472_().equals(MirrorRealmService.REALM)) {
                portal.getField("portalTag").set(opened, "sbs_mirror_realm_exit");
                opened.getPersistentData().m_128362_("sbs_realm_exit", source.owner);
            } else if (destinationLevel.m_46472_().equals(MirrorRealmService.REALM)) {
                portal.getField("portalTag").set(opened, "sbs_mirror_realm_entry");
                opened.getPersistentData().m_128362_("sbs_realm_entry", source.owner);
            }
            return source.level.m_7967_(opened) ? opened : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            System.err.println("[SBS] Looking Glass portal could not open: " + error); return null;
        }
    }

    public static Vec3 transform(Entity portalEntity, Vec3 point) {
        // Reflective failures are rethrown as IllegalStateException rather than returning null,
        // unlike the other accessors.
        try { return (Vec3) portal.getMethod("transformPoint", Vec3.class).invoke(portalEntity, point); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }
}
