/*
 * Defines the mod's server-side configuration schema, keeps parsed snapshots of its list settings,
 * and applies its combat rules to player damage. A static initializer defines every setting on one
 * shared builder in fixed section order and then builds SPEC. When the config loads or reloads,
 * the mod-bus Lifecycle listener calls refresh, which turns the power, roll and dimension lists
 * into immutable sets and a per-power damage map held in volatile fields. The game-bus handlers
 * read these snapshots to cancel or scale damage from players with an active SBS power. effective
 * and the sbs config command let explicit config overrides take precedence over saved gamerules.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.threetag.palladium.power.PowerManager;

/**
 * Registered on the default game event bus, so the static attack, damage and commands handlers
 * receive game events; the nested Lifecycle class listens on the mod bus instead.
 */
@Mod.EventBusSubscriber(modid = "sbs")
public final class ServerConfig {
    /**
     * One builder shared by every helper below: each push adds a section to the path of later keys
     * until the matching pop, so the push and pop calls in the static block must stay balanced and
     * in order.
     */
    static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Every setting created through keep is appended here in definition order, so the list holds
     * all settings of SPEC.
     */
    public static final List<ForgeConfigSpec.ConfigValue<?>> VALUES = new ArrayList<>();
    /**
     * Four three-way overrides for the acquisition gamerules; effective maps each one to its
     * gamerule key by name.
     */
    public static final ForgeConfigSpec.EnumValue<Rule> UNIQUE;
    public static final ForgeConfigSpec.EnumValue<Rule> RANDOM_JOIN;
    public static final ForgeConfigSpec.EnumValue<Rule> OP_ONLY;
    public static final ForgeConfigSpec.EnumValue<Rule> RITUAL;
    /**
     * These four raw string lists are read directly only by refresh; other code checks the parsed
     * snapshots below through enabled, rollable, randomDimension and damageMultiplier.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXCLUDED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DAMAGE_BY_POWER;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> QUANTUM_EXCLUDED;
    public static final ForgeConfigSpec.BooleanValue POWER_PVP;
    public static final ForgeConfigSpec.BooleanValue NEW_MUTANTS;
    public static final ForgeConfigSpec.BooleanValue MUTATION_ABILITIES;
    public static final ForgeConfigSpec.BooleanValue FAULTSTONES;
    public static final ForgeConfigSpec.BooleanValue EXPLORATION_STONES;
    public static final ForgeConfigSpec.BooleanValue PLAYER_CAPTURE;
    public static final ForgeConfigSpec.BooleanValue PLAYER_INFECTION;
    public static final ForgeConfigSpec.BooleanValue PATHOGEN_SPREAD;
    public static final ForgeConfigSpec.BooleanValue STARRO_PLAYERS;
    public static final ForgeConfigSpec.BooleanValue QUANTUM_ENTRY;
    public static final ForgeConfigSpec.BooleanValue FLIGHT_TRAILS;
    public static final ForgeConfigSpec.DoubleValue DAMAGE;
    public static final ForgeConfigSpec.DoubleValue PVP_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue COOLDOWNS;
    public static final ForgeConfigSpec.DoubleValue MUTATION_ABILITY_COOLDOWNS;
    public static final ForgeConfigSpec.DoubleValue MUTATION_STATS;
    public static final ForgeConfigSpec.DoubleValue MUTATION_COOLDOWN;
    public static final ForgeConfigSpec.DoubleValue POWERPLEX_GAIN;
    public static final ForgeConfigSpec.DoubleValue PATHOGEN_DAMAGE;
    public static final ForgeConfigSpec.IntValue MUTATION_CHANCE;
    public static final ForgeConfigSpec.IntValue ROLL_CHANCE;
    public static final ForgeConfigSpec.IntValue ROLL_PITY;
    public static final ForgeConfigSpec.IntValue ASCENDANT_MOB;
    public static final ForgeConfigSpec.IntValue ASCENDANT_PLAYER;
    public static final ForgeConfigSpec.IntValue TWICE_ARMY;
    public static final ForgeConfigSpec.IntValue TWICE_WORLD;
    public static final ForgeConfigSpec.IntValue TWICE_SPAWNS;
    public static final ForgeConfigSpec.IntValue TWICE_PATHS;
    public static final ForgeConfigSpec.IntValue ULTRON_DRONES;
    public static final ForgeConfigSpec.IntValue ULTRON_SHELLS;
    public static final ForgeConfigSpec.IntValue TSPHERE_CAP;
    public static final ForgeConfigSpec.IntValue STARRO_CAP;
    public static final ForgeConfigSpec.IntValue STARRO_SECONDS;
    public static final ForgeConfigSpec.IntValue CAPTURE_SECONDS;
    public static final ForgeConfigSpec.IntValue CAPTURE_COOLDOWN;
    public static final ForgeConfigSpec.IntValue CAPTURE_IMMUNITY;
    public static final ForgeConfigSpec.IntValue MARBLE_CAP;
    public static final ForgeConfigSpec.IntValue MARBLE_SECONDS;
    public static final ForgeConfigSpec.IntValue PATHOGEN_IMMUNITY;
    public static final ForgeConfigSpec.IntValue QUANTUM_BUDGET;
    public static final ForgeConfigSpec.BooleanValue DIAL_NATURAL;
    public static final ForgeConfigSpec.IntValue DIAL_CHANCE;
    public static final ForgeConfigSpec.IntValue DIAL_SECONDS;
    public static final ForgeConfigSpec.IntValue DIAL_RECHARGE;
    public static final ForgeConfigSpec.BooleanValue BLACK_BOLT_TERRAIN;
    public static final ForgeConfigSpec.BooleanValue META_TRANSMUTE;
    public static final ForgeConfigSpec.BooleanValue META_FLIGHT;
    public static final ForgeConfigSpec.IntValue META_RANGE;
    public static final ForgeConfigSpec.IntValue META_FIELDS;
    public static final ForgeConfigSpec.DoubleValue META_COST;
    public static final ForgeConfigSpec.BooleanValue MIRROR_ENABLED;
    public static final ForgeConfigSpec.BooleanValue MIRROR_REALM;
    public static final ForgeConfigSpec.IntValue MIRROR_ROOMS;
    public static final ForgeConfigSpec.IntValue MIRROR_SECONDS;
    public static final ForgeConfigSpec.IntValue MIRROR_WORLD;
    public static final ForgeConfigSpec.IntValue MIRROR_RANGE;
    public static final ForgeConfigSpec.IntValue MIRROR_LINK;
    public static final ForgeConfigSpec.BooleanValue LOOP_DEATH;
    public static final ForgeConfigSpec.IntValue LOOP_SECONDS;
    public static final ForgeConfigSpec.IntValue LOOP_ECHOES;
    public static final ForgeConfigSpec.IntValue LOOP_WORLD;
    public static final ForgeConfigSpec.DoubleValue LOOP_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue AIR_FLIGHT;
    public static final ForgeConfigSpec.IntValue AIR_CURRENTS;
    public static final ForgeConfigSpec.DoubleValue AIR_PRACTICE;
    public static final ForgeConfigSpec.DoubleValue AIR_SPEED;
    /**
     * Assigned only after all settings are defined; a setting defined after build would not be
     * part of the spec.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Immutable snapshots that refresh replaces as whole objects, so readers on any thread see
     * either the old set or the new one and never a partly built one.
     */
    static volatile Set<String> disabled, excluded, quantumExcluded;
    /**
     * Keys are power IDs such as "sbs:ultron" and values are multipliers already validated to lie
     * in [0, 10].
     */
    static volatile Map<String,Double> damageByPower;

    static {
        // Sections become part of each key's path, so "lookingGlassEntry" is stored under
        // mirror_master; moving a definition into another section changes where the loader looks
        // for it in an existing file.
        BUILDER.push("mirror_master");
        MIRROR_REALM = bool("lookingGlassEntry", true, "Allow new mirror-gun entries into the Looking Glass. Existing return mirrors remain usable when disabled.");
        MIRROR_ROOMS = integer("activeLookingGlassRooms", 8, 1, 16, "Maximum rooms with live exit/decorative views at once. Persistent physical return mirrors work even when the view cap is reached.");
        MIRROR_ENABLED = bool("mirrorGunEnabled", true, "Allow the craftable Mirror Gun and its item-granted kit. Portals require the optional Forge Immersive Portals companion.");
        MIRROR_SECONDS = integer("surfaceLifetimeSeconds", 300, 10, 1200, "Maximum temporary mirror/link lifetime. Restart, loss of gun, logout and destroyed support remove the surfaces.");
        MIRROR_WORLD = integer("worldSurfaceLimit", 32, 0, 128, "Global loaded surface cap, counting a linked pair as two. Each owner has at most two link panes and two reflecting panes.");
        MIRROR_RANGE = integer("placementRange", 40, 4, 64, "Server raycast range for shooting a wall. No chunk generation or block replacement.");
        MIRROR_LINK = integer("maximumLinkDistance", 128, 8, 256, "Maximum same-dimension separation of a linked pair.");
        BUILDER.pop();
        BUILDER.push("time_loop");
        LOOP_DEATH = bool("deathReturn", true, "Allow an armed safe moment to prevent ordinary death. Void/admin kill, cooldown and Continuity checks remain.");
        LOOP_SECONDS = integer("recordingSeconds", 15, 4, 20, "Maximum recorded action history per owner. Safe moments expire after sixty seconds.");
        LOOP_ECHOES = integer("echoesPerPlayer", 2, 0, 2, "Replay actor ceiling; the Paradox purchase is needed for two. Zero disables actor creation, retaining rewind.");
        LOOP_WORLD = integer("worldEchoLimit", 64, 0, 128, "Hard loaded replay actor cap across all dimensions; echoes never force-load chunks.");
        LOOP_DAMAGE = decimal("replayDamageMultiplier", 1.0, 0.0, 2.0, "Recorded combat input damage multiplier. Real cover, armour, PvP/team rules and global damage settings apply at playback.");
        BUILDER.pop();
        BUILDER.push("aerokenesis");
        AIR_FLIGHT = bool("untetheredFlight", true, "Allow the late Air Mastery unassisted-flight form. Other air movement remains available.");
        AIR_CURRENTS = integer("currentsPerPlayer", 6, 1, 6, "Maximum simultaneously travelling air attacks per player; global hard limit 128.");
        AIR_PRACTICE = decimal("practiceMultiplier", 1.0, 0.0, 20.0, "Earned travel/combat Air Mastery multiplier. Does not grant points for standing still or casting into empty air.");
        AIR_SPEED = decimal("rideSpeedMultiplier", 1.0, 0.25, 1.5, "Scooter/surf horizontal speed multiplier; common motion still enforces collision, border and speed bounds.");
        BUILDER.pop();
        BUILDER.push("blackBolt");
        BLACK_BOLT_TERRAIN = bool("terrainDestruction", true, "Allow Black Bolt voice shockwaves to shatter terrain.");
        BUILDER.pop();
        BUILDER.push("metamorpho");
        META_TRANSMUTE = bool("blockTransmutation", true, "Allow protected, single-block material conversions. Never creates ores, valuables or inventories.");
        META_FLIGHT = bool("gasFlight", true, "Allow native Palladium flight while expressing a gaseous body.");
        META_RANGE = integer("transmutationRange", 8, 1, 16, "Maximum transmutation ray range; no chunk loading.");
        META_FIELDS = integer("cloudsPerPlayer", 2, 0, 2, "Maximum lingering reaction clouds per player. Global cap 64; maximum eight affected targets per cloud tick.");
        META_COST = decimal("transmutationCostMultiplier", 1.0, 0.1, 10.0, "Multiplier on the 35-Matter single-block cost.");
        BUILDER.pop();
        BUILDER.push("heroDial");
        DIAL_NATURAL = bool("ancientCityLoot", true, "Allow the unique Hero Dial to be discovered naturally. One successful roll per entire save, across all dimensions, even after restart or loss.");
        DIAL_CHANCE = integer("ancientCityChancePercent", 8, 0, 100, "Chance per newly generated minecraft:chests/ancient_city loot, until the first successful discovery. Does not refill opened chests.");
        DIAL_SECONDS = integer("transformationSeconds", 3600, 30, 3600, "Maximum duration of a randomly dialled hero. Original comic limit: one hour. No inventory/world rollback.");
        DIAL_RECHARGE = integer("redialCooldownSeconds", 60, 0, 3600, "Minecraft balance adaptation: cooldown after returning, death or logout. Stored on the device lease, so trading or copying its NBT cannot bypass it.");
        BUILDER.pop();
        // The comment is attached to the acquisition section, which is pushed on the following
        // line.
        BUILDER.comment("SBS server settings. Stop the server before editing; restart to apply consistently. Existing powers, training, progress and claims are retained.")
                .push("acquisition");
        UNIQUE = ruleValue("uniquePowers");
        RANDOM_JOIN = ruleValue("randomPowerOnJoin");
        OP_ONLY = ruleValue("operatorOnlyPowers");
        RITUAL = ruleValue("ritualAwakening");
        // Entries are checked by id, so a value such as "minecraft:stone" fails validation because
        // it lacks the "sbs:" prefix.
        DISABLED = ids("disabledPowers", "Temporarily suppress these SBS power IDs, including existing owners. Also blocks new grants. Re-enable to restore saved training. Example: [\"sbs:ultron\"]. Use sbs:glide for Ice; Peacemaker variants have separate IDs.");
        EXCLUDED = ids("excludedFromRolls", "Exclude these IDs from ritual/random-first-join pools and other natural acquisition. Operators can still grant them. Does not suppress existing owners.");
        ROLL_CHANCE = integer("ritualBaseChancePercent", 25, 0, 100, "Base success chance of a power ritual, before failed-roll protection.");
        ROLL_PITY = integer("ritualChancePerFailure", 15, 0, 100, "Added percentage points per saved failed ritual (up to five failures); final chance capped at 100.");
        BUILDER.pop();
        BUILDER.push("combat");
        POWER_PVP = bool("poweredPlayerDamageToPlayers", true, "Allow player-attributed damage to other players while the attacker has an active SBS power. False also blocks their ordinary weapons. Does not enable vanilla PvP or disable control effects; see the player-control switches below.");
        DAMAGE = decimal("outgoingDamageMultiplier", 1.0, 0.0, 10.0, "Scales player-attributed damage while an SBS power is active, including ordinary weapons; does not affect unowned environmental damage.");
        PVP_DAMAGE = decimal("additionalPvpDamageMultiplier", 1.0, 0.0, 10.0, "Additional outgoing multiplier when the victim is a player. Vanilla PvP/team rules still apply.");
        // Defined directly rather than through a helper because each entry is validated by
        // damageEntry; keep still adds it to VALUES.
        DAMAGE_BY_POWER = keep(BUILDER.comment("Entries such as sbs:ultron=0.75 or sbs:raven=1.25. Applies to player-attributed damage while that power is active, including weapons. With multiple configured powers, the smallest configured multiplier wins; entries do not multiply together.").defineListAllowEmpty(List.of("damageByPower"), List.of(), ServerConfig::damageEntry));
        COOLDOWNS = decimal("serverCooldownMultiplier", 1.0, 0.05, 20.0, "Scales SBS server cooldowns routed through its shared mutation-aware helper. Existing running timers and native Palladium-only item/key cooldowns are unchanged.");
        BUILDER.pop();
        BUILDER.push("mutations");
        NEW_MUTANTS = bool("enableNewPlayerRolls", true, "Allow latent mutant rolls on genuinely new players. Existing saved mutants are retained; enabling later does not reroll recorded players.");
        MUTATION_CHANCE = integer("chancePercent", 10, 0, 100, "Whole-percent mutant chance on the first recorded join.");
        MUTATION_STATS = decimal("statBonus", 0.2, 0.0, 2.0, "Awakened mutant attribute bonus: 0.2 means +20%. Does not alter separately defined physical traits.");
        MUTATION_COOLDOWN = decimal("cooldownReduction", 0.2, 0.0, 0.95, "Awakened mutant cooldown reduction: 0.2 means 20% shorter, before the global cooldown multiplier.");
        MUTATION_ABILITIES = bool("signatureAbilities", true, "Allow awakened mutants to use their inherited signature ability. Anatomy and passive traits remain.");
        MUTATION_ABILITY_COOLDOWNS = decimal("signatureAbilityCooldownMultiplier", 1.0, 0.1, 10.0, "Scales new mutation signature cooldowns, before the shared server multiplier and mutant reduction.");
        BUILDER.pop();
        BUILDER.push("progression");
        ASCENDANT_MOB = integer("ascendantPointsPerMob", 1, 0, 100, "Permanent points for an eligible mob kill; the 10,000-point cap and anti-farming exclusions remain.");
        ASCENDANT_PLAYER = integer("ascendantPointsPerPlayer", 1, 0, 100, "Permanent points for an eligible PvP kill; zero disables player-kill progress.");
        POWERPLEX_GAIN = decimal("powerplexProgressMultiplier", 1.0, 0.0, 20.0, "Multiplier on eligible, committed, nonfatal damage progress. Does not scale damage taken; maximum progress remains 10,000.");
        BUILDER.pop();
        BUILDER.push("performance");
        TWICE_ARMY = integer("twiceArmyLimit", 48, 0, 48, "Upper cap per Twice owner; also limited by training and the world's twiceArmyLimit gamerule.");
        TWICE_WORLD = integer("twiceWorldLimit", 384, 0, 384, "Upper cap across Twice squads; the existing world gamerule (192 by default) can be lower.");
        TWICE_SPAWNS = integer("twiceSpawnsPerTick", 8, 0, 8, "Twice creation/recall budget ceiling; the existing gamerule (4 by default) can be lower.");
        TWICE_PATHS = integer("twicePathsPerTick", 24, 0, 24, "Twice path budget ceiling; the existing gamerule (8 by default) can be lower.");
        ULTRON_DRONES = integer("ultronDroneLimit", 6, 0, 6, "Upper drone count per owner, including unloaded constructs. Training can impose a lower limit. Does not delete existing units.");
        ULTRON_SHELLS = integer("ultronStandbyBodyLimit", 2, 0, 2, "Upper standby-body count per Ultron owner. Does not remove the core or existing bodies.");
        TSPHERE_CAP = integer("nearbyTSphereLimit", 0, 0, 256, "New deployments limited by owned, loaded T-Spheres within 128 blocks. Zero preserves unrestricted deployment. Existing drones are not deleted; this is not a global unloaded-world census.");
        BUILDER.pop();
        BUILDER.push("player_control");
        STARRO_PLAYERS = bool("starroCanControlPlayers", true, "Allow new Starro player recruits. False releases active controlled players when checked; mob recruitment remains.");
        STARRO_CAP = integer("starroHiveLimit", 12, 0, 12, "Maximum hive slots, also limited by training. Existing links are not culled solely for a reduced cap.");
        STARRO_SECONDS = integer("starroPlayerDurationLimitSeconds", 180, 1, 180, "Upper duration of new player-control leases; training can make it shorter.");
        PLAYER_CAPTURE = bool("compressCanCapturePlayers", true, "Allow new Compress player captures. Disabling also releases captives on their next server tick.");
        CAPTURE_SECONDS = integer("compressCaptureSeconds", 30, 1, 120, "Player captivity limit for new captures; independent game-tick and wall-clock escape deadlines remain.");
        CAPTURE_COOLDOWN = integer("compressPlayerCooldownSeconds", 30, 1, 600, "Recovery after a successful player capture, before global/mutant cooldown changes.");
        CAPTURE_IMMUNITY = integer("compressRecaptureImmunitySeconds", 30, 1, 600, "Protection granted to a player after escaping a marble.");
        BUILDER.pop();
        BUILDER.push("compress");
        MARBLE_CAP = integer("nearbyFlyingMarbleLimit", 12, 1, 32, "Maximum owned loaded throws nearby; also bounds the number a snap can open.");
        MARBLE_SECONDS = integer("suspendedMarbleSeconds", 12, 1, 60, "Unopened suspended marbles return intact after this many loaded ticks. Does not expire stored mob/item contents.");
        BUILDER.pop();
        BUILDER.push("pathogen");
        PLAYER_INFECTION = bool("canInfectPlayers", true, "Allow exposure of players; false cures existing player infections on their next tick. Vanilla PvP must also be enabled.");
        PATHOGEN_SPREAD = bool("proximityTransmission", true, "Allow host-to-host proximity transmission. Direct aerosol/surface exposure still works.");
        PATHOGEN_DAMAGE = decimal("damageOverTimeMultiplier", 1.0, 0.0, 10.0, "Scales disease damage ticks. Does not change the incubation or symptom timeline.");
        PATHOGEN_IMMUNITY = integer("standardCureImmunitySeconds", 30, 1, 600, "Immunity duration for standard cures that normally grant thirty seconds.");
        BUILDER.pop();
        BUILDER.push("world");
        FAULTSTONES = bool("generateFaultstones", true, "Generate faultstones in new terrain; disabling does not remove existing blocks.");
        EXPLORATION_STONES = bool("explorationFaultstones", true, "Supplemental faultstone placement in already-loaded explored regions; independent of new-terrain generation.");
        QUANTUM_ENTRY = bool("quantumChamberEntry", true, "Allow travel into the chamber. False leaves exits from inside usable so players can leave.");
        // Unlike ids, this validator accepts any namespace, since the list holds dimension IDs
        // rather than SBS power IDs.
        QUANTUM_EXCLUDED = keep(BUILDER.comment("Dimension IDs excluded from NEW random chamber routes, in addition to built-in exclusions. Existing non-End paired returns remain usable. The End stays blocked by the balance patch.").defineListAllowEmpty(List.of("quantumExcludedRandomDimensions"), List.of(), o -> o instanceof String s && ResourceLocation.m_135820_(s) != null));
        QUANTUM_BUDGET = integer("quantumCleanupChunksPerTick", 2, 1, 16, "Maximum loaded old chamber chunks processed per migration tick; never forces chunks to load.");
        BUILDER.pop();
        BUILDER.push("visuals");
        FLIGHT_TRAILS = bool("bootFlightTrails", true, "Render the shared boot-flight trails (Doom, Ultron and other supported flyers). Does not change flight mechanics or unrelated attack effects. Server setting syncs to joining clients.");
        BUILDER.pop();
        // Building freezes the schema; settings are read through value, which falls back to
        // defaults until the spec is loaded.
        SPEC = BUILDER.build();
        // Empty snapshots before the first refresh mean enabled and rollable return true for every
        // power and randomDimension allows every dimension.
        disabled = Set.of(); excluded = Set.of(); quantumExcluded = Set.of(); damageByPower = Map.of();
    }

    /**
     * Records the setting in VALUES and returns it unchanged, so a definition can be wrapped
     * inline in a field assignment.
     */
    static <T extends ForgeConfigSpec.ConfigValue<?>> T keep(T value) { VALUES.add(value); return value; }
    /**
     * Helpers that attach the comment to the next definition only; the builder clears the comment
     * once the key is defined.
     */
    static ForgeConfigSpec.BooleanValue bool(String n, boolean d, String c) { return keep(BUILDER.comment(c).define(n, d)); }
    static ForgeConfigSpec.IntValue integer(String n, int d, int lo, int hi, String c) { return keep(BUILDER.comment(c).defineInRange(n, d, lo, hi)); }
    static ForgeConfigSpec.DoubleValue decimal(String n, double d, double lo, double hi, String c) { return keep(BUILDER.comment(c).defineInRange(n, d, lo, hi)); }
    /**
     * Every rule defaults to USE_GAMERULE, so a fresh config file leaves the saved gamerules in
     * charge.
     */
    static ForgeConfigSpec.EnumValue<Rule> ruleValue(String name) { return keep(BUILDER.comment("USE_GAMERULE preserves the world's gamerule. ENABLED/DISABLED overrides it without rewriting it.").defineEnum(name, Rule.USE_GAMERULE)); }
    /**
     * True only for a String that ResourceLocation.m_135820_ accepts and that starts with "sbs:";
     * for example "sbs:ultron" passes, while a non-String element or a "minecraft:" ID fails.
     */
    static boolean id(Object value) { return value instanceof String s && ResourceLocation.m_135820_(s) != null && s.startsWith("sbs:"); }
    static ForgeConfigSpec.ConfigValue<List<? extends String>> ids(String key, String comment) { return keep(BUILDER.comment(comment).defineListAllowEmpty(List.of(key), List.of(), ServerConfig::id)); }
    /**
     * USE_GAMERULE defers to the world's gamerule; ENABLED and DISABLED force the outcome in
     * effective.
     */
    public enum Rule { USE_GAMERULE, ENABLED, DISABLED }
    // Falls back to the default while the spec is not loaded yet.
    public static <T> T value(ForgeConfigSpec.ConfigValue<T> value) { return SPEC.isLoaded() ? value.get() : value.getDefault(); }
    /**
     * Typed shorthands over value that unbox the setting for callers such as damageMultiplier and
     * the event handlers.
     */
    public static int i(ForgeConfigSpec.IntValue value) { return value(value); }
    public static double d(ForgeConfigSpec.DoubleValue value) { return value(value); }
    public static boolean on(ForgeConfigSpec.BooleanValue value) { return value(value); }
    // Accepts "sbs:<power>=<multiplier>" with a finite multiplier in [0, 10].
    static boolean damageEntry(Object value) {
        if (!(value instanceof String s)) return false;
        // The -1 limit keeps trailing empty parts, so "sbs:x=" yields two parts whose empty number
        // fails to parse, and "sbs:x=1=2" yields three parts and is rejected.
        String[] parts = s.split("=", -1);
        if (parts.length != 2 || !id(parts[0].strip())) return false;
        // Double.parseDouble accepts "NaN" and "Infinity", so the isFinite check is what rejects
        // them; "sbs:ultron=0.75" passes and "sbs:ultron=-1" fails the range test.
        try { double m = Double.parseDouble(parts[1].strip()); return Double.isFinite(m) && m >= 0 && m <= 10; } catch (NumberFormatException e) { return false; }
    }
    /**
     * Called from Lifecycle on each load or reload of SPEC; copying into immutable collections
     * means later edits to the config lists cannot change the snapshots other code is reading.
     */
    public static void refresh() {
        disabled=Set.copyOf(value(DISABLED)); excluded=Set.copyOf(value(EXCLUDED)); quantumExcluded=Set.copyOf(value(QUANTUM_EXCLUDED)); HashMap<String,Double> values=new HashMap<>();
        // Each entry is split at "=" and both sides are stripped, so " sbs:raven = 1.25 " stores
        // "sbs:raven" mapped to 1.25; if a power appears twice, HashMap.put keeps the later entry.
        for(String s:value(DAMAGE_BY_POWER)) if(damageEntry(s)) values.put(s.split("=")[0].strip(), Double.parseDouble(s.split("=")[1].strip())); damageByPower=Map.copyOf(values);
    }
    /**
     * Matches on the full string form, so "sbs:ultron" in disabledPowers blocks only that ID; a
     * null power counts as enabled.
     */
    public static boolean enabled(ResourceLocation power) { return power==null || !disabled.contains(power.toString()); }
    /**
     * A power must be both enabled and absent from excludedFromRolls, so a disabled power is never
     * rollable even when it is not excluded.
     */
    public static boolean rollable(ResourceLocation power) { return enabled(power) && !excluded.contains(power.toString()); }
    /**
     * Checks only the configured list by string form; dimensions left out by other code are not
     * considered here.
     */
    public static boolean randomDimension(ResourceLocation dimension) { return !quantumExcluded.contains(dimension.toString()); }

    // Config overrides take precedence over the saved gamerule unless set to USE_GAMERULE.
    static boolean effective(MinecraftServer server, GameRules.Key<GameRules.BooleanValue> key) {
        // Only the four acquisition gamerule names map to a config value; any other key gives null
        // and falls back to the gamerule.
        ForgeConfigSpec.EnumValue<Rule> rule = switch(key.m_46328_()) { case "sbs:uniquePowers"->UNIQUE; case "sbs:randomPowerOnJoin"->RANDOM_JOIN; case "sbs:operatorOnlyPowers"->OP_ONLY; case "sbs:ritualAwakening"->RITUAL; default->null; };
        Rule effective = rule == null ? Rule.USE_GAMERULE : value(rule);
        // For example, with ritualAwakening set to DISABLED this returns false whatever the saved
        // gamerule holds; with USE_GAMERULE it returns the boolean read through
        // server.m_129900_().m_46207_(key).
        return effective == Rule.USE_GAMERULE ? server.m_129900_().m_46207_(key) : effective == Rule.ENABLED;
    }

    /**
     * ModConfigEvent is posted on the mod bus, so this listener lives in a separate class
     * subscribed to Bus.MOD.
     */
    @Mod.EventBusSubscriber(modid="sbs", bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Lifecycle {
        /**
         * The event also fires for other config files, so only events whose spec is SPEC trigger a
         * refresh, which happens on both initial load and reload.
         */
        @SubscribeEvent public static void config(ModConfigEvent event) { if(event.getConfig().getSpec()==SPEC) refresh(); }
    }

    /**
     * Builds the set of SBS powers that count as active for damage rules: the pseudo-ID
     * sbs:mutation whenever MutationService.active is true, plus each power holder whose m_135827_
     * equals "sbs", that is enabled, and that Dampening.blocked does not block. With no power
     * handler, only the mutation entry can appear.
     */
    static Set<ResourceLocation> active(ServerPlayer player) {
        HashSet<ResourceLocation> result=new HashSet<>();
        if(MutationService.active(player)) result.add(new ResourceLocation("sbs:mutation"));
        result.addAll(PowerManager.getPowerHandler(player).<Set<ResourceLocation>>map(handler->{ HashSet<ResourceLocation> power=new HashSet<>(); for(ResourceLocation id:handler.getPowerHolders().keySet()) if(id.m_135827_().equals("sbs")&&enabled(id)&&!Dampening.blocked(player,id)) power.add(id); return power; }).orElse(Set.of()));
        return result;
    }
    // The smallest configured per-power multiplier wins.
    static double damageMultiplier(Set<ResourceLocation> active, boolean pvp) {
        // For example, with sbs:ultron=0.75 and sbs:raven=1.25 both active, power ends as 0.75;
        // active powers without an entry are skipped, and with no configured power the factor
        // stays at 1.0.
        Double power=null; for(ResourceLocation id:active) { Double value=damageByPower.get(id.toString()); if(value!=null) power=power==null?value:Math.min(power,value); }
        // Worked example: outgoingDamageMultiplier 2.0, additionalPvpDamageMultiplier 1.5 on a
        // player victim and power 0.75 give 2.0 × 1.5 × 0.75 = 2.25; against a mob the PvP factor
        // is 1.0, giving 1.5.
        return d(DAMAGE) * (pvp?d(PVP_DAMAGE):1.0) * (power==null?1.0:power);
    }
    /**
     * Cancels the attack early, at HIGHEST priority, when a player with an active SBS power hits a
     * different player while poweredPlayerDamageToPlayers is off. Sources tagged
     * DamageTypeTags.f_268738_ and self-inflicted hits are left alone, which matches the cancel
     * rule in damage.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(LivingAttackEvent event){ if(event.getEntity() instanceof ServerPlayer && event.getSource().m_7639_() instanceof ServerPlayer player && event.getEntity() != player && !on(POWER_PVP) && !active(player).isEmpty() && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) event.setCanceled(true); }
    /**
     * Runs at HIGHEST so later handlers see the scaled amount. It returns early when the victim's
     * m_9236_().f_46443_ is set, for sources in the DamageTypeTags.f_268738_ tag, when no
     * ServerPlayer is attributed, or when that player has no active SBS power. With POWER_PVP off,
     * a hit on another player is cancelled rather than scaled. The product is a double and is clamped
     * before the float cast. With all three multipliers at their top of 10, the factor is 1000,
     * and a large amount then becomes Float.MAX_VALUE instead of infinity. A zero multiplier sets
     * the amount to 0 but does not cancel the event.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void damage(LivingHurtEvent event) { if(event.getEntity().m_9236_().f_46443_ || event.getSource().m_269533_(DamageTypeTags.f_268738_) || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return; Set<ResourceLocation> active=active(player); if(active.isEmpty()) return; boolean victimPlayer=event.getEntity() instanceof ServerPlayer && event.getEntity() != player; if(victimPlayer && !on(POWER_PVP)) { event.setCanceled(true); return; } event.setAmount((float)Math.min(Float.MAX_VALUE, event.getAmount()*damageMultiplier(active, victimPlayer))); }
    /**
     * Registers /sbs config, gated by source.m_6761_(2). It reports the config file path resolved
     * under LevelResource.f_78182_ and the four acquisition overrides as read through value, so
     * defaults are shown if the spec is not loaded. The feedback is not broadcast to other
     * operators, and the command returns 1.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) { event.getDispatcher().register(Commands.m_82127_("sbs").then(Commands.m_82127_("config").requires(source -> source.m_6761_(2)).executes(context -> { CommandSourceStack source=context.getSource(); MinecraftServer server=source.m_81377_(); source.m_288197_(()->Component.m_237113_("[SBS] "+server.m_129843_(LevelResource.f_78182_).resolve("serverconfig/sbs-server.toml")+" | Restart after editing. Config overrides: unique="+value(UNIQUE)+", first-join="+value(RANDOM_JOIN)+", op-only="+value(OP_ONLY)+", rituals="+value(RITUAL)+". Gamerule commands change saved rules; explicit config overrides take precedence."), false); return 1; }))); }
    /**
     * Registers SPEC as a SERVER config named sbs-server.toml; until the loader reads it, value
     * returns defaults and the snapshots stay empty.
     */
    public static void init() { ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SPEC, "sbs-server.toml"); }
}
