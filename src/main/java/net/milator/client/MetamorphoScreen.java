/*
 * Draws and handles input for a fixed 760 by 430 virtual panel that is scaled and centred to fit
 * the window, so drawing and click tests share one coordinate space. The left side shows either an
 * element table, where clicks build an atom composition, or a searchable recipe list paged twelve
 * at a time. The right side resolves the current composition to a reaction and shows its phase
 * choice, costs, a conversion preview for the targeted block and three preset slots. The atom map,
 * phase, notebook flag, page, search text and the server-supplied state tag are shared between
 * painting and input. Actions go out through MetamorphoNetwork.request as an action code with the
 * phase and flattened composition, and most of them then close the screen.
 */
package net.milator.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.milator.MetamorphoChemistry;
import net.milator.MetamorphoElements;
import net.milator.MetamorphoNetwork;
import net.milator.MetamorphoService;

public final class MetamorphoScreen extends Screen {
    /**
     * W and H are the size of the virtual canvas; every coordinate below is in these units before
     * scaling.
     */
    public static final int W = 760;
    public static final int H = 430;
    /**
     * TILE is the pitch of the element grid; tiles are drawn and hit-tested one pixel smaller,
     * leaving a one-pixel gap.
     */
    public static final int TILE = 22;
    /**
     * Maps atomic number to atom count; the TreeMap keeps keys ascending, so composition() always
     * emits pairs in order of z.
     */
    public final TreeMap<Integer, Integer> atoms = new TreeMap<>();
    /**
     * Index 0, 1 or 2 matching the Solid, Liquid and Gas buttons; the click handler clamps with
     * min(2, ...).
     */
    public int phase;
    public int bookPage;
    public boolean notebook;
    /**
     * Filter text built by m_5534_, capped at 24 characters, and applied to both the element table
     * and the recipe list.
     */
    public String search = "";
    /**
     * Read for matter, maximum, heat, range, block_cost and the preset arrays; update() swaps it
     * without touching atoms or phase.
     */
    CompoundTag state;
    /**
     * Virtual mouse position stored at the start of paint so button() can highlight under the
     * cursor.
     */
    int hoverX;
    int hoverY;
    static final int INK = 0x303030;
    static final int MUTED = 0x555555;
    static final int ACCENT = 0x315529;

    public MetamorphoScreen(CompoundTag state) {
        super(Component.m_237113_("The Element Man"));
        this.state = state;

        // The saved array is read as z, count pairs; the i + 1 bound drops a trailing odd entry.
        int[] saved = state.m_128465_("atoms");

        for (int i = 0; i + 1 < saved.length; i += 2) atoms.put(saved[i], saved[i + 1]);
        // With nothing saved the screen starts with one atom of z 26, so the table never opens
        // empty.
        if (atoms.isEmpty()) atoms.put(26, 1);
        phase = state.m_128451_("phase");
    }

    /**
     * Only the tag is replaced, so atom edits made on this screen survive a state refresh.
     */
    public void update(CompoundTag next) {
        state = next;
    }

    public float scale() {
        // Takes the smaller ratio so the whole canvas fits with 4 units of margin per side; a 1000
        // by 500 window gives min(992/760, 492/430) = about 1.144.
        return Math.min((f_96543_ - 8) / (float) W, (f_96544_ - 8) / (float) H);
    }

    float left() {
        // Centres the scaled canvas; with the example above, (1000 - 760 * 1.144) / 2 is about 65.
        return (f_96543_ - W * scale()) / 2f;
    }

    float top() {
        return (f_96544_ - H * scale()) / 2f;
    }

    /**
     * Flattens the map to [z1, c1, z2, c2, ...]; an empty map gives an empty array, which the
     * network calls and resolve also receive.
     */
    public int[] composition() {
        int[] out = new int[atoms.size() * 2];
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : atoms.entrySet()) {
            out[i++] = entry.getKey();
            out[i++] = entry.getValue();
        }
        return out;
    }

    void text(GuiGraphics g, String s, int x, int y, int color) {
        g.m_280056_(f_96547_, s, x, y, color, false);
    }

    void wrap(GuiGraphics g, String s, int x, int y, int width, int color) {
        g.m_280554_(f_96547_, Component.m_237113_(s), x, y, width, color);
    }

    /**
     * Stacked rectangles form a bevelled frame: dark outer edge, light top and left strips, dark
     * bottom and right strips.
     */
    void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF373737);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF555555);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFC6C6C6);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 4, 0xFFFFFFFF);
        g.m_280509_(x + 2, y + 2, x + 4, y + h - 2, 0xFFFFFFFF);
        g.m_280509_(x + 3, y + h - 4, x + w - 2, y + h - 2, 0xFF555555);
        g.m_280509_(x + w - 4, y + 3, x + w - 2, y + h - 2, 0xFF555555);
    }

    /**
     * The inner fill changes when active, which marks elements already in the mixture.
     */
    void slot(GuiGraphics g, int x, int y, int w, int h, boolean active) {
        g.m_280509_(x, y, x + w, y + h, 0xFF373737);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, active ? 0xFFA8C38C : 0xFF8B8B8B);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFFFFFFFF);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFFFFFFFF);
    }

    /**
     * The left half comes from the start of the 200-wide texture row and the right half from its
     * end, so both caps show; for w = 91, half is 45 and the right part starts at u = 200 - 46 =
     * 154.
     */
    void button(GuiGraphics g, int x, int y, int w, String label, boolean selected) {
        ResourceLocation widgets = new ResourceLocation("minecraft:textures/gui/widgets.png");
        boolean hover = hoverX >= x && hoverX < x + w && hoverY >= y && hoverY < y + 20;
        // Row 86 is used when selected or hovered, row 66 otherwise; hover relies on hoverX and
        // hoverY set earlier in the same paint.
        int v = selected || hover ? 86 : 66;
        int half = w / 2;
        g.m_280218_(widgets, x, y, 0, v, half, 20);
        g.m_280218_(widgets, x + half, y, 200 - (w - half), v, w - half, 20);
        g.m_280137_(f_96547_, label, x + w / 2, y + 6, selected || hover ? 0xFFFFA0 : 0xFFFFFF);
    }

    void item(GuiGraphics g, Item item, int x, int y) {
        g.m_280480_(new ItemStack(item), x, y);
    }

    String summary(MetamorphoChemistry.Reaction reaction) {
        // Any kind outside 0 to 12 falls through to the default text.
        return switch (reaction.kind()) {
            case 0 ->
                "Grow a heavy fist and strike with extra knockback. Rust leaves enemies vulnerable to the impact.";
            case 1 ->
                "A water jet that wets enemies. Choose solid for freezing or gas for a burst of steam.";
            case 2 ->
                "Chill enemies and slow their movement. Follow with heat for a stronger thermal shock.";
            case 3 -> "Release a wave of flame. Frozen enemies take extra damage.";
            case 4 ->
                "Leave a lingering cloud that weakens and slows enemies.";
            case 5 ->
                "Arc between nearby enemies. Wet targets carry a stronger current.";
            case 6 -> "Scatter sharp crystals in a wide fan.";
            case 7 ->
                "Bind enemies with a slowing coating. Foam can neutralize an acid mark.";
            case 8 ->
                "Rebuild damaged tissue, clear poison and cool your body.";
            case 9 -> "Pull enemies toward a magnetic pulse.";
            case 10 ->
                "Coat enemies with corrosion and weaken their attacks.";
            case 11 ->
                "A caustic stream. Acid marks react with it to form neutralizing foam.";
            case 12 ->
                "Release a bright pulse that dazzles and pushes enemies back.";
            default -> "Strike with an expanding burst of heat and pressure.";
        };
    }

    public static int tileX(MetamorphoElements.Element element) {
        return 18 + element.col() * TILE;
    }

    public static int tileY(MetamorphoElements.Element element) {
        // Rows 7 and beyond are pushed down 10 more units to separate them; row 7 gives 82 + 154 +
        // 10 = 246.
        return 82 + element.row() * TILE + (element.row() >= 7 ? 10 : 0);
    }

    /**
     * Expects the caller to have set the scale and offset already, and mouseX and mouseY to be in
     * virtual units.
     */
    public void paint(GuiGraphics g, int mouseX, int mouseY) {

        hoverX = mouseX;

        hoverY = mouseY;

        panel(g, 0, 0, W, H);

        text(g, "Element Table", 18, 15, INK);

        text(g, "Select atoms to prepare an ability or change a block.", 18, 31, MUTED);

        item(g, Items.f_42461_, 495, 12);

        // The shown maximum is never below 260, even if the tag holds a smaller or missing value.
        text(g, "Matter: " + state.m_128451_("matter") + " / " + Math.max(
            260,
            state.m_128451_("maximum")), 515, 16, INK);

        item(g, Items.f_42593_, 641, 12);

        text(g, "Heat: " + state.m_128451_("heat"), 660, 16, INK);

        slot(g, 510, 34, 228, 10, false);

        // The bar width is heat * 224 / 100 capped at the slot width; heat 50 fills 112 units.
        g.m_280509_(512, 36, 512 + Math.min(224, state.m_128451_("heat") * 224 / 100), 42, 0xFFBF733F);

        button(g, 18, 53, 116, notebook ? "< Elements" : "Recipes", notebook);

        slot(g, 144, 53, 270, 20, false);

        g.m_280509_(146, 55, 412, 71, 0xFF242424);

        text(g, search.isEmpty() ? "Search elements..." : search + "_", 150, 60, search.isEmpty() ? 0xAAAAAA : 0xFFFFFF);

        MetamorphoElements.Element hover = null;

        if (!notebook) {

            for (var element : MetamorphoElements.ALL) {

                int tx = tileX(element);

                int ty = tileY(element);

                boolean contains = atoms.containsKey(element.z());

                // A tile matches on a name substring, an exact symbol ignoring case, or an exact
                // atomic number; non-matching tiles are only greyed and stay clickable.
                boolean match = search.isEmpty()
                    || element.name().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                    || element.symbol().equalsIgnoreCase(search)
                    || Integer.toString(element.z()).equals(search);

                int color = element.color();

                slot(g, tx, ty, TILE - 1, TILE - 1, contains);

                g.m_280509_(tx + 2, ty + 1, tx + 19, ty + 3, 0xFF000000 | color);

                g.m_280168_().m_85836_();

                g.m_280168_().m_252880_(tx + 2, ty + 1, 0);

                g.m_280168_().m_85841_(0.6f, 0.6f, 1f);

                text(g, Integer.toString(element.z()), 0, 0, match ? 0x303030 : 0x777777);

                g.m_280168_().m_85849_();

                text(g, element.symbol(), tx + 2, ty + 10, match ? 0x202020 : 0x777777);

                // Counts of 1 are not printed; only larger counts get the small number.
                if (contains && atoms.get(element.z()) > 1) {

                    g.m_280168_().m_85836_();

                    g.m_280168_().m_252880_(tx + 15, ty + 3, 0);

                    g.m_280168_().m_85841_(0.65f, 0.65f, 1f);

                    text(g, atoms.get(element.z()).toString(), 0, 0, 0x20342C);

                    g.m_280168_().m_85849_();

                }

                // Uses the same 21-unit square as the click test, so the hover text names the tile
                // a click would change.
                if (mouseX >= tx && mouseX < tx + TILE - 1 && mouseY >= ty && mouseY < ty + TILE - 1) hover = element;

            }

            // Two small range labels sit at x 62 in rows 5 and 6 of the grid.
            for (int i = 0; i < 2; i++) {

                g.m_280168_().m_85836_();

                g.m_280168_().m_252880_(62, 82 + (5 + i) * TILE + 7, 0);

                g.m_280168_().m_85841_(0.55f, 0.55f, 1f);

                text(g, i == 0 ? "57-71" : "89-103", 0, 0, 0x555555);

                g.m_280168_().m_85849_();

            }

            text(g, "Left-click: add   Right-click: remove   Shift: x4", 18, 303, MUTED);

            text(g, "Mix up to four elements. Atom counts change the result.", 18, 317, MUTED);

            int legendY = 339;

            // Eight family swatches in two rows of four, 103 units apart; each colour is that of
            // the first element in the family, and orElseThrow fails the frame if a family has no
            // element.
            for (int i = 0; i < 8; i++) {

                int family = i;

                int x = 18 + i % 4 * 103;

                int y = legendY + i / 4 * 16;

                g.m_280509_(x, y + 1, x + 5, y + 6, 0xFF000000
                        | MetamorphoElements.ALL.stream()
                            .filter(element -> element.family() == family)
                            .findFirst()
                            .orElseThrow().color());

                g.m_280168_().m_85836_();

                g.m_280168_().m_252880_(x + 8, y, 0);

                g.m_280168_().m_85841_(0.8f, 0.8f, 1f);

                text(g, MetamorphoElements.FAMILIES[i], 0, 0, 0x555555);

                g.m_280168_().m_85849_();

            }

            if (hover != null) {

                text(g, hover.z() + "  " + hover.name() + "  [" + hover.symbol() + "]", 18, 380, INK);

                wrap(g, MetamorphoElements.FAMILIES[hover.family()] + " / " + hover.state()
                        + " at room conditions. Metamorpho supplies phase-change energy.", 18, 395, 400, MUTED);

            }

        } else {

            // This filter must stay identical to the one in m_6375_, otherwise a clicked row index
            // would pick a different recipe.
            var reactions = MetamorphoChemistry.BOOK.stream()
                .filter(reaction -> search.isEmpty()
                    || (reaction.title() + " " + reaction.formula() + " " + reaction.process())
                        .toLowerCase(Locale.ROOT)
                        .contains(search.toLowerCase(Locale.ROOT)))
                .toList();

            int firstRecipe = bookPage * 12;

            for (int row = 0; row < 12 && firstRecipe + row < reactions.size(); row++) {

                var reaction = reactions.get(firstRecipe + row);

                int y = 82 + row * 24;

                // A row is highlighted when the canonical form of the current mixture equals that
                // of the recipe.
                g.m_280509_(18, y, 414, y + 22, Arrays.equals(MetamorphoChemistry.canonical(composition()), MetamorphoChemistry.canonical(reaction.atoms())) ? 0xFFA8BD91 : 0xFFAAAAAA);

                text(g, reaction.formula(), 24, y + 6, INK);

                text(g, reaction.title(), 115, y + 6, INK);

            }

            button(g, 18, 382, 85, "< Back", false);

            button(g, 319, 382, 95, "Next >", false);

            text(g, "Click a recipe to load its atoms.", 18, 414, MUTED);

        }

        g.m_280509_(432, 58, 433, 416, 0xFF8B8B8B);

        g.m_280509_(433, 58, 434, 416, 0xFFFFFFFF);

        int rx = 449;

        // Resolved once per frame; null means no recipe, which hides the details and disables the
        // action buttons below.
        MetamorphoChemistry.Reaction active = MetamorphoChemistry.resolve(composition());

        text(g, MetamorphoChemistry.formula(composition()), rx, 62, ACCENT);

        button(g, 673, 56, 65, "Clear", false);

        text(g, active == null ? "No matching recipe" : active.title(), rx, 83, INK);

        // Buttons are 91 wide on a 98 pitch; the click handler divides by 98, so a click in the
        // 7-unit gap counts as the button to its left.
        for (int i = 0; i < 3; i++) button(g, rx + i * 98, 102, 91, new String[]{"Solid", "Liquid", "Gas"}[i], phase == i);

        if (active != null) {

            text(g, "Reaction details (hover)", rx, 133, MUTED);

            wrap(g, active.equation(), rx, 149, 285, ACCENT);

            wrap(g, summary(active), rx, 180, 285, INK);

            // Cooldown is divided by 20 and shown with one decimal; 30 becomes 1.5s.
            text(g, active.cost() + " Matter  /  +" + active.heat() + " Heat  /  " + String.format(Locale.ROOT, "%.1f", active.cooldown() / 20f) + "s", rx, 243, MUTED);

            text(g, "Block conversion", rx, 265, ACCENT);

            // Falls back to 35 when the tag has no block_cost key.
            text(g, (state.m_128441_("block_cost") ? state.m_128451_("block_cost") : 35) + " Matter", rx + 215, 265, MUTED);

            wrap(g, active.terrain(), rx, 282, 280, MUTED);

            if (f_96541_.f_91074_ != null && f_96541_.f_91073_ != null) {

                LocalPlayer player = f_96541_.f_91074_;

                // The range value, raised to at least 1, scales the direction vector added to the
                // start point of the clip.
                BlockHitResult hit = f_96541_.f_91073_.m_45547_(new ClipContext(player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(Math.max(1, state.m_128451_("range")))), ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));

                if (hit.m_6662_() == HitResult.Type.BLOCK) {

                    BlockState before = f_96541_.f_91073_.m_8055_(hit.m_82425_());

                    BlockState after = MetamorphoService.conversion(active, phase, before);

                    String change = before.m_60734_().m_49954_().getString() + " -> " + (after == null ? "no conversion" : after.m_60734_().m_49954_().getString());

                    // Long text is cut to 43 characters plus an ellipsis, so it never exceeds 46.
                    if (change.length() > 46) change = change.substring(0, 43) + "...";

                    text(g, change, rx, 306, after == null ? MUTED : ACCENT);

                }

            }

        } else wrap(g, "Try a recipe from the book, or use one atom of any element.", rx, 145, 280, MUTED);

        // Each pair of buttons is split at x 589 (449 + 140) in the click handler, which sends
        // action 0 or 1 for this row.
        button(g, rx, 319, 140, "Prepare", false);

        button(g, rx + 148, 319, 140, "Change form", false);

        // This row maps to actions 2 and 3 by the same split.
        button(g, rx, 343, 140, "Use ability", false);

        button(g, rx + 148, 343, 140, "Change block", false);

        text(g, "Saved mixtures (Shift-click to save)", rx, 375, MUTED);

        for (int i = 0; i < 3; i++) {

            // An empty array marks an unused slot; otherwise its formula becomes the label.
            int[] saved = state.m_128465_("preset_" + i);

            button(g, rx + i * 98, 391, 91, (i + 1) + ": " + (saved.length == 0 ? "Empty" : MetamorphoChemistry.formula(saved)), false);
        }

        text(g, "Use your ability keys after closing this screen.", rx, 418, MUTED);

        // The tooltip area covers the equation and summary text, from y 130 up to but not
        // including 172.
        if (active != null && mouseX >= rx && mouseX < 738 && mouseY >= 130 && mouseY < 172) {

            List<FormattedCharSequence> tooltip = new ArrayList<>();

            tooltip.add(Component.m_237113_(active.process()).m_7532_());

            tooltip.addAll(f_96547_.m_92923_(Component.m_237113_(active.description()), 260));

            g.m_280245_(f_96547_, tooltip, mouseX, mouseY);

        }

    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the transform so it covers the whole window rather than
        // the canvas.
        m_280273_(g);
        float scale = scale();

        g.m_280168_().m_85836_();

        g.m_280168_().m_252880_(left(), top(), 0);

        g.m_280168_().m_85841_(scale, scale, 1f);

        // The mouse is mapped with the inverse of the transform applied above, the same mapping
        // m_6375_ uses.
        paint(g, (int) ((mouseX - left()) / scale), (int) ((mouseY - top()) / scale));

        g.m_280168_().m_85849_();

    }

    /**
     * Replaces the mixture with the recipe's pairs without the four-element and 32-count limits
     * that table clicks apply.
     */
    void choose(MetamorphoChemistry.Reaction reaction) {

        atoms.clear();

        int[] values = reaction.atoms();

        for (int i = 0; i < values.length; i += 2) atoms.put(values[i], values[i + 1]);

        phase = MetamorphoChemistry.defaultPhase(reaction);

    }

    @Override
    public boolean m_6375_(double rawX, double rawY, int button) {

        double mouseX = (rawX - left()) / scale();

        double mouseY = (rawY - top()) / scale();

        // Only buttons 0 and 1 are handled; anything else is rejected before any region is
        // checked.
        if (button != 0 && button != 1) return false;

        // The toggle and Clear regions are tested first, so they work in both modes.
        if (mouseY >= 53 && mouseY < 73 && mouseX >= 18 && mouseX < 134) {

            notebook = !notebook;

            bookPage = 0;

            return true;

        }

        if (mouseX >= 673 && mouseX < 738 && mouseY >= 56 && mouseY < 76) {

            atoms.clear();

            return true;

        }

        if (!notebook) {

            for (var element : MetamorphoElements.ALL) {

                if (mouseX >= tileX(element) && mouseX < tileX(element) + TILE - 1 && mouseY >= tileY(element) && mouseY < tileY(element) + TILE - 1) {

                    // Right click subtracts, Shift multiplies by four; a count of 30 with
                    // Shift-left gives 34, clamped to 32, and a count of 3 with Shift-right gives
                    // -1, which removes it.
                    int value = atoms.getOrDefault(element.z(), 0) + (button == 1 ? -1 : 1) * (m_96638_() ? 4 : 1);

                    if (value <= 0) atoms.remove(element.z());
                    else if (atoms.containsKey(element.z()) || atoms.size() < 4) atoms.put(element.z(), Math.min(32, value));

                    return true;
                }

            }

        } else {

            var reactions = MetamorphoChemistry.BOOK.stream().filter(reaction -> search.isEmpty() || (reaction.title() + " " + reaction.formula() + " " + reaction.process()).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))).toList();

            if (mouseX >= 18 && mouseX < 414 && mouseY >= 82 && mouseY < 370) {

                // The list area from 82 to 370 holds 12 rows of 24; a click in the 2-unit gap
                // under a bar counts as that row.
                int index = bookPage * 12 + (int) (mouseY - 82) / 24;

                // Clicks below the last recipe are still consumed but change nothing.
                if (index < reactions.size()) choose(reactions.get(index));

                return true;

            }

            if (mouseY >= 382 && mouseY < 402 && mouseX < 414) {

                // Left of 104 goes back, from 319 onward goes forward; the middle of the strip is
                // consumed with no effect.
                if (mouseX < 104) bookPage = Math.max(0, bookPage - 1);

                else if (mouseX >= 319) bookPage = Math.min(Math.max(0, (reactions.size() - 1) / 12), bookPage + 1);

                return true;

            }

        }

        if (mouseX >= 449 && mouseX < 743 && mouseY >= 102 && mouseY < 122) {

            phase = Math.min(2, (int) (mouseX - 449) / 98);

            return true;

        }

        // Only fires when the mixture resolves; otherwise the click falls through to the checks
        // below and finally to the superclass.
        if (mouseX >= 449 && mouseX < 738 && mouseY >= 319 && mouseY < 339 && MetamorphoChemistry.resolve(composition()) != null) {

            MetamorphoNetwork.request(mouseX < 589 ? 0 : 1, phase, composition());

            m_7379_();

            return true;
        }

        if (mouseX >= 449 && mouseX < 738 && mouseY >= 343 && mouseY < 363 && MetamorphoChemistry.resolve(composition()) != null) {

            MetamorphoNetwork.request(mouseX < 589 ? 2 : 3, phase, composition());

            m_7379_();

            return true;
        }

        // Three slots on the 98 pitch; Shift sends action 4 + slot with the current mixture, a
        // plain click loads the slot.
        if (mouseX >= 449 && mouseX < 743 && mouseY >= 391 && mouseY < 411) {

            int slot = Math.min(2, (int) (mouseX - 449) / 98);

            if (m_96638_()) {

                if (MetamorphoChemistry.resolve(composition()) != null) MetamorphoNetwork.request(4 + slot, phase, composition());

            } else {

                int[] saved = state.m_128465_("preset_" + slot);

                if (saved.length > 0) {

                    atoms.clear();

                    // Loads the saved pairs directly, so the table-click limits are not applied
                    // here either.
                    for (int i = 0; i < saved.length; i += 2) atoms.put(saved[i], saved[i + 1]);

                    // The phase comes from its own key for the slot, not from the pairs array.
                    phase = state.m_128451_("preset_phase_" + slot);

                }

            }

            return true;
        }

        return super.m_6375_(rawX, rawY, button);
    }

    public boolean m_5534_(char character, int modifiers) {

        // Only letters, digits, spaces and hyphens reach the search text; other characters return
        // false.
        if (!Character.isLetterOrDigit(character) && character != ' ' && character != '-') return false;

        // At the 24-character limit the character is dropped, yet the event is still consumed and
        // the page reset.
        if (search.length() < 24) search += character;

        bookPage = 0;

        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {

        // Key 259 removes the last search character only when there is one; with empty search it
        // goes to the superclass.
        if (key == 259 && !search.isEmpty()) {

            search = search.substring(0, search.length() - 1);

            bookPage = 0;

            return true;

        }

        // Key 257 sends action 0, the same as the Prepare button, and only when the mixture
        // resolves.
        if (key == 257 && MetamorphoChemistry.resolve(composition()) != null) {

            MetamorphoNetwork.request(0, phase, composition());

            m_7379_();

            return true;
        }

        return super.m_7933_(key, scan, modifiers);
    }

    public boolean m_7043_() {
        return false;
    }
}
