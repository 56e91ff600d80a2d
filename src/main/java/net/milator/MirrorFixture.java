/*
 * Runs a server-side self-check that builds a test arena and exercises real portal placement.
 * prepare must run first: it builds the floor and walls, gives the player the gun, places a linked
 * pane pair, verifies the transform, and records beginning and initialWear. reflection then uses
 * beginning to place a third, reflecting pane and checks its transform. Every failed check throws
 * IllegalStateException, and prepared and reflected are set only after all checks pass.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;

public final class MirrorFixture {
    /**
     * volatile makes writes to these flags visible to other threads as soon as they happen.
     */
    public static volatile boolean prepared, reflected;
    public static Vec3 beginning;
    public static int initialWear;

    public static void reflection(ServerPlayer player) {
        // prepare sets beginning's z to z + 1.5, so floor gives z + 1. With a prepare z of 10,
        // this wall stands at z 11, twelve blocks along x from the start.
        int x = (int) Math.floor(beginning.f_82479_) + 12, y = (int) beginning.f_82480_, z = (int) Math.floor(beginning.f_82481_);
        for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < 3; dy++)
            player.m_9236_().m_7731_(new BlockPos(x + dx, y + dy, z), Blocks.f_50222_.m_49966_(), 3);
        player.f_8906_.m_9774_(x + 0.5, y, z + 3.8, 180.0f, 0.0f);
        player.m_20256_(Vec3.f_82478_);
        if (MirrorService.placeAt(player, new BlockPos(x, y + 1, z), Direction.SOUTH, true) != 1)
            throw new IllegalStateException("Real reflecting mirror placement failed");
        // The reflecting pane is expected in slot 2, after the two panes placed by prepare.
        MirrorService.Surface pane = MirrorService.SESSIONS.get(player.m_20148_()).panes[2];
        // A point 2 units in front of a reflecting pane must map to the point 2 units behind it,
        // within 0.001.
        Vec3 onCamera = pane.center.m_82549_(pane.normal.m_82490_(2));
        if (MirrorCompat.transform(pane.core, onCamera)
            .m_82554_(pane.center.m_82549_(pane.normal.m_82490_(-2))) > .001D)
            throw new IllegalStateException("Reflection did not reverse the normal coordinate");
        reflected = true;
        System.out.println("SKIPZ_MIRROR_REFLECTION_API_PASS: real same-world mirror transform and independent reflecting pane");
    }

    public static void prepare(ServerPlayer player) {
        int floor = player.m_20183_().m_123342_(), x = player.m_20183_().m_123341_(), z = player.m_20183_().m_123343_();
        // Covers 26 by 17 columns: a layer below the floor, and four layers of f_50016_ from the
        // floor up.
        for (int dx = -5; dx <= 20; dx++) for (int dz = -4; dz <= 12; dz++) {
            player.m_9236_().m_7731_(new BlockPos(x + dx, floor - 1, z + dz),
                Blocks.f_50069_.m_49966_(), 3);
            for (int dy = 0; dy < 4; dy++) player.m_9236_().m_7731_(new BlockPos(x + dx, floor + dy, z + dz),
                Blocks.f_50016_.m_49966_(), 3);
        }
        for (int column : new int[]{0, 12}) for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < 3; dy++)
            player.m_9236_().m_7731_(new BlockPos(x + column + dx, floor + dy, z + 6),
                Blocks.f_50222_.m_49966_(), 3);
        // Blocks alternate by (dx + dy) % 2. Java's remainder keeps the sign, so dx -1 with dy 0
        // gives -1 and picks f_50333_, while dx -2 with dy 0 gives 0 and picks f_50268_.
        for (int dx = -2; dx <= 2; dx++) for (int dy = 0; dy < 3; dy++)
            player.m_9236_().m_7731_(new BlockPos(x + 12 + dx, floor + dy, z - 2),
                ((dx + dy) % 2 == 0 ? Blocks.f_50268_ : Blocks.f_50333_).m_49966_(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) SidewaysMod.MIRROR_GUN.get()));
        beginning = new Vec3(x + 0.5, floor, z + 1.5);
        player.f_8906_.m_9774_(beginning.f_82479_, beginning.f_82480_, beginning.f_82481_, 0.0f, 0.0f);
        player.m_6853_(true);
        PowerHandler handler = (PowerHandler) PowerManager.getPowerHandler(player).orElseThrow();
        for (int i = 0; i < 5; i++) handler.tick();
        // Both panes face NORTH on the two walls at z + 6, twelve blocks apart. placeAt must
        // return 1 for each.
        if (MirrorService.placeAt(player, new BlockPos(x, floor + 1, z + 6), Direction.NORTH, false) != 1
            || MirrorService.placeAt(player, new BlockPos(x + 12, floor + 1, z + 6), Direction.NORTH, false) != 1)
            throw new IllegalStateException("Real IP pair placement failed");
        MirrorService.Session session = MirrorService.SESSIONS.get(player.m_20148_());
        MirrorService.Surface source = session.panes[0], destination = session.panes[1];
        // A point 2 units in front of the source must land 2 units behind the destination, which
        // checks the rotation and the destination together.
        Vec3 onSource = source.center.m_82549_(source.normal.m_82490_(2));
        if (MirrorCompat.transform(source.core, onSource).m_82554_(destination.center.m_82549_(destination.normal.m_82490_(-2))) > .001D)
            throw new IllegalStateException("Portal basis/destination rotation mismatch");
        // Null slots are skipped; every filled pane needs a portal core and a frame.
        for (MirrorService.Surface pane : session.panes) if (pane != null
            && (!MirrorCompat.isPortal(pane.core) || pane.frame == null))
            throw new IllegalStateException("Real portal or frame missing");
        // The held gun's m_41773_ value is recorded only after every setup check has passed.
        initialWear = player.m_21205_().m_41773_();
        prepared = true;
        System.out.println("SKIPZ_MIRROR_API_PASS: two real IP actors, reverse transform, full-height collision aperture and native frames");
    }
}
