// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.GameRenderer): only what is called.
// Shaders are only loaded by a real client, so the static shader getters answer null here. The field of view
// follows the camera player's FOV modifier tick by tick, as in the game.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.LocalConnection;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float fov = 1.0F;
    private float oldFov = 1.0F;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    /**
     * pick: what the crosshair is on, a block within reach (4.5 blocks, 5 in creative) or an entity nearer than it
     * (3 blocks, 6 in creative). The stand-in client holds no copy of the server's blocks and entities, so its own
     * player looks through its server side, which stands and looks where it does.
     */
    public void m_109087_(float partialTick) {
        Entity camera = minecraft.m_91288_();
        if (camera == null || minecraft.f_91073_ == null) return;
        if (camera == minecraft.f_91074_ && LocalConnection.clientPlayerOnServer.get() != null) camera = LocalConnection.clientPlayerOnServer.get();
        boolean creative = camera instanceof Player player && player.m_7500_();
        Vec3 eye = camera.m_20299_(partialTick);
        Vec3 view = camera.m_20252_(1.0F);
        HitResult hit = camera.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(view.m_82490_(creative ? 5.0D : 4.5D)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        double reach = Math.min(creative ? 6.0D : 3.0D, hit.m_82450_().m_82554_(eye));
        Vec3 end = eye.m_82549_(view.m_82490_(reach));
        EntityHitResult entity = ProjectileUtil.m_37304_(camera.m_9236_(), camera, eye, end, camera.m_20191_().m_82369_(view.m_82490_(reach)).m_82400_(1.0D),
                candidate -> !candidate.m_5833_() && candidate.m_6087_());
        minecraft.f_91077_ = entity != null ? entity : hit;
    }

    /** tick: moves the field of view halfway towards the camera player's modifier. */
    public void m_109148_() {
        float target = minecraft.m_91288_() instanceof AbstractClientPlayer player ? player.m_108565_() : 1.0F;
        oldFov = fov;
        fov = Math.max(0.1F, Math.min(1.5F, fov + (target - fov) * 0.5F));
    }

    /** getFov: the option's field of view in degrees, scaled by the modifier between the last two ticks. */
    public double m_109141_(Camera camera, float partialTick, boolean useFovSetting) {
        double degrees = useFovSetting ? minecraft.f_91066_.m_231837_().m_231551_() : 70.0D;
        return degrees * Mth.m_14179_(partialTick, oldFov, fov);
    }

    public Camera m_109153_() {
        return mainCamera;
    }
}
