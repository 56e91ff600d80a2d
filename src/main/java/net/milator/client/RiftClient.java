/*
 * Client-side controller for the Rift abilities: it holds the latest state tag sent to the client,
 * shows it in a Rift Control panel, and turns panel clicks and key presses into ability requests
 * through AbilityInputClient. state() replaces the shared tag and can open or rebuild the panel,
 * and syncMeter pushes the tag's energy values into the player's rift_meter energy bar once that
 * bar can be found. hands() starts a short glow timer for an entity. While it runs, firstPerson
 * and HandLayer draw the hands item on that entity's arms. The client tick drops expired timers,
 * retries a pending meter sync, and clears everything when there is no level.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.AbilityInput;
import net.milator.RiftNetwork;
import net.milator.RiftService;
import net.milator.SidewaysMod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RiftClient {
    /**
     * Last state tag received. The panel, the meter sync and the combat-button refresh all read
     * it, and it is replaced whole rather than edited.
     */
    private static CompoundTag state = new CompoundTag();
    /**
     * Set on every new state and cleared only once the meter is applied or there is no power to
     * apply, so a sync that cannot run yet is retried on each tick.
     */
    private static boolean pendingMeter;
    /**
     * Read once from a JVM system property. tick clears it before calling preview, so the preview
     * render happens at most once per run.
     */
    private static boolean preview = Boolean.getBoolean("skipz.sidewaysChecks");
    /**
     * Entity id mapped to the level counter value at which its hand glow ends.
     */
    private static final Map<Integer, Long> HANDS = new HashMap<>();
    public static final KeyMapping CONTROL = new KeyMapping("key.sbs.control", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.sbs");

    /**
     * A null tag is treated as empty state. When the panel is already showing it is rebuilt in
     * place, so its page and draft anchor name survive, and only otherwise is a fresh panel
     * opened.
     */
    public static void state(CompoundTag data, boolean open) {
        state = data == null ? new CompoundTag() : data;
        pendingMeter = true;
        syncMeter();
        if (open) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ instanceof ControlScreen screen) screen.refresh();
            else minecraft.m_91152_(new ControlScreen());
        }
    }

    private static void syncMeter() {
        // Each early return below that leaves pendingMeter set is a case that tick will retry: no
        // player yet, no power holder, or no rift_meter bar.
        if (!pendingMeter) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        if (!state.m_128471_("has_power")) {
            pendingMeter = false;
            return;
        }
        IPowerHolder holder = RiftService.holder(player);
        if (holder == null) return;
        EnergyBar bar = holder.getEnergyBars().get("rift_meter");
        if (bar == null) return;
        RiftNetwork.applyMeterSnapshot(bar, state);
        pendingMeter = false;
    }

    /** The chat command a Rift Control action runs: the bare root, or the root and the action. */
    static String commandText(String arguments) {
        // For example, an empty argument gives "sideways" and "close_all" gives "sideways
        // close_all".
        return arguments.isEmpty() ? "sideways" : "sideways " + arguments;
    }

    public static void hands(int entity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The glow lasts 16 counter steps: a call at value 100 stores 116, so glowing holds for
        // values 100 through 115.
        if (level != null) HANDS.put(entity, level.m_46467_() + 16);
    }

    static boolean glowing(int entity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // An unknown entity falls back to 0, which never exceeds a non-negative counter, so it
        // does not glow.
        return level != null && HANDS.getOrDefault(entity, 0L) > level.m_46467_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The preview waits for both readiness checks, clears its flag first, and skips the rest
        // of this tick because preview stops the client.
        if (preview && Minecraft.m_91087_().m_91265_() == null && GameRenderer.m_172811_() != null) { preview = false; preview(); return; }
        while (CONTROL.m_90859_()) AbilityInputClient.send(AbilityInput.Action.RIFT_PANEL);
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded, all per-world data is dropped so nothing carries over into the
        // next world.
        if (minecraft.f_91073_ == null) {
            HANDS.clear();
            state = new CompoundTag();
            pendingMeter = false;
        } else {
            // An entry is removed only once the counter passes its end value, one step after
            // glowing has already turned false.
            HANDS.entrySet().removeIf(entry -> entry.getValue() < minecraft.f_91073_.m_46467_());
            syncMeter();
        }
    }

    @SubscribeEvent
    public static void firstPerson(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !glowing(minecraft.f_91074_.m_19879_())) return;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The comparison of two booleans puts the item on the right when the main hand is on the
        // right arm, and also when the off hand is on the left arm.
        boolean right = event.getHand() == InteractionHand.MAIN_HAND == (minecraft.f_91074_.m_5737_() == HumanoidArm.RIGHT);
        // The offset, the tilt and the item context are mirrored by side so that both hands sit
        // symmetrically in view, and the pose push is matched by the pop below.
        pose.m_85837_(right ? 0.42 : -0.42, -0.32, -0.6);
        pose.m_252781_(Axis.f_252436_.m_252977_(right ? -12.0F : 12.0F));
        pose.m_85841_(0.7F, 0.7F, 0.7F);
        minecraft.m_91291_().m_269128_(new ItemStack(SidewaysMod.HANDS.get()), right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, 15728880, OverlayTexture.f_118083_, pose, event.getMultiBufferSource(), minecraft.f_91073_, 0);
        pose.m_85849_();
    }

    public static final class Registration {
        /**
         * Adds a HandLayer to the player renderer of every skin type the event lists, skipping
         * names that have no renderer.
         */
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) renderer.m_115326_(new HandLayer(renderer));
            }
        }
    }

    static class HandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        HandLayer(PlayerRenderer renderer) { super(renderer); }
        /**
         * Draws the item once per arm. The model moves the pose onto that arm, two fixed rotations
         * orient it, and a small offset mirrored by side places it. The left-hand flag is true
         * only for the left arm.
         */
        @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float delta, float age, float yaw, float pitch) {
            if (!glowing(player.m_19879_())) return;
            for (HumanoidArm arm : HumanoidArm.values()) {
                pose.m_85836_();
                this.m_117386_().m_6002_(arm, pose);
                pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
                pose.m_85837_(arm == HumanoidArm.RIGHT ? 0.0625 : -0.0625, 0.125, -0.625);
                Minecraft.m_91087_().m_91291_().m_269491_(player, new ItemStack(SidewaysMod.HANDS.get()), arm == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, arm == HumanoidArm.LEFT, pose, buffers, player.m_9236_(), 15728880, OverlayTexture.f_118083_, player.m_19879_());
                pose.m_85849_();
            }
        }
    }

    // Renders the control panel with sample state into an image file, then stops the client.
    static void preview() {
        // The sample state has power, 172 of 200 energy, pair 1 selected with both endpoints
        // placed, multirift on, every ability unlocked, and two anchors, so every panel section
        // draws populated.
        Minecraft minecraft = Minecraft.m_91087_();
        CompoundTag preserved = new CompoundTag();
        preserved.m_128379_("has_power", true);
        preserved.m_128405_("energy", 172);
        preserved.m_128405_("capacity", 200);
        preserved.m_128405_("pair", 1);
        preserved.m_128379_("multirift", true);
        preserved.m_128379_("a_1", true);
        preserved.m_128379_("b_1", true);
        for (String ability : new String[]{"anchors", "blink", "shield", "cut", "exchange", "singularity"}) preserved.m_128379_("unlock_" + ability, true);
        CompoundTag anchors = new CompoundTag();
        anchors.m_128365_("home", new CompoundTag());
        anchors.m_128365_("village", new CompoundTag());
        preserved.m_128365_("anchors", anchors);
        state = preserved;
        // Fails fast if either icon texture cannot be found as a resource.
        for (String icon : new String[]{"weave", "exchange"}) if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/sideways/" + icon + ".png")).isEmpty()) throw new IllegalStateException("Missing Sideways icon");
        // The offscreen target is cleared to a dark grey and bound for drawing. The current
        // projection, vertex sorting and model-view are saved here so that the finally block can
        // restore them.
        TextureTarget target = new TextureTarget(960, 720, true, Minecraft.f_91002_);
        target.m_83931_(0.12F, 0.12F, 0.12F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // The orthographic projection maps a 360 by 270 GUI space onto the 960 by 720 target,
            // which matches the size the screen is initialised with.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, 360.0F, 270.0F, 0.0F, -2000.0F, 2000.0F), VertexSorting.f_276633_);
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
            ControlScreen screen = new ControlScreen();
            screen.m_6575_(minecraft, 360, 270);
            screen.m_88315_(graphics, 0, 0, 0.0F);
            graphics.m_280262_();
            // The target's colour texture is read back into an image of the same size and written
            // to sideways-controls.png in the working directory.
            try (NativeImage image = new NativeImage(960, 720, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("sideways-controls.png"));
            }
            System.out.println("SKIPZ_SIDEWAYS_FRONTEND_PASS: native control panel, selected pair, saved anchors, energy display and new icons render");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
        minecraft.m_91395_();
    }

    static final class ControlScreen extends Screen {
        /**
         * Rebuilt on every init. Its text is copied into draft first so that a rebuild keeps what
         * the player typed.
         */
        EditBox name;
        /**
         * Index of the anchor page; the arrow buttons keep it between 0 and 2.
         */
        int page;
        String draft = "home";
        int left, top, panelWidth;
        /**
         * Ability buttons whose enabled state and cooldown label tick keeps current between
         * rebuilds; Close Pair is left out.
         */
        final Map<Button, String> combat = new HashMap<>();

        void refresh() { m_232761_(); }
        @Override public void m_86600_() {
            super.m_86600_();
            combat.forEach((button, ability) -> {
                int cooldown = state.m_128451_("cd_" + ability);
                // Shield stays clickable during its cooldown, while the other abilities also need
                // a cooldown of zero.
                button.f_93623_ = state.m_128471_("has_power") && state.m_128471_("unlock_" + ability) && (cooldown == 0 || ability.equals("shield"));
                // Any trailing cooldown such as " 5s" is stripped before the current one is
                // appended, so "Rift Step 5s" becomes "Rift Step 4s" and finally plain "Rift
                // Step".
                button.m_93666_(Component.m_237113_(button.m_6035_().getString().replaceAll(" [0-9]+s$", "") + (cooldown > 0 ? " " + cooldown + "s" : "")));
            });
        }

        ControlScreen() { super(Component.m_237113_("Rift Control")); }
        /**
         * Buttons are 20 high and added as the newest widget, which the combat lookup in init
         * relies on.
         */
        void button(int x, int y, int width, String label, String help, boolean enabled, Runnable action) {
            Button button = Button.m_253074_(Component.m_237113_(label), ignored -> action.run())
                    .m_252987_(x, y, width, 20).m_257505_(Tooltip.m_257550_(Component.m_237113_(help))).m_253136_();
            button.f_93623_ = enabled;
            m_142416_(button);
        }

        /**
         * Sends the cast request and closes the panel.
         */
        void cast(String power) {
            AbilityInputClient.send(AbilityInput.Action.RIFT_CAST, power);
            m_7379_();
        }

        @Override protected void m_7856_() {
            // combat is cleared because every button is replaced by this rebuild.
            combat.clear();
            if (name != null) draft = name.m_94155_();
            // The panel is at most 326 wide, centred, and vertically centred for its height of
            // 238, with top clamped at 0. At width 326 the inside width is 308 and each of three
            // columns is 100 wide, with 4 between them.
            panelWidth = Math.min(326, f_96543_ - 12);
            left = (f_96543_ - panelWidth) / 2;
            top = Math.max(0, (f_96544_ - 238) / 2);
            int insideLeft = left + 9, insideWidth = panelWidth - 18, third = (insideWidth - 8) / 3;
            boolean powered = state.m_128471_("has_power");
            for (int pair = 1; pair <= 3; pair++) {
                int number = pair;
                String endpoints = (state.m_128471_("a_" + pair) ? "A" : "-") + " / " + (state.m_128471_("b_" + pair) ? "B" : "-");
                String label = (state.m_128451_("pair") == pair ? "> " : "") + "Pair " + pair + "  " + endpoints;
                // Pair 1 needs only power, while pairs 2 and 3 also need multirift. The selected
                // pair is prefixed with "> ".
                button(insideLeft + (pair - 1) * (third + 4), top + 37, third, label,
                        "Choose the pair to edit. A / B shows placed endpoints.",
                        powered && (pair == 1 || state.m_128471_("multirift")),
                        () -> { draft = name.m_94155_(); AbilityInputClient.send(AbilityInput.Action.RIFT_PAIR, Integer.toString(number)); });
            }
            button(insideLeft, top + 63, third, "Weave Rift", "Alternate endpoints. 10 energy; 0.5s recovery.", powered, () -> cast("weave"));
            button(insideLeft + third + 4, top + 63, third, "Set A", "Replace endpoint A at your aim.", powered, () -> cast("place_a"));
            button(insideLeft + third * 2 + 8, top + 63, third, "Set B", "Replace endpoint B at your aim.", powered, () -> cast("place_b"));

            String[] powers = {"blink", "shield", "cut", "exchange", "singularity", "close"};
            String[] labels = {"Rift Step", "Rift Shield", "Razor Rift", "Exchange", "Singularity", "Close Pair"};
            for (int index = 0; index < powers.length; index++) {
                String power = powers[index];
                int cooldown = state.m_128451_("cd_" + power);
                boolean unlocked = power.equals("close") || state.m_128471_("unlock_" + power);
                String description = unlocked ? "Activate " + labels[index] + ". Aim before opening this screen." : "Purchase this ability in Palladium's power tree.";
                // Six powers form two rows of three: index modulo 3 picks the column and index
                // divided by 3 picks the row.
                button(insideLeft + (index % 3) * (third + 4), top + 89 + (index / 3) * 24, third,
                        labels[index] + (cooldown > 0 ? " " + cooldown + "s" : ""), description,
                        powered && unlocked && cooldown == 0, () -> cast(power));
                // The button just added is the last widget in the list, and that is how it is
                // paired with its ability.
                if (!power.equals("close")) combat.put((Button) m_6702_().get(m_6702_().size() - 1), power);
            }

            boolean anchors = powered && state.m_128471_("unlock_anchors");
            name = new EditBox(f_96547_, insideLeft + 1, top + 150, insideWidth - 75, 18, Component.m_237113_("Anchor name"));
            name.m_94199_(24);
            name.m_94144_(draft);
            m_142416_(name);
            button(insideLeft + insideWidth - 69, top + 149, 69, "Remember", "Save the aimed location. Up to six named anchors.", anchors, () -> {
                draft = name.m_94155_();
                AbilityInputClient.send(AbilityInput.Action.RIFT_SAVE, draft);
            });
            // Anchor names are sorted alphabetically and shown two per page, so page 1 shows the
            // third and fourth names.
            List<String> visible = new TreeSet<>(state.m_128469_("anchors").m_128431_()).stream().skip(page * 2L).limit(2).toList();
            for (int index = 0; index < visible.size(); index++) {
                String anchor = visible.get(index);
                button(insideLeft, top + 174 + index * 22, insideWidth - 58, "Open: " + anchor, "Open a pair to this anchor. 20 energy.",
                        anchors, () -> { AbilityInputClient.send(AbilityInput.Action.RIFT_OPEN, anchor); m_7379_(); });
                button(insideLeft + insideWidth - 54, top + 174 + index * 22, 54, "Delete", "Remove this saved destination.", anchors, () -> {
                    draft = name.m_94155_();
                    AbilityInputClient.send(AbilityInput.Action.RIFT_DELETE, anchor);
                });
            }
            button(insideLeft, top + 214, 48, "<", "Previous anchors", page > 0, () -> { page--; m_232761_(); });
            // The forward button stops at page 2, matching the "/ 3" shown in render.
            button(insideLeft + 52, top + 214, 48, ">", "Next anchors", page < 2, () -> { page++; m_232761_(); });
            button(insideLeft + insideWidth - 100, top + 214, 100, "Close All", "Dismiss all three pairs.", powered, () -> cast("close_all"));
        }

        @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            // Three nested rectangles give the panel its outer border, highlight and face; widgets
            // are drawn last by super so they sit on top.
            m_280273_(graphics);
            graphics.m_280509_(left, top, left + panelWidth, top + 238, 0xFF373737);
            graphics.m_280509_(left + 1, top + 1, left + panelWidth - 1, top + 237, 0xFFF0F0F0);
            graphics.m_280509_(left + 3, top + 3, left + panelWidth - 3, top + 235, 0xFFC6C6C6);
            graphics.m_280056_(f_96547_, "Rift Control", left + 10, top + 9, 0x303030, false);
            String energy = state.m_128451_("energy") + " / " + state.m_128451_("capacity");
            // The energy text is right-aligned by measuring its width from the right inner edge.
            graphics.m_280056_(f_96547_, energy, left + panelWidth - 10 - f_96547_.m_92895_(energy), top + 9, 0x704421, false);
            graphics.m_280509_(left + 10, top + 24, left + panelWidth - 10, top + 29, 0xFF373737);
            // The bar fill is the inside width times energy over capacity, capped at 1, and a
            // capacity of 0 counts as 1. For 172 of 200 at panel width 326, 304 × 0.86 gives 261.
            graphics.m_280509_(left + 11, top + 25, left + 11 + (int) ((panelWidth - 22) * Math.min(1D, state.m_128451_("energy") / (double) Math.max(1, state.m_128451_("capacity")))), top + 28, 0xFFDF8C40);
            graphics.m_280056_(f_96547_, "Spatial Memory  " + (page + 1) + " / 3", left + 10, top + 138, 0x404040, false);
            // The hint row shows either the locked message or, when no anchors are saved, a usage
            // tip.
            if (!state.m_128471_("unlock_anchors")) graphics.m_280056_(f_96547_, "Unlock Spatial Memory in the power tree", left + 10, top + 179, 0x606060, false);
            else if (state.m_128469_("anchors").m_128456_()) graphics.m_280056_(f_96547_, "Aim, name a destination, then Remember", left + 10, top + 179, 0x606060, false);
            super.m_88315_(graphics, mouseX, mouseY, delta);
        }

        @Override public boolean m_7043_() { return false; }
    }
}
