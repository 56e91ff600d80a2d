/*
 * Travel menu built from a tag of flags and route strings. Boolean flags enable or disable fixed
 * destination buttons, and a paged list of routes adds up to three buttons per page. Each button
 * sends its value string as a BOOSTER_TRAVEL action and closes the screen. Paging changes page and
 * rebuilds the widgets, which runs m_7856_ again with the new page.
 */
package net.milator.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.milator.AbilityInput;

public final class BoosterScreen extends Screen {
	private final CompoundTag data;
	private int page;

	public BoosterScreen(CompoundTag data) {
		super(Component.m_237113_("SKEETS // TEMPORAL NAVIGATION"));
		// A null tag becomes empty, so every flag reads false and only the time stream button is
		// active.
		this.data = data == null ? new CompoundTag() : data;
	}

	void send(String value) {
		AbilityInputClient.send(AbilityInput.Action.BOOSTER_TRAVEL, value);
		// The screen closes as soon as the action is sent.
		m_7379_();
	}

	void button(int x, int y, int width, String label, String value,
			boolean active) {
		var button = m_142416_(
				Button.m_253074_(Component.m_237113_(label),
						b -> send(value)).m_252987_(x, y, width, 20).m_253136_());
		// Inactive buttons are still shown but can't be pressed.
		button.f_93623_ = active;
	}

	@Override
	protected void m_7856_() {
		var left = f_96543_ / 2 - 150;
		var top = f_96544_ / 2 - 105;
		button(left, top + 38, 146, "Enter the Time Stream", "stream",
				!data.m_128471_("stream"));
		button(left + 154, top + 38, 146, "Return home — free", "return",
				data.m_128471_("inside"));
		button(left, top + 64, 146, "Verdant Past · 25 charge", "past",
				data.m_128471_("past") && data.m_128471_("stream"));
		button(left + 154, top + 64, 146, "Fallen Future · 35 charge", "future",
				data.m_128471_("future") && data.m_128471_("stream"));
		button(left, top + 90, 300,
				data.m_128471_("calibrated") ? "Multiversal matrix calibrated"
						: "Calibrate matrix · consumes 1 Matrix",
				"calibrate", data.m_128471_("stream") && data.m_128471_("multiverse")
						&& !data.m_128471_("calibrated"));

		// list of string tags (type id 8)
		var routes = data.m_128437_("routes", 8);
		for (var row = 0; row < 3; row++) {
			// Three routes per page, so page 1 shows indices 3 to 5; the loop stops early on a
			// partial last page.
			var index = page * 3 + row;
			if (index >= routes.size())
				break;
			var label = routes.m_128778_(index);
			// Longer labels are cut to 31 characters plus an ellipsis, 34 in all.
			if (label.length() > 34)
				label = label.substring(0, 31) + "...";
			button(left, top + 132 + row * 23, 300, label + " · 60",
					Integer.toString(index), data.m_128471_("stream")
							&& data.m_128471_("calibrated") && data.m_128471_("multiverse"));
		}
		// Paging appears only with more than three routes; with 7 routes the last page is (7-1)/3
		// = 2.
		if (routes.size() > 3) {
			m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
				page = Math.max(0, page - 1);
				m_232761_();
			}).m_252987_(left, top + 204, 30, 18).m_253136_());
			m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
				page = Math.min((routes.size() - 1) / 3, page + 1);
				m_232761_();
			}).m_252987_(left + 34, top + 204, 30, 18).m_253136_());
		}
		m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
				.m_252987_(left + 240, top + 204, 60, 18).m_253136_());
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
			float partialTick) {
		m_280273_(graphics);
		var left = f_96543_ / 2 - 158;
		var top = f_96544_ / 2 - 115;
		// The 316-wide panel is centred, a little wider than the 300-wide button column laid out
		// in m_7856_.
		graphics.m_280509_(left, top, left + 316, top + 246, 0xF20A1228);
		graphics.m_280509_(left, top, left + 316, top + 3, 0xFFFFCF50);
		graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 12,
				0xFFFFD765);
		graphics.m_280137_(f_96547_,
				"Charge: " + data.m_128451_("charge")
						+ "  |  External jump: 1 Chronal Cell",
				f_96543_ / 2, top + 29, 0xFF8EDBFF);
		graphics.m_280056_(f_96547_, "CHARTED REALITIES", left + 8, top + 130,
				0xFFFFD765, false);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7043_() {
		// Returning false keeps the game from pausing while this screen is open.
		return false;
	}
}
