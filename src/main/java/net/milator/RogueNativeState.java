/*
 * Saves, adjusts and puts back the per-power state of a player using a power taken from another
 * entity. recovery snapshots the player's position, movement flags and own compound for the power,
 * so it has to run before prepare, which overwrites that compound with a cleaned copy of the
 * source entity's one. cleanup stops whatever the power's service has running, and restore or
 * restoreOffline later write the snapshot back.
 */
package net.milator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RogueNativeState {
    /**
     * Maps an sbs power path to the persistent-data compound that holds its state; names can
     * differ from the path, as doctor_doom maps to sbs_doom.
     */
    static final Map<String, String> TAGS = Map.ofEntries(
            Map.entry("time_loop", "sbs_time_loop"), Map.entry("aerokenesis", "sbs_aerokenesis"), Map.entry("metamorpho", "sbs_metamorpho"),
            Map.entry("zatanna", "sbs_zatanna"), Map.entry("powerplex", "sbs_powerplex"), Map.entry("plastic_man", "sbs_plastic_man"),
            Map.entry("starfire", "sbs_starfire"), Map.entry("vision", "sbs_vision"), Map.entry("bullseye", "sbs_bullseye"),
            Map.entry("doctor_doom", "sbs_doom"), Map.entry("scarlet_witch", "sbs_scarlet"), Map.entry("ultron", "sbs_ultron"),
            Map.entry("dazzler", "sbs_dazzler"), Map.entry("domino", "sbs_domino"), Map.entry("omega_beams", "sbs_omega"),
            Map.entry("ascendant", "sbs_ascendant"), Map.entry("sideways", "sideways"), Map.entry("flashtime", "skipz_flashtime"),
            Map.entry("etrigan", "skipz_etrigan"), Map.entry("red_tornado", "wrenly_red_tornado"), Map.entry("resurrection_man", "sbs_resurrection"),
            Map.entry("deadman", "sbs_deadman"), Map.entry("animal_channel", "corvid_animal_channel"), Map.entry("beast_boy", "skipz_beast_boy"),
            Map.entry("statue", "sbs_statue"), Map.entry("twice", "sbs_twice"), Map.entry("shapeshifter", "sbs_shapeshifter"),
            Map.entry("iron_fist", "sbs_iron_fist"), Map.entry("luke_cage", "sbs_luke_cage"), Map.entry("manchester_black", "sbs_manchester"),
            Map.entry("cyborg", "sbs_cyborg"), Map.entry("loki", "sbs_loki"), Map.entry("clayface", "sbs_clayface"),
            Map.entry("negative_man", "sbs_negative_man"), Map.entry("raven", "sbs_raven"), Map.entry("pathogen", "sbs_pathogen_power"),
            Map.entry("glide", "sbs_glide"), Map.entry("starro", "sbs_starro_power"));
    /**
     * An empty result means no copyable state: either the namespace is not sbs or the path has no
     * entry, and prepare then returns early.
     */
    static String tag(ResourceLocation id) { return id.m_135827_().equals("sbs") ? TAGS.getOrDefault(id.m_135815_(), "") : ""; }
    /**
     * Holds everything restore needs. had records whether the player already owned the compound;
     * when not, the stored original is an empty compound, and restore removes the key instead of
     * writing it back.
     */
    static CompoundTag recovery(ServerPlayer s, ResourceLocation id) {
        CompoundTag t = new CompoundTag(), d = s.getPersistentData(); String key = tag(id);
        t.m_128359_("power", id.toString()); t.m_128359_("dimension", s.m_9236_().m_46472_().m_135782_().toString());
        t.m_128347_("x", s.m_20185_()); t.m_128347_("y", s.m_20186_()); t.m_128347_("z", s.m_20189_());
        t.m_128359_("tag", key); t.m_128379_("had", !key.isEmpty() && d.m_128441_(key)); if (!key.isEmpty()) t.m_128365_("original", d.m_128469_(key).m_6426_());
        t.m_128379_("gravity", s.m_20068_()); t.m_128379_("physics", s.f_19794_); t.m_128379_("invisible", s.m_20145_());
        t.m_128379_("mayfly", s.m_150110_().f_35936_); t.m_128379_("flying", s.m_150110_().f_35935_); return t;
    }
    /**
     * Copies the source entity's compound, then drops timers and in-progress keys: anything ending
     * in _until and every listed name. The keys are copied into a HashSet first so that removing
     * them does not disturb the iteration.
     */
    static void prepare(ServerPlayer s, LivingEntity e, ResourceLocation id) {
        String key = tag(id); if (key.isEmpty()) return; var t = e.getPersistentData().m_128469_(key).m_6426_();
        for (String old : new HashSet<>(t.m_128431_())) if (old.endsWith("_until") || Set.of("routine", "last_spell", "last_ice", "phase_baseline", "exit_pending", "dense", "stats_applied", "ice_form", "ice_active",
                    "selected", "recovery", "baseline", "pending", "pending_type", "safe", "return", "host", "host_uuid", "body", "target", "last_cast", "trusted", "complete_at",
                    "becoming_demon", "restore_health", "restore_tick", "boot_at", "form", "weapon", "face", "flight_before", "jets", "fists", "meditate", "ward", "barrier", "aegis", "visible",
                    "escape", "rogue_at", "next_rogue").contains(old)) t.m_128473_(old);
        if (id.equals(StarfireService.POWER)) for (String old : List.of("volley", "next_volley", "next_eyes", "hand")) t.m_128473_(old);
        if (id.equals(PlasticService.POWER)) for (String old : List.of("mode", "from_mode", "spring_start", "brace_start", "exit_pending", "resist")) t.m_128473_(old);
        // Aerokenesis restarts in mode 0 without its saved gravity state or sphere time.
        if (id.equals(LoopService.POWER)) t.m_128473_("gesture_until"); if (id.equals(AerokenesisService.POWER)) { t.m_128405_("mode", 0); t.m_128473_("gravity_before"); t.m_128473_("sphere_at"); }
        t.m_128379_("initialized", true); if (id.equals(EtriganService.POWER) || id.equals(RedTornadoService.POWER)) t.m_128379_("attuned", true);
        // Cyborg's next_rogue, removed by the shared list above, is reset to 12000 ticks past the
        // overworld game time, so a game time of 24000 gives 36000.
        if (id.equals(ClayfaceService.POWER)) t.m_128405_("form", 1); if (id.equals(CyborgService.POWER)) t.m_128356_("next_rogue", s.f_8924_.m_129783_().m_46467_() + 12000L);
        // Vision's keys carry prefixes rather than fixed names, so any start_, safe_ or rest_ key
        // is removed.
        if (id.equals(VisionService.POWER)) for (String old : new HashSet<>(t.m_128431_())) if (old.startsWith("start_") || old.startsWith("safe_") || old.startsWith("rest_")) t.m_128473_(old);
        s.getPersistentData().m_128365_(key, t);
    }
    /**
     * Dispatches on the path alone, so it also covers one_for_all and matter_eater, which TAGS
     * lacks; other sbs paths and other namespaces do nothing. The glide case clears Iceman's
     * service too, and pathogen discards every source entity.
     */
    static void cleanup(ServerPlayer s, ResourceLocation id) {
        if (!id.m_135827_().equals("sbs")) return;
        switch (id.m_135815_()) {
            case "time_loop" -> LoopService.clear(s); case "aerokenesis" -> AerokenesisService.clear(s, true); case "metamorpho" -> MetamorphoService.clear(s);
            case "zatanna" -> ZatannaService.cleanup(s); case "powerplex" -> PowerplexService.stop(s); case "plastic_man" -> PlasticService.cleanup(s);
            case "starfire" -> StarfireService.cleanup(s); case "vision" -> VisionService.cleanup(s); case "bullseye" -> BullseyeService.cleanup(s);
            case "doctor_doom" -> DoomService.cleanup(s); case "scarlet_witch" -> ScarletService.cleanup(s); case "ultron" -> UltronService.cleanup(s, false);
            case "dazzler" -> DazzlerService.clear(s); case "domino" -> DominoService.clear(s); case "omega_beams" -> OmegaService.stop(s);
            case "ascendant" -> AscendantService.stop(s); case "sideways" -> RiftService.closeAll(s.m_20148_()); case "flashtime" -> FlashtimeService.close(s);
            case "etrigan" -> EtriganService.cancelTransition(s); case "one_for_all" -> { OneForAllService.cancelOffers(s); OneForAllService.stop(s); }
            case "deadman" -> { DeadmanService.release(s); DeadmanFlight.restore(s); }
            case "animal_channel" -> AnimalChannelService.revert(s, true); case "beast_boy" -> BeastBoyService.revert(s, true);
            case "matter_eater" -> MatterEaterService.stop(s); case "statue" -> StatueService.finish(s); case "twice" -> TwiceService.clear(s, false);
            case "shapeshifter" -> ShapeshiftService.revert(s); case "iron_fist" -> IronFistService.stop(s); case "luke_cage" -> LukeCageService.stop(s); case "manchester_black" -> ManchesterService.cancel(s);
            case "cyborg" -> CyborgService.clear(s); case "loki" -> LokiService.cleanup(s); case "clayface" -> ClayfaceService.cleanup(s);
            case "negative_man" -> NegativeManService.back(s, false); case "raven" -> RavenNetwork.state(s, new CompoundTag()); case "glide" -> { GlideService.cleanup(s); IcemanService.cleanup(s); }
            case "starro" -> StarroService.releaseAll(s); case "pathogen" -> { for (var p:PathogenService.sources(s)) p.m_146870_(); }
            default -> {}
        }
    }
    /**
     * For a player not in the world, only the state key is put back or removed, using the
     * sbs_rogue_recovery snapshot inside ForgeData; flags, health and position are left alone.
     */
    static void restoreOffline(CompoundTag root) { var pd = root.m_128469_("ForgeData"); var t = pd.m_128469_("sbs_rogue_recovery"); String key = t.m_128461_("tag");
        if (!key.isEmpty()) { if (t.m_128471_("had")) pd.m_128365_(key, t.m_128469_("original").m_6426_()); else pd.m_128473_(key); } }
    /**
     * May-fly stays on for creative and spectator players whatever the snapshot says, and flying
     * only returns if may-fly ends up on. Health is cut to the current maximum. The escape search
     * tries heights 0 to 4 above in order, and at each height a square growing from radius 0 to 4.
     * It takes the first loaded spot inside the world border with no collision and no liquid, so a
     * free spot at the same height beats any higher one.
     */
    static void restore(ServerPlayer s, CompoundTag t) { String key = t.m_128461_("tag"); if (!key.isEmpty()) { if (t.m_128471_("had")) s.getPersistentData().m_128365_(key, t.m_128469_("original").m_6426_()); else s.getPersistentData().m_128473_(key); }
        s.f_19794_ = t.m_128471_("physics"); s.m_20242_(t.m_128471_("gravity")); s.m_6842_(t.m_128471_("invisible")); s.m_150110_().f_35936_ = t.m_128471_("mayfly") || s.m_7500_() || s.m_5833_(); s.m_150110_().f_35935_ = t.m_128471_("flying") && s.m_150110_().f_35936_; s.m_6885_(); s.m_6210_(); s.m_21153_(Math.min(s.m_21223_(), s.m_21233_()));
        // stuck in blocks: look for free room nearby, otherwise fall back to the recorded position in the same dimension
        if (s.f_19794_ || s.m_9236_().m_45756_(s, s.m_20191_())) return; Vec3 at=s.m_20182_(); for(int y=0;y<=4;y++)for(int r=0;r<=4;r++)for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++){Vec3 room=at.m_82520_(x,y,z);AABB box=s.m_20191_().m_82383_(room.m_82546_(at)); if(s.m_9236_().m_46805_(BlockPos.m_274446_(room))&&s.m_9236_().m_6857_().m_61935_(box)&&s.m_9236_().m_45756_(s,box)&&!s.m_9236_().m_46855_(box)){s.f_8906_.m_9774_(room.f_82479_,room.f_82480_,room.f_82481_,s.m_146908_(),s.m_146909_());return;}}
        // Runs only when no room was found. The recorded spot needs a loaded chunk and a free box
        // but is not checked for liquid or the border. In another dimension the player stays put.
        if(t.m_128461_("dimension").equals(s.m_9236_().m_46472_().m_135782_().toString())){Vec3 old=new Vec3(t.m_128459_("x"),t.m_128459_("y"),t.m_128459_("z"));if(s.m_9236_().m_46805_(BlockPos.m_274446_(old))&&s.m_9236_().m_45756_(s,s.m_20191_().m_82383_(old.m_82546_(at))))s.f_8906_.m_9774_(old.f_82479_,old.f_82480_,old.f_82481_,s.m_146908_(),s.m_146909_());}
    }
}
