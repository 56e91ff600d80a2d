package net.milator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import standin.game.SinglePlayer;

/** Run-side half of PortalTeleportTest: walking into the Looking Glass with the movement keys, and /tp. */
public final class PortalTeleportRun {
    private PortalTeleportRun() {}

    /** Dev holds the mirror gun before a stone wall three blocks south, facing it. */
    public static Object gunBeforeWall(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SidewaysMod.MIRROR_GUN.get()));
        for (int x = -2; x <= 3; x++)
            for (int y = 64; y <= 68; y++) dev.m_9236_().m_7731_(new BlockPos(x, y, 3), Blocks.f_50069_.m_49966_(), 3);
        dev.m_146922_(0F);
        dev.m_146926_(0F);
        for (int i = 0; i < 3; i++) game.tick();
        return null;
    }

    /** Dev holds the forward key until he is in another level, for five seconds at most; the level he is in. */
    public static Object walkForward(SinglePlayer game) {
        var forward = Minecraft.m_91087_().f_91066_.f_92085_;
        var from = game.player().m_9236_();
        forward.m_7249_(true);
        for (int i = 0; i < 100 && game.player().m_9236_() == from; i++) game.tick();
        forward.m_7249_(false);
        game.tick();
        return game.player().m_9236_().m_46472_().m_135782_().toString();
    }

    /** Dev turns round to face the way he came. */
    public static Object turnAround(SinglePlayer game) {
        game.player().m_146922_(game.player().m_146908_() + 180F);
        game.tick();
        return null;
    }

    private static Consumer<EntityTeleportEvent.TeleportCommand> refusal;

    /** From now on (until called again) every teleport command is cancelled by a listener, as another mod may. */
    public static Object refuseTeleports(SinglePlayer game) {
        if (refusal != null) { MinecraftForge.EVENT_BUS.unregister(refusal); refusal = null; return null; }
        refusal = event -> event.setCanceled(true);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityTeleportEvent.TeleportCommand.class, refusal);
        return null;
    }

    /** Where Dev stands, and whether he holds a Time Loop tape. */
    public static Object state(SinglePlayer game) {
        ServerPlayer dev = game.player();
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("at", String.format("%.1f %.1f %.1f", dev.m_20185_(), dev.m_20186_(), dev.m_20189_()));
        state.put("tape", LoopService.TAPES.containsKey(dev.m_20148_()));
        return state;
    }
}
