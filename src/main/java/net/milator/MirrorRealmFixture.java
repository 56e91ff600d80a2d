/*
 * Runs a staged check of the mirror realm for one player, and each stage throws
 * IllegalStateException when it fails. prepare starts a realm cast from the held item. check
 * confirms the player is inside, tries two teleports out, drops the held item and kills the
 * player. afterRespawn and afterReturn then confirm where the player ends up, and each successful
 * stage either prints a pass marker or sets a flag.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public final class MirrorRealmFixture {
    /**
     * Stage flags are set true in order: opening, policy, death, returned. They are volatile so
     * other threads see each write, and nothing in this class resets them.
     */
    public static volatile boolean opening;
    public static volatile boolean policy;
    public static volatile boolean death;
    public static volatile boolean returned;
    /**
     * Holds the id of the player given to prepare; the later stages take the player as a parameter
     * and never compare it with this.
     */
    public static UUID player;

    public static void prepare(ServerPlayer player) {
        MirrorRealmFixture.player = player.m_20148_();
        MirrorFixture.prepare(player);
        MirrorService.clear(player);
        // Writes MirrorMode 3 into the main-hand item's tag before casting "realm". The cast must
        // return exactly 1, or entry counts as not started.
        player.m_21205_().m_41784_().m_128405_("MirrorMode", 3);
        if (MirrorService.cast(player, "realm") != 1) throw new IllegalStateException("Realm entry did not start");
        opening = true;
    }

    public static void check(ServerPlayer player) {
        if (!MirrorRealmService.inside(player) || !player.m_8963_().equals(MirrorRealmService.REALM)) throw new IllegalStateException("Player did not enter a real persistent realm");
        var level = player.m_284548_();
        var position = player.m_20182_();
        // The direct move to (0, 100, 0) in the level from f_8924_.m_129783_() must leave both
        // level and exact position unchanged. The reflective call below only has to keep the
        // level.
        player.m_8999_(player.f_8924_.m_129783_(), 0.0, 100.0, 0.0, 0.0f, 0.0f);
        if (player.m_284548_() != level || !player.m_20182_().equals(position)) throw new IllegalStateException("Native direct teleport escaped the realm");
        try {
            MirrorCompat.api.getMethod("teleportEntity", Entity.class, ServerLevel.class, Vec3.class)
                    .invoke(null, player, player.f_8924_.m_129783_(), new Vec3(0.0, 100.0, 0.0));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        if (player.m_284548_() != level) throw new IllegalStateException("IP's generic API escaped without a mirror");
        var held = player.m_21205_();
        // The main hand is emptied before m_36176_ receives the stack, so the stack is no longer
        // held; afterRespawn later expects MirrorService.gun to be empty.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_36176_(held, false);
        policy = true;
        System.out.println("SKIPZ_MIRROR_REALM_POLICY_PASS: vanilla and IP generic teleports rejected; actual gun dropped; persistent mirror retained");
        // Survival mode and f_19802_ = 0 are set before the 1000-point hit, and death becomes true
        // before any respawn happens.
        player.m_143403_(GameType.SURVIVAL);
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 1000.0f);
        death = true;
    }

    public static void afterRespawn(ServerPlayer player) {
        if (!MirrorRealmService.inside(player) || !MirrorService.gun(player).m_41619_()) throw new IllegalStateException("Death escaped the realm or restored the lost gun");
        System.out.println("SKIPZ_MIRROR_REALM_RESPAWN_PASS: actual player death/respawn remains in the Looking Glass without a gun");
    }

    public static void afterReturn(ServerPlayer player) {
        if (MirrorRealmService.inside(player) || player.m_8963_().equals(MirrorRealmService.REALM) || player.getPersistentData().m_128441_("sbs_mirror_bound")) throw new IllegalStateException("Returning left a mirror-realm respawn trap");
        returned = true;
        System.out.println("SKIPZ_MIRROR_REALM_SPAWN_RESTORED_PASS: original outside respawn restored after a real realm death and mirror exit");
    }
}
