/*
 * Client self-test: it tessellates each listed Zatanna spell at three progress values, renders the
 * hat after copying pose from Steve and Alex player models, and confirms that item models, the
 * rabbit renderer and the icon and hat textures resolve. Every finished buffer passes through
 * check, which rejects fewer than four vertices or any non-finite value among each vertex's first
 * three floats. Any failure throws IllegalStateException; success prints one line with the spell
 * mesh count.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.RabbitRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.milator.ZatannaContent;

/** Finite native-client checks for Zatanna magic geometry and the real Steve/Alex head armor model. */
final class ZatannaVisualChecks {
    static void run(EntityRenderersEvent.AddLayers event) {
        Minecraft minecraft = Minecraft.m_91087_();
        int spells = 0;
        // Fifteen ids times three progress values give 45 meshes, so spells ends at 45; at
        // progress 17, bolt and reflect are drawn at 10 instead.
        for (String id : new String[]{"bolt", "reflect", "bind", "ward", "push",
                "finale", "elements", "frost", "heal", "vanish", "rabbit", "restore", "release", "encore", "impact"}) {
            for (float progress : new float[]{1F, 9F, 17F}) {
                // Each mesh gets a fresh builder of 1 << 18 bytes, begun as quads in f_85815_, the
                // same format check later uses for its stride.
                BufferBuilder magic = new BufferBuilder(1 << 18);
                magic.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                // All spells are drawn between the same three fixed points under a new PoseStack,
                // so the meshes differ only by id and progress.
                ZatannaMagic.draw(id, Vec3.f_82478_, new Vec3(1, 2, 4), new Vec3(4, 3, 8),
                        new PoseStack(), magic, (id.equals("bolt") || id.equals("reflect")) && progress == 17F ? 10F : progress, 1F);
                BufferBuilder.RenderedBuffer rendered = magic.m_231175_();
                check(rendered, DefaultVertexFormat.f_85815_);
                // The buffer is released only after check has finished reading its bytes.
                rendered.m_231200_();
                spells++;
            }
        }
        ZatannaHatModel hat = new ZatannaHatModel();
        for (boolean alex : new boolean[]{false, true}) {
            PlayerModel player = new PlayerModel(LayerDefinition.m_171565_(
                    PlayerModel.m_170825_(CubeDeformation.f_171458_, alex), 64, 64).m_171564_(), alex);
            // Distinct nonzero values on the head's f_104203_ and f_104204_ let the comparison
            // after rendering tell whether m_102872_ carried them onto the hat.
            player.f_102808_.f_104203_ = 0.3f;
            player.f_102808_.f_104204_ = -0.4f;
            player.m_102872_(hat);
            BufferBuilder builder = new BufferBuilder(1 << 16);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            hat.m_7695_(new PoseStack(), builder, 15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            check(rendered, DefaultVertexFormat.f_85812_);
            rendered.m_231200_();
            if (hat.f_102808_.f_104203_ != player.f_102808_.f_104203_ || hat.f_102808_.f_104204_ != player.f_102808_.f_104204_)
                throw new IllegalStateException("Hat detached from player head");
        }
        for (Item item : new Item[]{ZatannaContent.HAT.get(), ZatannaContent.WAND.get()})
            if (minecraft.m_91291_().m_174264_(new ItemStack(item), null, null, 0) == minecraft.m_91304_().m_119409_())
                throw new IllegalStateException("Missing Zatanna item model");
        if (!(minecraft.m_91290_().f_114362_.get(ZatannaContent.RABBIT.get()) instanceof RabbitRenderer))
            throw new IllegalStateException("Missing rabbit renderer");
        // Sixteen icon paths under the sbs namespace must resolve, and an empty lookup throws with
        // that icon's id.
        for (String id : new String[]{"heritage", "bolt", "push", "bind", "elements", "ward", "vanish", "heal",
                "rabbit", "encore", "flight", "mastery", "finale", "reset", "flight_speed", "hover"})
            if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/zatanna/" + id + ".png")).isEmpty())
                throw new IllegalStateException("Missing Zatanna icon " + id);
        if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/armor/zatanna_hat.png")).isEmpty())
            throw new IllegalStateException("Missing hat atlas");
        System.out.println("SKIPZ_ZATANNA_CLIENT_PASS: " + spells
                + " finite spell meshes, Steve/Alex head transforms, two baked cuboid props, sixteen icons and native rabbit renderer; no preview generated");
        minecraft.m_91395_();
    }

    /**
     * Reads with absolute ByteBuffer offsets, vertex i, float c at i * stride + 4 * c, so the
     * buffer's position is never moved. Example: with a 32-byte stride, vertex 2's third float
     * sits at 64 + 8 = 72.
     */
    static void check(BufferBuilder.RenderedBuffer rendered, VertexFormat format) {
        int vertices = rendered.m_231198_().f_85734_();
        if (vertices < 4) throw new IllegalStateException("Empty Zatanna geometry");
        ByteBuffer bytes = rendered.m_231196_();
        for (int i = 0; i < vertices; i++) for (int c = 0; c < 3; c++)
            if (!Float.isFinite(bytes.getFloat(i * format.m_86020_() + c * 4)))
                throw new IllegalStateException("Nonfinite magic");
    }
}
