// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.EntityRenderDispatcher): only what is called.
// Renderers live in the maps they are registered into; players are looked up by skin model name.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    public Camera f_114358_;
    private final Quaternionf cameraOrientation = new Quaternionf();

    /**
     * This stub always returns the identity rotation, while the real dispatcher copies it from the
     * camera each frame.
     */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) f_114362_.get(entity.m_6095_());
    }
}
