/*
 * Implements the claims listing command. entries collects every owner of each managed power from
 * the saved claim history, labels it, and sorts the result so the same data always pages the same
 * way. show slices one page of PAGE_SIZE entries and prints a header, one line per claim with
 * hover details, and, when there are several pages, clickable previous/next links that rerun the
 * command. ownerName resolves display names by falling back from online players to stored names to
 * the profile cache.
 */
package net.milator;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;

/**
 * `/sbs claims [page]`: lists the recorded power claims, a fixed number per page, in a stable order.
 */
public final class PowerClaimsCommand {
    static final int PAGE_SIZE = 10;

    record Entry(String id, Component power, UUID owner, String name) { }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Without an argument the command shows page 1; the argument's minimum of 1 means
        // Brigadier rejects 0 or negatives before show runs.
        return Commands.m_82127_("claims").executes(context -> show(context.getSource(), 1))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(context -> show(context.getSource(), IntegerArgumentType.getInteger(context, "page"))));
    }

    static String ownerName(MinecraftServer server, ServerPowerRules.History data, UUID owner) {
        // Lookup order: online name, then non-blank stored name, then cached profile, then a
        // placeholder carrying the raw UUID.
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        if (online != null) return online.m_36316_().getName();
        String stored = data.names.get(owner);
        if (stored != null && !stored.isBlank()) return stored;
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            var profile = cache.m_11002_(owner);
            if (profile.isPresent() && profile.get().getName() != null && !profile.get().getName().isBlank())
                return profile.get().getName();
        }
        return "Unknown player (" + owner + ")";
    }

    static List<Entry> entries(CommandSourceStack source) {
        ServerPowerRules.History rules = ServerPowerRules.history(source.m_81377_());
        ArrayList<Entry> out = new ArrayList<>();
        PowerManager manager = PowerManager.getInstance(source.m_81372_());
        // Each id maps to a collection of owners, and every owner becomes its own entry, so one
        // power with three owners yields three lines.
        rules.claims.forEach((id, owners) -> {
            ResourceLocation parsed = ResourceLocation.m_135820_(id);
            // Ids that ServerPowerRules does not manage are left out of the listing.
            if (!ServerPowerRules.managed(parsed)) return;
            Power power = manager.getPower(parsed);
            // Peacemaker gets a fixed label; an id with no loaded power falls back to its raw
            // text, otherwise a copy of the power's name is used.
            MutableComponent label = id.equals("sbs:peacemaker") ? Component.m_237113_("Peacemaker (all helmets)")
                    : power == null ? Component.m_237113_(id) : power.getName().m_6881_();
            for (UUID owner : owners)
                out.add(new Entry(id, label, owner, ownerName(source.m_81377_(), rules, owner)));
        });
        // Sorts by label, case-insensitive, then by id, then by owner name, case-insensitive. UUID
        // text breaks the last ties, so the order is total and page contents do not shift between
        // calls.
        out.sort(Comparator.comparing((Entry entry) -> entry.power.getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Entry::id).thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.owner.toString()));
        return out;
    }

    static MutableComponent pageLink(String label, int page) {
        return Component.m_237113_(label).m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sbs claims " + page))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Open claims page " + page))));
    }

    static int show(CommandSourceStack source, int page) {
        List<Entry> entries = entries(source);
        boolean unique = ServerConfig.effective(source.m_81377_(), ServerPowerRules.UNIQUE);
        if (entries.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("[SBS] No powers have been claimed. Unique powers: "
                    + (unique ? "enabled" : "disabled") + "."), false);
            return 0;
        }
        // Ceiling division: 25 entries give 24 / 10 + 1 = 3 pages, 10 give 1, and 11 give 2.
        int pages = (entries.size() - 1) / PAGE_SIZE + 1;
        // Only the upper bound needs checking here, since the argument already enforces page 1 or
        // more.
        if (page > pages) {
            source.m_81352_(Component.m_237113_("Choose a claims page from 1 to " + pages + ". Use /sbs claims."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("[SBS] Claimed powers - page " + page + "/" + pages
                + " (" + entries.size() + " claims)").m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> Component.m_237113_("Unique powers: " + (unique ? "enabled" : "disabled")
                + ". Historical owners include offline players and players who lost their power.").m_130940_(ChatFormatting.GRAY), false);
        // For page 3 of 25 entries, first is 20 and last is 25, so the final page shows only 5.
        int first = (page - 1) * PAGE_SIZE, last = Math.min(entries.size(), first + PAGE_SIZE);
        for (Entry entry : entries.subList(first, last)) {
            MutableComponent power = entry.power.m_6881_().m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(entry.id))));
            MutableComponent player = Component.m_237113_(entry.name).m_130938_(style -> style.m_131140_(ChatFormatting.WHITE)
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Player UUID: " + entry.owner))));
            MutableComponent line = Component.m_237113_("- ").m_7220_(power).m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.GRAY)).m_7220_(player);
            source.m_288197_(() -> line, false);
        }
        if (pages > 1) {
            MutableComponent footer = Component.m_237119_();
            // Previous appears only after page 1, and Next only before the last page.
            if (page > 1) footer.m_7220_(pageLink("[Previous]", page - 1)).m_130946_("  ");
            footer.m_7220_(Component.m_237113_("/sbs claims <page>").m_130940_(ChatFormatting.GRAY));
            if (page < pages) footer.m_130946_("  ").m_7220_(pageLink("[Next]", page + 1));
            source.m_288197_(() -> footer, false);
        }
        // The command result is the number of lines shown; both early exits return 0.
        return last - first;
    }
}
