// Stand-in for Palladium's event hooks: ticks each living entity's powers (syncing the local player's to
// the client) and each player's flight handler, registers /superpower, and keeps a player's powers across respawn.
// Registered on the Forge bus like any @Mod.EventBusSubscriber class.
package net.threetag.palladium;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.LocalConnection;
import net.threetag.palladium.command.SuperpowerCommand;
import net.threetag.palladium.network.PalladiumSync;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "palladium")
public final class PalladiumEventHandler {
    private PalladiumEventHandler() {}

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        PowerManager.getPowerHandler(event.getEntity()).ifPresent(IPowerHandler::tick);
        if (event.getEntity() instanceof ServerPlayer player && LocalConnection.isLocalClient.test(player)) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft != null) PalladiumSync.toClient(player, minecraft.f_91074_);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) event.player.palladium$getFlightHandler().tick();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        SuperpowerCommand.register(event.getDispatcher());
    }

    /** Superpower ids and power data are persistent: the new player object after death or the End keeps them. Runs before the mod's own clone handlers. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag saved = new CompoundTag();
        PalladiumEntityData.save(event.getOriginal(), saved);
        PalladiumEntityData.load(event.getEntity(), saved);
    }
}
