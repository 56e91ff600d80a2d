/*
 * Shows a rotary dial for one dial id and draws the dial model with a short turn animation, plus
 * text built from a state tag sent by the server. Clicks on one of twelve holes, or the H, E, R
 * and O keys, go through submit. Submit starts the animation and sends the digit through
 * HeroDialNetwork, together with the dial id and hand taken from the opening packet. Later packets
 * replace the tag through update, which closes the screen when it sees a completed code. Input is
 * ignored while the animation runs, so digits go out one turn at a time.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.milator.HeroDialNetwork;
import net.milator.HeroDialService;

import org.lwjgl.glfw.GLFW;

public final class HeroDialScreen extends Screen {
    final UUID dial;
    final int hand;
    CompoundTag state;
    /**
     * Clock time in milliseconds when the last digit was sent; it stays zero until then, which
     * keeps angle() at 0 so input starts enabled.
     */
    long turningAt;
    /**
     * Peak turn handed to the renderer, 45 plus 25 per hole index; digit 4 gives 145.
     */
    float travel;

    public HeroDialScreen(HeroDialNetwork.Open open) {
        super(Component.m_237113_("Public Telephone"));
        dial = open.dial();
        hand = open.hand();
        // Falls back to an empty tag when a packet carries none, so the reads below return
        // defaults instead of failing on null.
        state = open.state() == null ? new CompoundTag() : open.state();
    }

    public void update(HeroDialNetwork.Open open) {
        CompoundTag next = open.state() == null ? new CompoundTag() : open.state();
        // a completed code resets the count and flips the direction; the screen then closes
        boolean formCommitted = state.m_128451_("entered") == 3 && next.m_128451_("entered") == 0
                && state.m_128471_("returning") != next.m_128471_("returning");
        state = next;
        if (formCommitted) f_96541_.m_91152_(null);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Takes the smaller of a quarter of the width and 31% of the height, so the dial fits both
     * ways; on 400×240 that is min(100, 74.4) = 74.4.
     */
    float radius() { return Math.min(f_96543_ * 0.25f, f_96544_ * 0.31f); }
    float cx() { return f_96543_ / 2f; }
    float cy() { return f_96544_ / 2f + 4f; }

    /**
     * Over 650 ms the turn ramps linearly up to travel during the first 35%, then eases back with
     * the square of the remaining fraction. At progress 0.35 both branches equal travel, and at
     * 0.675 the value is travel·0.25. Any value other than 0 marks the dial as busy for input.
     */
    float angle() {
        float progress = (Util.m_137550_() - turningAt) / 650f;
        if (progress >= 1f) return 0f;
        if (progress < 0.35f) return travel * progress / 0.35f;
        return travel * (float) Math.pow((1f - progress) / 0.65f, 2.0);
    }

    @Override
    public void m_88315_(GuiGraphics raw, int mouseX, int mouseY, float partial) {
        m_280273_(raw);
        float radius = radius();
        // Backdrop panel reaching 20 px past the dial on each side, 39 px above it and 42 px below
        // it.
        raw.m_280509_((int) (cx() - radius - 20f), (int) (cy() - radius - 39f), (int) (cx() + radius + 20f),
                (int) (cy() + radius + 42f), 0xD810151B);
        raw.m_280137_(f_96547_, "PUBLIC TELEPHONE", f_96543_ / 2, (int) (cy() - radius - 28f), 0xEEE3BD);
        PoseStack pose = raw.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx(), cy(), 150f);
        // Scales the unit model to the dial's diameter and negates Y, so the model's up axis
        // points up on screen, where Y grows downward.
        pose.m_85841_(radius * 2f, -radius * 2f, radius * 2f);
        Lighting.m_84930_();
        // Drawn full-bright with no overlay; the buffer source is flushed right after, so the dial
        // is drawn before the text that follows.
        HeroDialItemRenderer.draw(pose, f_96541_.m_91269_().m_110104_(), 0x00F000F0,
                OverlayTexture.f_118083_, angle());
        f_96541_.m_91269_().m_110104_().m_109911_();
        pose.m_85849_();

        boolean returning = state.m_128471_("returning");
        String stamp = returning ? "O R E H" : "H E R O";
        int entered = state.m_128451_("entered");
        raw.m_280137_(f_96547_, stamp, f_96543_ / 2, (int) (cy() + radius + 12f), 0xCAC09F);
        // Four 10 px slots sit 16 px apart, starting 24 px left of centre; one is filled per
        // entered digit, so entered 2 fills slots 0 and 1.
        for (int i = 0; i < 4; i++) {
            if (i < entered) raw.m_280509_(f_96543_ / 2 - 24 + i * 16, (int) (cy() + radius + 24f),
                    f_96543_ / 2 - 14 + i * 16, (int) (cy() + radius + 26f), 0xFFD9C786);
        }
        // The busy message with its cooldown seconds shows only on the outbound side; while
        // returning, the return code is always prompted.
        String status = state.m_128451_("cooldown") > 0 && !returning
                ? "The line is busy. " + state.m_128451_("cooldown") + "s"
                : (returning ? "Dial 6 - 7 - 3 - 4 to return" : "Dial 4 - 3 - 7 - 6 to answer");
        raw.m_280137_(f_96547_, status, f_96543_ / 2, (int) (cy() - radius - 48f), 0xB4BEC1);
        if (state.m_128471_("active") && state.m_128451_("form") >= 0) {
            int form = state.m_128451_("form");
            // Seconds are shown as whole minutes by integer division, so 119 seconds reads as 1m.
            String alarm = HeroDialService.NAMES.get(form) + " / " + state.m_128451_("seconds") / 60 + "m remaining";
            raw.m_280137_(f_96547_, alarm, f_96543_ / 2, (int) (cy() + radius + 48f), 0xB2D8D1);
        }
        super.m_88315_(raw, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left click on a resting dial is handled; clicks during a turn fall through to the
        // default handling.
        if (button != 0 || angle() != 0) return super.m_6375_(mouseX, mouseY, button);
        // Works in the model's scale, the diameter. Holes sit on a circle of 5.625/16 of it and
        // accept clicks within 1.25/16 of it; with radius 80 that gives a 56.25 px ring and a 12.5
        // px hit radius. Angles run counter-clockwise from the right, hence the subtracted sine.
        double radius = radius() * 2.0;
        for (int i = 0; i < 12; i++) {
            double theta = i * Math.PI / 6.0;
            double x = cx() + Math.cos(theta) * radius * 5.625 / 16.0;
            double y = cy() - Math.sin(theta) * radius * 5.625 / 16.0;
            if (Math.hypot(mouseX - x, mouseY - y) < radius * 1.25 / 16.0) {
                // hole index to dialled digit: holes 0 and 10 swap, the rest map to themselves
                submit(i == 0 ? 10 : i == 10 ? 0 : i == 11 ? 11 : i);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    void submit(int digit) {
        turningAt = Util.m_137550_();
        // Reverses the click handler's hole mapping, so travel follows the hole's position: digit
        // 0 is hole 10 and travels 295.
        travel = 45 + (digit == 10 ? 0 : digit == 0 ? 10 : digit == 11 ? 11 : digit) * 25;
        HeroDialNetwork.digit(hand, dial, digit);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Keys are ignored during a turn, just like clicks.
        if (angle() != 0) return super.m_7933_(key, scan, modifiers);
        // typing the letters of HERO dials their digits
        int digit = switch (key) {
            case GLFW.GLFW_KEY_H -> 4;
            case GLFW.GLFW_KEY_E -> 3;
            case GLFW.GLFW_KEY_R -> 7;
            case GLFW.GLFW_KEY_O -> 6;
            default -> -1;
        };
        if (digit >= 0) {
            submit(digit);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() {
        // Sends -1 as the digit through the same network path before the screen closes.
        HeroDialNetwork.digit(hand, dial, -1);
        super.m_7379_();
    }
}
