/*
 * Makes a player with an active Beast Boy form render on this client as that form's mob, and shows
 * a screen for browsing stored genomes and sending beastboy commands. form() stores or clears the
 * per-player form tag in BeastBoyService.CLIENT_FORMS and drops cached state, and tick() keeps
 * MODELS, RESIZED and FAILED in step with the current level. render() asks model() for a cached
 * mob, copies the player's pose and motion onto it every frame, and draws it through the Green
 * wrapper instead of the player. database() stores the tag it receives in book and opens
 * DatabaseScreen, which reads book on every layout and draw pass.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.milator.BeastBoyService;
import net.milator.DeadmanGhost;
import net.milator.SidewaysMod;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class BeastBoyClient {
    /**
     * One cached mob per player UUID, reused across frames while it stays in the player's level.
     */
    static final Map<UUID, Mob> MODELS = new HashMap<>();
    /**
     * UUIDs whose m_6210_ has already been called for their current form, so tick() calls it once
     * per form change, not every tick.
     */
    static final Set<UUID> RESIZED = new HashSet<>();
    /**
     * Form ids whose renderer threw once; render() and hand() fall back to vanilla behaviour for
     * these until the level goes away.
     */
    static final Set<String> FAILED = new HashSet<>();
    static CompoundTag book = new CompoundTag();

    public static void form(UUID player, CompoundTag data) {
        // Both caches are dropped first so the next render builds a fresh mob from the new visual
        // data, and the next tick re-runs m_6210_ if it is not done below.
        MODELS.remove(player); RESIZED.remove(player);
        // A null tag, or one for which m_128456_ holds, removes the player's entry; any other tag
        // replaces it.
        if (data == null || data.m_128456_()) BeastBoyService.CLIENT_FORMS.remove(player);
        else BeastBoyService.CLIENT_FORMS.put(player, data);
        ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return;
        // A player already in the level gets m_6210_ at once and is marked in RESIZED; a player
        // not yet loaded is handled by tick() when they appear.
        Player remote = level.m_46003_(player); if (remote != null) { remote.m_6210_(); RESIZED.add(player); }
    }
    public static void database(CompoundTag data) { book = data == null ? new CompoundTag() : data; Minecraft.m_91087_().m_91152_(new DatabaseScreen()); }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, all four caches are emptied so forms and failures never carry over
        // into the next world.
        if (level == null) { BeastBoyService.CLIENT_FORMS.clear(); MODELS.clear(); RESIZED.clear(); FAILED.clear(); return; }
        // RESIZED.add is true only for a UUID not yet present, so each player with a form gets
        // m_6210_ exactly once after form() clears their flag.
        for (AbstractClientPlayer player : level.m_6907_()) if (BeastBoyService.CLIENT_FORMS.containsKey(player.m_20148_()) && RESIZED.add(player.m_20148_())) player.m_6210_();
        // Drops cached mobs whose level is no longer the current one, or whose player has left it.
        MODELS.entrySet().removeIf(entry -> entry.getValue().m_9236_() != level || level.m_46003_(entry.getKey()) == null);
    }

    static Mob model(Player player, CompoundTag form) {
        // A cached mob is reused only if it sits in the same level as the player; otherwise a new
        // one is built and replaces it.
        Mob existing = MODELS.get(player.m_20148_()); if (existing != null && existing.m_9236_() == player.m_9236_()) return existing;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(form.m_128461_("id"))) ? ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(form.m_128461_("id"))) : null;
        // No model results if the "id" tag names no registered type or the created entity is not a
        // Mob, and render() then lets the player draw normally.
        if (type == null || !(type.m_20615_(player.m_9236_()) instanceof Mob mob)) return null;
        CompoundTag data = mob.m_20240_(new CompoundTag());
        // The mob's own saved tag is written out, the form's "visual" compound is merged over it,
        // and the result is loaded back, so keys missing from visual keep the mob's defaults.
        data.m_128391_(form.m_128469_("visual")); mob.m_20258_(data);
        if (mob instanceof Bat bat) bat.m_27456_(false);
        mob.m_21557_(true); mob.m_20225_(true); MODELS.put(player.m_20148_(), mob); return mob;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity(); CompoundTag form = BeastBoyService.form(player);
        // HIGHEST priority lets these checks decide before other listeners; ghosts, players with
        // no form, players for which m_20145_ holds and failed ids all keep the vanilla player
        // render.
        if (DeadmanGhost.active(player) || form.m_128456_() || player.m_20145_() || FAILED.contains(form.m_128461_("id"))) return;
        // The pose is pushed here and popped in finally, so it stays balanced on the early return
        // and on exceptions.
        PoseStack pose = event.getPoseStack(); pose.m_85836_();
        try {
            Mob mob = model(player, form); if (mob == null) return;
            mob.m_146884_(player.m_20318_(event.getPartialTick())); mob.f_19854_ = player.f_19854_; mob.f_19855_ = player.f_19855_; mob.f_19856_ = player.f_19856_;
            // The walk animation is advanced only when the tick counters differ, which happens at
            // most once per tick even though this runs every frame.
            if (mob.f_19797_ != player.f_19797_) { mob.f_267362_.m_267566_(player.f_267362_.m_267731_(), 1.0F); mob.f_19797_ = player.f_19797_; }
            mob.m_146922_(player.m_146908_()); mob.f_19859_ = player.f_19859_; mob.m_146926_(player.m_146909_()); mob.f_19860_ = player.f_19860_;
            mob.f_20883_ = player.f_20883_; mob.f_20884_ = player.f_20884_; mob.f_20885_ = player.f_20885_; mob.f_20886_ = player.f_20886_;
            mob.m_20256_(player.m_20184_()); mob.m_6853_(player.m_20096_()); mob.f_20916_ = player.f_20916_; mob.f_20921_ = player.f_20921_; mob.f_20920_ = player.f_20920_;
            mob.f_267362_.m_267771_(player.f_267362_.m_267731_()); mob.m_20282_(player.m_6069_()); mob.m_6593_(player.m_5446_()); mob.m_20340_(true);
            EntityRenderer<? super Mob> renderer = Minecraft.m_91087_().m_91290_().m_114382_(mob);
            // Every buffer the renderer asks for is wrapped in Green, so all of the mob's vertices
            // get the tint.
            MultiBufferSource buffer = type -> new Green(event.getMultiBufferSource().m_6299_(type));
            // The event is cancelled only after the mob has drawn without error, so a failing
            // renderer leaves the player visible.
            renderer.m_7392_(mob, player.m_146908_(), event.getPartialTick(), pose, buffer, event.getPackedLight()); event.setCanceled(true);
        } catch (RuntimeException exception) {
            // The id is recorded so later frames skip this renderer instead of throwing again; the
            // chat message is sent only when a local player exists.
            FAILED.add(form.m_128461_("id")); if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("Beast Boy: this mob renderer is incompatible. Return to human or choose another form."), false);
            System.err.println("Beast Boy: incompatible mob renderer " + form.m_128461_("id") + "; displaying player fallback: " + exception.getClass().getSimpleName());
        } finally { pose.m_85849_(); }
    }

    /**
     * Hides the first-person hand while the local player has a form, unless that form's id has
     * already failed to render.
     */
    @SubscribeEvent public static void hand(RenderHandEvent event) { Player player = Minecraft.m_91087_().f_91074_; if (player != null && !BeastBoyService.form(player).m_128456_() && !FAILED.contains(BeastBoyService.form(player).m_128461_("id"))) event.setCanceled(true); }

    // Scales down red and blue of every vertex color so the mob renders green-tinted.
    static final class Green implements VertexConsumer {
        /**
         * Chained calls return this rather than out, so later calls in a chain still pass through
         * the tint.
         */
        final VertexConsumer out; Green(VertexConsumer out) { this.out = out; }
        public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x,y,z); return this; }
        /**
         * Only red and blue are scaled, with the cast truncating; white 255,255,255 becomes
         * 81,255,96.
         */
        public VertexConsumer m_6122_(int r, int g, int b, int a) { out.m_6122_((int)(r*0.32F),g,(int)(b*0.38F),a); return this; }
        public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u,v); return this; }
        public VertexConsumer m_7122_(int a, int b) { out.m_7122_(a,b); return this; }
        public VertexConsumer m_7120_(int a, int b) { out.m_7120_(a,b); return this; }
        public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x,y,z); return this; }
        public void m_5752_() { out.m_5752_(); }
        public void m_7404_(int r,int g,int b,int a) { out.m_7404_((int)(r*0.32F),g,(int)(b*0.38F),a); }
        public void m_141991_() { out.m_141991_(); }
    }

    /**
     * Prefixes the text with beastboy, so command("morph x") passes "beastboy morph x" and blank
     * text passes plain "beastboy".
     */
    static void command(String text) { LocalPlayer player = Minecraft.m_91087_().f_91074_; if (player != null) player.f_108617_.m_246623_("beastboy" + (text.isBlank() ? "" : " " + text)); }
    static final class DatabaseScreen extends Screen {
        /**
         * query, selected and page are fields, so each m_7856_ pass reads the values last set by
         * the button and search callbacks; selected starts from book's "selected" string.
         */
        String query = ""; String selected = book.m_128461_("selected"); int page; EditBox search;
        DatabaseScreen() { super(Component.m_237113_("Beast Boy - Genome Database")); }
        void button(int x, int y, int width, String label, Runnable action) { m_142416_(Button.m_253074_(Component.m_237113_(label), button -> action.run()).m_252987_(x,y,width,20).m_253136_()); }
        protected void m_7856_() {
            // Width is capped at 340 and centred; step fits four buttons with three 6-pixel gaps
            // and half fits two buttons with one gap, so 340 gives step 80 and half 167.
            int width = Math.min(340, f_96543_ - 16); int x = (f_96543_ - width) / 2; int y = 30; int step = (width - 18) / 4; int half = (width - 6) / 2;
            // Each edit stores the text, returns to the first page and calls m_232761_.
            search = new EditBox(f_96547_, x, y, width, 20, Component.m_237113_("Search mob name or mod ID")); search.m_94199_(80); search.m_94144_(query); search.m_94151_(text -> { query = text; page = 0; m_232761_(); }); m_142416_(search); m_264313_(search);
            // Case-insensitive substring match on "id name" using Locale.ROOT, sorted by id, so a
            // query can hit either the mod namespace or the display name.
            CompoundTag genomes = book.m_128469_("genomes"); List<String> ids = genomes.m_128431_().stream().filter(id -> (id + " " + genomes.m_128469_(id).m_128461_("name")).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).sorted().toList();
            // For example, a height of 480 gives (480-175)/23 = 13 rows, and 30 matches give
            // (30+12)/13 = 3 pages; page is clamped so a narrower filter never leaves it past the
            // last page.
            int rows = Math.max(1, (f_96544_ - 175) / 23); int pages = Math.max(1, (ids.size() + rows - 1) / rows); page = Math.min(page, pages - 1);
            for (int i = 0; i < rows && page * rows + i < ids.size(); i++) {
                // The current selection is marked with "> ", and the label is trimmed to width-15
                // so it fits the button.
                String id = ids.get(page * rows + i); CompoundTag genome = genomes.m_128469_(id); String label = (id.equals(selected) ? "> " : "") + genome.m_128461_("name") + "  [" + id + "]";
                button(x, y + 28 + i * 23, width, f_96547_.m_92834_(label, width - 15), () -> { selected = id; m_232761_(); });
            }
            // Transform closes the screen after sending its command, but Forget leaves it open;
            // both do nothing while selected is empty.
            int foot = f_96544_ - 66; button(x, foot, step, "Previous", () -> { page = Math.max(0, page - 1); m_232761_(); }); button(x+step+6, foot, step, "Next", () -> { page = Math.min(pages - 1, page + 1); m_232761_(); }); button(x+2*(step+6), foot, step, "Transform", () -> { if (!selected.isEmpty()) { command("morph " + selected); m_7379_(); } }); button(x+3*(step+6), foot, step, "Forget", () -> { if (!selected.isEmpty()) command("forget " + selected); });
            button(x, foot + 24, half, "Return to human", () -> { command("revert"); m_7379_(); }); button(x+half+6, foot + 24, half, "Scan aimed mob", () -> { command("scan"); m_7379_(); });
        }
        public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTicks) {
            // The header shows how many genomes are stored against the "capacity" integer from
            // book.
            m_280273_(gui); gui.m_280137_(f_96547_, "GENOME DATABASE  " + book.m_128469_("genomes").m_128440_() + " / " + book.m_128451_("capacity"), f_96543_ / 2, 12, 0x7EFF94);
            // Stats and traits appear only when selected names a genome whose tag is not
            // m_128456_, so a stale or empty selection shows none.
            CompoundTag genome = book.m_128469_("genomes").m_128469_(selected); if (!genome.m_128456_()) {
                String stats = String.format(Locale.ROOT, "HP %.0f | ATK %.1f | Armor %.1f | Speed %.2f", genome.m_128459_("health"), genome.m_128459_("attack"), genome.m_128459_("armor"), genome.m_128459_("speed")); gui.m_280137_(f_96547_, stats, f_96543_ / 2, f_96544_ - 105, 0xD8FFE0);
                // Each true flag adds its word, and the "move" string always follows after
                // "Instinct: ".
                String traits = (genome.m_128471_("flight") ? "Flight  " : "") + (genome.m_128471_("water") ? "Aquatic  " : "") + (genome.m_128471_("climb") ? "Climb  " : "") + (genome.m_128471_("fire") ? "Fireproof  " : "") + "Instinct: " + genome.m_128461_("move"); gui.m_280137_(f_96547_, traits, f_96543_ / 2, f_96544_ - 92, 0x7EFF94);
            }
            super.m_88315_(gui, mouseX, mouseY, partialTicks);
        }
        @Override public boolean m_7043_() { return false; }
    }
    // Self-check: icons and serum sprite exist, and the Green wrapper really tints vertices green.
    public static void smoke() {
        Minecraft client = Minecraft.m_91087_();
        // Throws on the first of the eight icons for which m_213713_ is empty, so later ones are
        // not checked.
        for (String icon : List.of("awakening","scan","database","revert","instinct","research","archive","quickshift"))
            if (client.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/beast_boy/" + icon + ".png")).isEmpty()) throw new IllegalStateException("Beast Boy icon missing");
        // The serum check fails when the resolved sprite's name contains "missingno".
        if (client.m_91291_().m_174264_(new ItemStack(SidewaysMod.CHANGELING_SERUM.get()), null, null, 0)
            .m_6160_().m_245424_().m_246162_().toString().contains("missingno")) throw new IllegalStateException("Changeling serum sprite missing");
        BufferBuilder builder = new BufferBuilder(1024); builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Four white vertices go through Green, matching the QUADS mode set on the builder.
        Green green = new Green(builder); for (int i = 0; i < 4; i++) green.m_5483_(i,0,0).m_6122_(255,255,255,255).m_5752_();
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_(); ByteBuffer bytes = rendered.m_231196_();
        // The byte at offset 13 must exceed the byte at 12, which it does when white is written as
        // 81,255,96; the rendered buffer is released with m_231200_ only after the check passes.
        if (Byte.toUnsignedInt(bytes.get(13)) <= Byte.toUnsignedInt(bytes.get(12))) throw new IllegalStateException("Mob tint must be green"); rendered.m_231200_();
        System.out.println("SKIPZ_BEAST_BOY_ASSETS_PASS: eight icons, serum item and green vertex tint");
    }

}
