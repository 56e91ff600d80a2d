/*
 * Decides whether a living entity is currently prevented from using a power named by a
 * ResourceLocation. blocked runs its checks in a fixed order. ServerConfig comes first, then
 * DoomService's own rule for its power, then ScarletService, RogueService and InhibitorService
 * suppression. Last, it matches mob effects from the "dampened" namespace against the power's
 * Kind. POWERS gives each "sbs" power path its Kind, and paths starting with "peacemaker_" count
 * as TECH without an entry.
 */
package net.milator;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class Dampening {
    public enum Kind { INNATE, MAGIC, TECH }
    public static final Map<String, Kind> POWERS = Map.ofEntries(
            Map.entry("hero_dial", Kind.MAGIC), Map.entry("tech_jacket", Kind.TECH), Map.entry("zatanna", Kind.MAGIC),
            Map.entry("doctor_doom", Kind.TECH), Map.entry("scarlet_witch", Kind.MAGIC), Map.entry("dazzler", Kind.INNATE),
            Map.entry("domino", Kind.INNATE), Map.entry("bullseye", Kind.INNATE), Map.entry("glide", Kind.INNATE),
            Map.entry("omega_beams", Kind.MAGIC), Map.entry("ascendant", Kind.INNATE), Map.entry("rogue", Kind.INNATE),
            Map.entry("manchester_black", Kind.INNATE), Map.entry("luke_cage", Kind.INNATE), Map.entry("sideways", Kind.INNATE),
            Map.entry("flashtime", Kind.INNATE), Map.entry("matter_eater", Kind.INNATE), Map.entry("beast_boy", Kind.INNATE),
            Map.entry("animal_channel", Kind.MAGIC), Map.entry("one_for_all", Kind.INNATE), Map.entry("shapeshifter", Kind.INNATE),
            Map.entry("twice", Kind.INNATE), Map.entry("statue", Kind.INNATE), Map.entry("powerplex", Kind.INNATE),
            Map.entry("resurrection_man", Kind.INNATE), Map.entry("compress", Kind.INNATE), Map.entry("raven", Kind.MAGIC),
            Map.entry("negative_man", Kind.INNATE), Map.entry("clayface", Kind.INNATE), Map.entry("loki", Kind.MAGIC),
            Map.entry("iron_fist", Kind.MAGIC), Map.entry("doctor_fate", Kind.MAGIC), Map.entry("etrigan", Kind.MAGIC),
            Map.entry("deadman", Kind.MAGIC), Map.entry("black_bolt", Kind.INNATE), Map.entry("plastic_man", Kind.INNATE),
            Map.entry("starfire", Kind.INNATE), Map.entry("vision", Kind.TECH), Map.entry("ultron", Kind.TECH),
            Map.entry("cyborg", Kind.TECH), Map.entry("nova", Kind.TECH), Map.entry("red_tornado", Kind.TECH),
            Map.entry("cosmic_staff", Kind.TECH), Map.entry("yondu", Kind.TECH), Map.entry("ten_rings", Kind.MAGIC),
            Map.entry("booster_gold", Kind.TECH), Map.entry("legion_ring", Kind.TECH));

    /**
     * A null entity or id counts as not blocked. A power disabled in ServerConfig is blocked for
     * everyone before any entity-specific check.
     */
    public static boolean blocked(LivingEntity entity, ResourceLocation id) {
        if (entity == null || id == null) return false;
        if (!ServerConfig.enabled(id)) return true;
        // For DoomService.POWER, DoomService.suppressed alone decides the result, so the rune,
        // rogue, inhibitor and effect checks never apply to it.
        if (id.equals(DoomService.POWER)) return DoomService.suppressed(entity);
        if (ScarletService.runeBlocked(entity, id)) return true;
        if (RogueService.suppressed(entity, id)) return true;
        if (InhibitorService.suppresses(entity, id)) return true;
        // Only powers in the "sbs" namespace can be dampened by effects. An "sbs" power missing
        // from POWERS that does not start with "peacemaker_" is never effect-blocked either.
        if (!id.m_135827_().equals("sbs")) return false;
        var kind = id.m_135815_().startsWith("peacemaker_") ? Kind.TECH : POWERS.get(id.m_135815_());
        if (kind == null) return false;
        // "dampen" blocks every kind; the other dampening effects only block their matching kind.
        for (var effect : entity.m_21220_()) {
            var eid = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
            // Effects without a registry key, or from any namespace other than "dampened", are
            // skipped.
            if (eid == null || !eid.m_135827_().equals("dampened")) continue;
            var t = eid.m_135815_();
            // For example, "sbs:nova" is TECH, so an active "dampened:emp" or "dampened:dampen"
            // blocks it while "dampened:magic" does not. "sbs:raven" is MAGIC and is blocked by
            // "magic", "code" or "dampen".
            if (t.equals("dampen") || switch (kind) { case TECH -> t.equals("emp"); case MAGIC -> t.equals("magic") || t.equals("code"); case INNATE -> t.equals("dark_matter") || t.equals("genetic"); }) return true;
        }
        return false;
    }
}
