// Stand-in for Palladium (net.threetag.palladium.network.UpdatePowersMessage): only what is called.
package net.threetag.palladium.network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.LocalConnection;

/** Tells clients which powers an entity lost and gained; here it syncs the entity's powers to this JVM's client at once. */
public class UpdatePowersMessage {
    private final LivingEntity entity;
    private final List<ResourceLocation> toRemove;
    private final List<ResourceLocation> toAdd;

    public UpdatePowersMessage(LivingEntity entity, List<ResourceLocation> toRemove, List<ResourceLocation> toAdd) {
        this.entity = entity;
        this.toRemove = List.copyOf(toRemove);
        this.toAdd = List.copyOf(toAdd);
    }

    public void sendToTrackingAndSelf(ServerPlayer player) {
        if (this.entity instanceof ServerPlayer server && LocalConnection.isLocalClient.test(server))
            PalladiumSync.toClient(server, Minecraft.m_91087_().f_91074_);
    }
}
