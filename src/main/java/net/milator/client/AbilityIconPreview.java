/*
 * Checks and previews the mod's ability icons. smoke parses ability_icons.json and requires
 * exactly 432 entries with distinct icon paths. It then decodes each PNG to confirm it is 16 by 16
 * with a partly transparent silhouette, and sets a one-shot flag. Once that flag is set and
 * rendering is ready, the client tick handler draws every icon as a labelled grid in an offscreen
 * target and saves the result as a PNG. It then makes a final call on the client. smoke must
 * succeed first, because draw reads the array that smoke parsed.
 */
package net.milator.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class AbilityIconPreview {
    private static JsonArray icons;
    private static boolean pending;

    public static void smoke() {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        try (InputStream resource = resources.m_215595_(
                new ResourceLocation("sbs", "ability_icons.json"));
             InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            icons = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("abilities");
            // Any count other than 432 fails the whole check before any icon is opened.
            if (icons.size() != 432) throw new IllegalStateException("Incomplete icon collection");
            var occupied = new HashSet<String>();
            for (JsonElement element : icons) {
                String icon = element.getAsJsonObject().get("icon").getAsString();
                // A repeated icon path fails the check, so each entry has its own image.
                if (!occupied.add(icon))
                    throw new IllegalStateException("Shared ability slot " + icon);
                try (InputStream png = resources.m_215595_(new ResourceLocation(icon));
                     NativeImage image = NativeImage.m_85058_(png)) {
                    if (image.m_84982_() != 16 || image.m_85084_() != 16)
                        throw new IllegalStateException("Incorrect icon dimensions " + icon);
                    // Count non-transparent pixels
                    int visible = 0;
                    for (int y = 0; y < 16; y++)
                        for (int x = 0; x < 16; x++)
                            if ((image.m_84985_(x, y) >>> 24) != 0) visible++;
                    // At least 10 of the 256 pixels must show, and at least one must stay fully
                    // transparent. An icon with all 256 pixels visible is rejected, just like one
                    // with only 9.
                    if (visible < 10 || visible >= 256)
                        throw new IllegalStateException("Invalid icon transparency " + icon);
                }
            }
            System.out.println("SKIPZ_ABILITY_ICONS_PASS: all 432 dedicated resources decode at 16px with transparent silhouettes");
            pending = true;
        } catch (IOException failure) {
            // I/O failures are rethrown unchecked, so the check stops instead of reporting a pass.
            throw new IllegalStateException(failure);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        var client = Minecraft.m_91087_();
        // Runs only after smoke has set the flag, at the end of a client tick, while the client
        // getter returns null and the renderer getter does not.
        if (!pending || event.phase != TickEvent.Phase.END || client.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        // The flag is cleared before drawing, so the render happens once even if draw throws.
        pending = false;
        draw();
        client.m_91395_();
    }

    private static void draw() {
        var client = Minecraft.m_91087_();
        // 1440 by 1140 fits 22 columns of 64 pixels and 20 rows of 52 pixels; 432 icons need 20
        // rows, the last starting at y 1036 and ending at 1086 before the footer at 1120.
        var target = new TextureTarget(1440, 1140, true, Minecraft.f_91002_);
        target.m_83931_(0.07F, 0.08F, 0.1F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection, vertex sorting and the model-view stack are saved here and restored in the
        // finally block, so later frames render with the state they had before.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top 0 and bottom 1140 make y grow downward, matching GUI pixel coordinates inside
            // the 1440 by 1140 target.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, 1440.0F, 1140.0F, 0.0F,
                    -2000.0F, 2000.0F), VertexSorting.f_276633_);
            var graphics = new GuiGraphics(client, client.m_91269_().m_110104_());
            graphics.m_280056_(client.f_91062_, "SBS / 432 ABILITY ICONS / NATIVE MINECRAFT RENDER", 20, 14, 0xFFFFE1A3, false);
            for (int index = 0; index < icons.size(); index++) {
                var ability = icons.get(index).getAsJsonObject();
                // Index 23, for example, falls in column 1 of row 1 at (80, 100). The last column
                // starts at 1360, and its 58-pixel cell ends at 1418, inside the width.
                int x = 16 + (index % 22) * 64;
                int y = 48 + (index / 22) * 52;
                graphics.m_280509_(x, y, x + 58, y + 50, 0xFF242936);
                // The 32 by 32 icon sits 13 pixels in from each side of the 58-wide cell, which
                // leaves room below for the label at y + 38.
                graphics.m_280163_(new ResourceLocation(ability.get("icon").getAsString()), x + 13, y + 3, 0, 0, 32, 32, 32, 32);
                String name = ability.get("ability").getAsString();
                // Names are cut to their first 9 characters so the label stays within the cell.
                graphics.m_280056_(client.f_91062_, name.substring(0, Math.min(name.length(), 9)), x + 2, y + 38, 0xFFC6CCD7, false);
            }
            graphics.m_280056_(client.f_91062_, "0.54.0 | 425 new symbols + seven original Omega references | asset preview",
                    20, 1120, 0xFFA7AEBB, false);
            // Flushing sends the batched GUI draws to the target before it is read back.
            graphics.m_280262_();
            // Read the rendered target back and save it as a PNG
            try (NativeImage capture = new NativeImage(1440, 1140, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                capture.m_85045_(0, false);
                capture.m_85122_();
                // The relative path writes into the process's working directory.
                capture.m_85066_(Path.of("ability-icons-native.png"));
            }
            System.out.println("SKIPZ_ABILITY_ICONS_GPU_PASS: all 432 textures rendered through Minecraft GUI");
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        } finally {
            // Cleanup runs in reverse of the setup: it pops the model-view stack, restores
            // projection and sorting, releases the offscreen target, and rebinds the client's main
            // target for writing.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
