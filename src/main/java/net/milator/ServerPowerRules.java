/*
 * Enforces server-wide rules on who may hold this mod's superpowers, using four boolean game
 * rules: unique powers, random power on join, operator-only powers and ritual awakening. A History
 * object kept in the overworld's saved data records which player UUIDs have claimed each managed
 * power key, which players have joined, and their last known names. Every acquisition path
 * (natural, collect, filter, grant and the give command) asks allowed() first and then records the
 * claim. observe() and the startup import backfill claims from online players and from offline
 * player files. A thread-local depth counter marks calls made inside grant() as administrative, so
 * nested checks let them through.
 */
package net.milator;

import com.mojang.brigadier.arguments.BoolArgumentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.util.property.PalladiumProperties;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ServerPowerRules {
    /**
     * When on, a power key claimed by one player is unavailable to everyone else. See
     * History.available().
     */
    public static final GameRules.Key<GameRules.BooleanValue> UNIQUE = GameRules.m_46189_("sbs:uniquePowers", GameRules.Category.PLAYER,
            GameRules.BooleanValue.m_46250_(false));
    /**
     * When on, join() rolls one power from RANDOM_POOL on a player's first join.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RANDOM_JOIN = GameRules.m_46189_("sbs:randomPowerOnJoin", GameRules.Category.PLAYER,
            GameRules.BooleanValue.m_46250_(false));
    /**
     * When on, only administrative grants or powers the player already owns pass allowed(), and
     * natural() rejects every non-administrative acquisition.
     */
    public static final GameRules.Key<GameRules.BooleanValue> OP_ONLY = GameRules.m_46189_("sbs:operatorOnlyPowers", GameRules.Category.PLAYER,
            GameRules.BooleanValue.m_46250_(false));
    /**
     * Defaults to true; it has no effect while OP_ONLY is on.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RITUAL = GameRules.m_46189_("sbs:ritualAwakening", GameRules.Category.PLAYER,
            GameRules.BooleanValue.m_46250_(true));
    /**
     * Calling this loads the class, which runs the static initializers that register the rule keys
     * above.
     */
    public static void init() {}

    /**
     * Depth of grant() calls on this thread; any value above zero makes the checks treat
     * acquisition as administrative. grant() saves and restores the previous value, so nested
     * grants unwind correctly.
     */
    private static final ThreadLocal<Integer> ADMIN = ThreadLocal.withInitial(() -> 0);

    /**
     * Candidates for the join roll and the powers the ritual rule blocks; each path becomes an id
     * in the sbs namespace.
     */
    public static final List<ResourceLocation> RANDOM_POOL = List.of(
            "zatanna", "powerplex", "plastic_man", "starfire", "vision", "bullseye", "doctor_doom", "scarlet_witch", "ultron", "dazzler",
            "domino", "omega_beams", "ascendant", "rogue", "starro", "pathogen", "glide", "sideways", "flashtime", "etrigan",
            "red_tornado", "compress", "resurrection_man", "one_for_all", "deadman", "animal_channel", "beast_boy", "matter_eater",
            "statue", "twice", "shapeshifter", "iron_fist", "luke_cage", "manchester_black", "cyborg", "loki", "clayface",
            "negative_man", "raven").stream().map(id -> new ResourceLocation("sbs", id)).toList();

    /**
     * Null-safe; only non-retired ids in the sbs namespace are subject to claims and restrictions.
     */
    public static boolean managed(ResourceLocation id) { return id != null && id.m_135827_().equals("sbs") && !RetiredPowerMigration.retiredPower(id); }
    /**
     * Collapses every peacemaker_ variant into one claim key, so sbs:peacemaker_a and
     * sbs:peacemaker_b share uniqueness; other ids use their full string, e.g. "sbs:raven".
     */
    static String key(ResourceLocation id) {
        return id.m_135815_().startsWith("peacemaker_") ? "sbs:peacemaker" : id.toString();
    }

    public static final class History extends SavedData {
        /**
         * The TreeMap keeps keys sorted, so the saved claim list comes out in a stable order.
         */
        final Map<String, Set<UUID>> claims = new TreeMap<>();
        final Set<UUID> joined = new HashSet<>();
        final Map<UUID, String> names = new HashMap<>();
        /**
         * Map.put returns the previous name, so the data is marked changed only when the stored
         * name actually differs; blank names and names over 64 characters are ignored.
         */
        void remember(ServerPlayer player) {
            var name = player.m_36316_().getName();
            if (name != null && !name.isBlank() && name.length() <= 64 && !name.equals(names.put(player.m_20148_(), name))) this.m_77762_();
        }

        /**
         * Requires an explicit record for this UUID, unlike available(), which also passes when no
         * one has claimed the key.
         */
        boolean owns(UUID uuid, ResourceLocation id) { return claims.getOrDefault(key(id), Set.of()).contains(uuid); }
        /**
         * Example: with raven claimed only by A, A gets true and B gets false; with no owners
         * recorded, everyone gets true.
         */
        boolean available(UUID uuid, ResourceLocation id) { var owners = claims.get(key(id)); return owners == null || owners.isEmpty() || owners.contains(uuid); }

        void record(UUID uuid, ResourceLocation id) {
            // Unmanaged ids are dropped, and the data is marked changed only when the UUID is new
            // for that key.
            if (managed(id) && claims.computeIfAbsent(key(id), ignored -> new HashSet<>()).add(uuid)) this.m_77762_();
        }

        /**
         * Returns true only the first time a UUID is seen; join() uses this as its first-join
         * flag.
         */
        boolean visit(UUID uuid) { var joined = this.joined.add(uuid); if (joined) this.m_77762_(); return joined; }


        /**
         * Reads lists of compounds (tag type 10) for names and claims, and a list of strings (type
         * 8) for joined players. Claims go through record(), so retired or unmanaged ids are
         * discarded on load, and loading any claim marks the data changed.
         */
        public static History load(CompoundTag tag) {
            var history = new History();
            for (Tag element : tag.m_128437_("names", 10)) {
                var entry = (CompoundTag) element;
                var name = entry.m_128461_("name");
                if (entry.m_128403_("owner") && !name.isBlank() && name.length() <= 64) history.names.put(entry.m_128342_("owner"), name);
            }

            for (Tag element : tag.m_128437_("claims", 10)) {
                var claim = (CompoundTag) element;
                // A power string that parses to null, or an entry with no owner, is skipped.
                var id = ResourceLocation.m_135820_(claim.m_128461_("power"));
                if (id != null && claim.m_128403_("owner")) history.record(claim.m_128342_("owner"), id);
            }

            for (Tag element : tag.m_128437_("joined", 8)) {
                // Strings that are not valid UUIDs are silently skipped.
                try { history.joined.add(UUID.fromString(element.m_7916_())); } catch (IllegalArgumentException ignored) {}
            }

            return history;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            var claims = new ListTag();
            this.claims.forEach((key, owners) -> owners.forEach(owner -> {
                var claim = new CompoundTag(); claim.m_128359_("power", key); claim.m_128362_("owner", owner); claims.add(claim);
            }));
            tag.m_128365_("claims", claims);
            var joined = new ListTag(); this.joined.forEach(id -> joined.add(StringTag.m_129297_(id.toString()))); tag.m_128365_("joined", joined);
            var names = new ListTag(); this.names.forEach((owner, name) -> {
                var entry = new CompoundTag(); entry.m_128362_("owner", owner); entry.m_128359_("name", name); names.add(entry);
            });
            tag.m_128365_("names", names);
            return tag;
        }
    }

    /**
     * Stored in the overworld's data storage under "sbs_power_claims"; an empty History is created
     * when none exists.
     */
    public static History history(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(History::load, History::new, "sbs_power_claims");
    }

    static boolean rule(ServerPlayer player, GameRules.Key<GameRules.BooleanValue> key) {
        // Reads the rule through ServerConfig.effective rather than straight from the game rules.
        return ServerConfig.effective(player.f_8924_, key);
    }

    static boolean borrowing(ServerPlayer player, ResourceLocation id) {
        // Parsed as Rogue borrowing OR (Deadman possessing AND not Deadman's own power). Powers
        // held this way bypass every rule and are never recorded.
        return RogueService.borrows(player, id) || DeadmanService.possessing(player) && !id.equals(DeadmanService.POWER);
    }

    /**
     * Order matters: unmanaged or borrowed ids always pass, then uniqueness, then OP_ONLY.
     * Example: with OP_ONLY on, a player who has not claimed sbs:raven gets false unless
     * administrative is true.
     */
    public static boolean allowed(ServerPlayer player, ResourceLocation id, boolean administrative) {
        if (!managed(id) || borrowing(player, id)) return true;
        var history = history(player.f_8924_);
        if (rule(player, UNIQUE) && !history.available(player.m_20148_(), id)) return false;
        return !rule(player, OP_ONLY) || administrative || history.owns(player.m_20148_(), id);
    }

    /**
     * Sends a restriction message and returns false on the first failing gate. The rollable check
     * and the ritual gate apply only outside grant().
     */
    public static boolean natural(ServerPlayer player, ResourceLocation id) {
        if (!ServerConfig.enabled(id) || (ADMIN.get() == 0 && !ServerConfig.rollable(id))) {
            player.m_5661_(Component.m_237113_("[SBS] This power is restricted by the server config."), true);
            return false;
        }
        // With ritual awakening on, random-pool powers are not obtainable from natural sources.
        if (ADMIN.get() == 0 && !rule(player, OP_ONLY) && rule(player, RITUAL) && RANDOM_POOL.contains(id)) {
            player.m_5661_(Component.m_237113_("Find faultstones and bring three matching splinters to an Awakening Focus. /awakening explains the circle."), true);
            return false;
        }
        // The second clause rejects non-administrative acquisition under OP_ONLY even for powers
        // the player already owns.
        if (!allowed(player, id, ADMIN.get() > 0) || (rule(player, OP_ONLY) && ADMIN.get() <= 0)) {
            // Says "already claimed" only when uniqueness is the real cause; otherwise it blames
            // the operator restriction.
            var message = rule(player, UNIQUE) && !history(player.f_8924_).available(player.m_20148_(), id)
                    ? "This power has already been claimed." : "Power acquisition is restricted to operator grants.";
            player.m_5661_(Component.m_237113_("[SBS] " + message), true);
            return false;
        }
        return true;
    }

    public static void record(ServerPlayer player, ResourceLocation id) {
        // Borrowed powers never become claims, and each record also refreshes the player's stored
        // name.
        if (borrowing(player, id)) return;
        var history = history(player.f_8924_);
        history.record(player.m_20148_(), id);
        history.remember(player);
    }

    public static boolean collect(LivingEntity living, ResourceLocation id) {
        // Non-players and unmanaged ids pass without being recorded.
        if (!(living instanceof ServerPlayer player) || !managed(id)) return true;
        if (!allowed(player, id, ADMIN.get() > 0)) return false;
        record(player, id);
        return true;
    }

    /**
     * Builds a new list of the ids that pass, recording each kept id as a side effect. Borrowed
     * ids are dropped entirely.
     */
    public static List<ResourceLocation> filter(ServerPlayer player, List<ResourceLocation> source) {
        var result = new ArrayList<ResourceLocation>();
        for (var id : source) {
            // While a Rogue echo is held, only powers still listed in the player's superpower ids pass.
            if (ADMIN.get() <= 0 && RogueService.echoes.containsKey(player.m_20148_()) && !PalladiumProperties.SUPERPOWER_IDS.get(player).contains(id)) continue;
            if (RogueService.borrows(player, id)) continue;
            if (managed(id) && !allowed(player, id, ADMIN.get() > 0)) continue;
            result.add(id);
            record(player, id);
        }
        return result;
    }

    static void observe(ServerPlayer player) {
        // While Deadman is possessing the player, the current powers are skipped because they are
        // not the player's own.
        if (DeadmanService.possessing(player)) return;
        for (var id : SuperpowerUtil.getSuperpowerIds(player)) record(player, id);
        PowerManager.getPowerHandler(player).ifPresent(handler -> handler.getPowerHolders().forEach((id, holder) -> {
            // Borrowed and Rogue holders are excluded so they do not turn into claims.
            if (!(holder instanceof BorrowedPowerHolder) && !(holder instanceof RoguePowerHolder)) record(player, id);
        }));
        // Etrigan and Red Tornado count as claimed once their attunement flag is set.
        if (EtriganService.attuned(player)) record(player, EtriganService.POWER);
        if (RedTornadoService.data(player).m_128471_("attuned")) record(player, RedTornadoService.POWER);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        var server = event.getServer();
        var history = history(server);
        // Import claims from the saved data of every player not yet recorded as joined.
        var playerData = server.m_129843_(LevelResource.f_78176_).toFile().listFiles((directory, name) -> name.endsWith(".dat"));
        if (playerData != null) for (var file : playerData) {
            UUID uuid;
            try { uuid = UUID.fromString(file.getName().replace(".dat", "")); } catch (IllegalArgumentException ignored) { continue; }
            if (history.joined.contains(uuid)) continue;
            CompoundTag tag;
            try { tag = NbtIo.m_128937_(file); } catch (IOException error) { throw new IllegalStateException("Cannot import SBS power claims from " + file, error); }
            importPlayer(history, uuid, tag);
            history.visit(uuid);
        }
        // Online players are also observed and marked joined, so a later join() for them is not
        // treated as a first join.
        for (var player : server.m_6846_().m_11314_()) { observe(player); history.visit(player.m_20148_()); }
    }

    /**
     * Mutates the loaded tag: legacy migration and Rogue restoration run first. If Deadman
     * recovery ids exist, they replace the Palladium superpowers and powers before the scan, so
     * claims follow the recovered state.
     */
    static void importPlayer(History history, UUID uuid, CompoundTag tag) {
        LegacyMigration.rewrite(tag);
        RogueNativeState.restoreOffline(tag);
        var recovery = tag.m_128469_("ForgeData").m_128469_("sbs_deadman").m_128469_("recovery");
        if (recovery.m_128425_("ids", 9)) {
            var palladium = tag.m_128469_("Palladium");
            var properties = palladium.m_128469_("Properties");
            properties.m_128365_("superpowers", recovery.m_128437_("ids", 8).m_6426_());
            palladium.m_128365_("Properties", properties);
            palladium.m_128365_("Powers", recovery.m_128469_("powers").m_6426_());
            tag.m_128365_("Palladium", palladium);
        }
        importClaims(history, uuid, tag);
    }

    /**
     * Walks the whole tag tree, so matching keys count at any depth. Matched values are still
     * recursed into.
     */
    static void importClaims(History history, UUID uuid, Tag node) {
        if (node instanceof CompoundTag object) {
            for (var key : object.m_128431_()) {
                var value = object.m_128423_(key);
                if (key.equals("Powers") && value instanceof CompoundTag powers) for (var id : powers.m_128431_()) {
                    var parsed = ResourceLocation.m_135820_(id);
                    // Only power entries with a non-empty compound count as claims.
                    if (managed(parsed) && !powers.m_128469_(id).m_128456_()) history.record(uuid, parsed);
                }
                if (key.equals("superpowers") && value instanceof ListTag ids) for (var id : ids) {
                    var parsed = ResourceLocation.m_135820_(id.m_7916_());
                    if (managed(parsed)) history.record(uuid, parsed);
                }
                if (key.equals("skipz_etrigan") && value instanceof CompoundTag etrigan && etrigan.m_128471_("attuned")) history.record(uuid, EtriganService.POWER);
                if (key.equals("wrenly_red_tornado") && value instanceof CompoundTag tornado && tornado.m_128471_("attuned")) history.record(uuid, RedTornadoService.POWER);
                importClaims(history, uuid, value);
            }
        }
        else if (node instanceof ListTag values) for (var value : values) importClaims(history, uuid, value);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) join(player);
    }

    /**
     * Order: refresh the name, backfill current claims, then mark as visited. MutationService
     * receives the first-join flag whatever the random rule says. Returns the rolled id, or null
     * when no roll happens or every candidate fails.
     */
    public static ResourceLocation join(ServerPlayer player) {
        history(player.f_8924_).remember(player);
        observe(player);
        var firstJoin = history(player.f_8924_).visit(player.m_20148_());

        MutationService.firstJoin(player, firstJoin);

        if (!firstJoin || !rule(player, RANDOM_JOIN)) return null;
        if (rule(player, OP_ONLY)) { player.m_213846_(Component.m_237113_("[SBS] Automatic power assignment is disabled by operatorOnlyPowers.")); return null; }
        // Players who already hold any managed power get no roll.
        if (SuperpowerUtil.getSuperpowerIds(player).stream().anyMatch(ServerPowerRules::managed)) return null;

        // Candidates must be registered in Palladium, rollable, allowed without admin rights and
        // not retired by the inhibitor. The list is copied into an ArrayList because toList() is
        // unmodifiable and shuffle needs a mutable list.
        var candidates = new ArrayList<>(RANDOM_POOL.stream().filter(id -> PowerManager.getInstance(player.m_9236_()).getPower(id) != null
                && ServerConfig.rollable(id) && allowed(player, id, false) && !InhibitorService.retired(player, id)).toList());

        // Seeded from the player's own random source; candidates are tried in shuffled order and
        // the first successful grant wins.
        var rng = new Random(player.m_217043_().m_188505_());
        Collections.shuffle(candidates, rng);
        for (var id : candidates) if (grant(player, id)) {
            player.m_213846_(Component.m_237113_("[SBS] Your random power is " + id + ". Open Palladium to train it."));
            return id;
        }

        player.m_213846_(Component.m_237113_("[SBS] No unclaimed eligible random powers remain. Ask an operator for help."));
        return null;
    }

    /**
     * Refuses disabled, unmanaged or unregistered ids, and ids blocked even for an administrator
     * (uniqueness). Raising ADMIN makes nested natural, collect and filter checks inside the
     * awaken services treat this as administrative. The finally block restores it even if a
     * service throws.
     */
    public static boolean grant(ServerPlayer player, ResourceLocation id) {
        if (!ServerConfig.enabled(id) || !managed(id) || PowerManager.getInstance(player.m_9236_()).getPower(id) == null
                || !allowed(player, id, true)) return false;
        var previous = ADMIN.get();
        ADMIN.set(previous + 1);
        try {
            boolean added = switch (id.m_135815_()) {
                // Etrigan records the claim as soon as it is newly attuned, even if adding the
                // superpower then fails.
                case "etrigan" -> { if (!EtriganService.attuned(player)) { EtriganService.data(player).m_128379_("attuned", true); record(player, id); } yield SuperpowerUtil.addSuperpower(player, id); }
                case "red_tornado" -> { RedTornadoService.data(player).m_128379_("attuned", true); yield SuperpowerUtil.addSuperpower(player, id); }
                case "one_for_all" -> OneForAllService.awaken(player);
                case "cyborg" -> CyborgService.awaken(player);
                case "clayface" -> ClayfaceService.awaken(player);
                case "loki" -> LokiService.awaken(player);
                case "raven" -> RavenService.awaken(player);
                case "negative_man" -> NegativeManService.awaken(player);
                case "iron_fist" -> IronFistService.awaken(player);
                case "luke_cage" -> LukeCageService.awaken(player);
                case "manchester_black" -> ManchesterService.awaken(player);
                case "compress" -> CompressService.awaken(player);
                case "resurrection_man" -> ResurrectionService.awaken(player);
                case "statue" -> StatueService.awaken(player);
                case "twice" -> TwiceService.awaken(player);
                case "shapeshifter" -> ShapeshiftService.awaken(player);
                case "powerplex" -> PowerplexService.awaken(player);
                default -> SuperpowerUtil.addSuperpower(player, id);
            };
            // Records the claim only when the power was actually added.
            if (added) record(player, id);
            return added;
        } finally { ADMIN.set(previous); }
    }

    public static int commandGrant(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id, String keep) {
        // sbs:iceman is redirected to the Glide power by a recursive call.
        if (id.equals(new ResourceLocation("sbs", "iceman"))) return commandGrant(source, targets, GlideService.POWER, keep);
        if (!source.m_6761_(2)) { source.m_81352_(Component.m_237113_("Operator permission level 2 is required.")); return 0; }
        int granted = 0;
        for (var target : targets) {
            if (!(target instanceof ServerPlayer player)) { source.m_81352_(Component.m_237113_("SBS power grants require a player.")); continue; }
            if (!allowed(player, id, true)) { source.m_81352_(Component.m_237113_(id + " is already claimed; " + player.m_6302_() + " was unchanged.")); continue; }
            // Players who already hold the id are counted without a new grant.
            if (!new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player)).contains(id) && !grant(player, id)) {
                source.m_81352_(Component.m_237113_("Could not grant " + id + " to " + player.m_6302_() + ".")); continue;
            }
            if (keep != null) {
                var list = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                // Removes every other id when keep is "all" or "*", equals that id string, or
                // names its namespace as "ns:all". Example: "sbs:all" strips other sbs powers and
                // leaves other namespaces.
                list.removeIf(other -> !other.equals(id) && (keep.equals("all") || keep.equals("*") || other.toString().equals(keep) || keep.equals(other.m_135827_() + ":all")));
                SuperpowerUtil.setSuperpowerIds(player, list);
            }
            granted++;
        }
        // The lambda needs an effectively final copy of the counter.
        final int count = granted;
        source.m_288197_(() -> Component.m_237113_("[SBS] Granted " + id + " to " + count + " player(s)."), true);
        return granted;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds /sbs with a claims subcommand, one toggle per rule at permission level 2, and
        // power give.
        var root = Commands.m_82127_("sbs");
        root.then(PowerClaimsCommand.node());
        for (var entry : Map.of("uniquePowers", UNIQUE, "randomPowerOnJoin", RANDOM_JOIN,
                "operatorOnlyPowers", OP_ONLY, "ritualAwakening", RITUAL).entrySet()) {
            var key = entry.getValue();
            root.then(Commands.m_82127_(entry.getKey()).requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("enabled", BoolArgumentType.bool()).executes(context -> {
                        var enabled = BoolArgumentType.getBool(context, "enabled");
                        // Sets the game rule directly on the server, which also notifies it of the
                        // change.
                        context.getSource().m_81377_().m_129900_().m_46170_(key).m_46246_(enabled, context.getSource().m_81377_());
                        context.getSource().m_288197_(() -> Component.m_237113_(key.m_46328_() + " = " + enabled), true); return 1;
                    })));
        }
        // Suggestions list only managed registered powers; typed ids are still checked by
        // commandGrant() and grant().
        root.then(Commands.m_82127_("power").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("power", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82957_(
                                        PowerManager.getInstance(context.getSource().m_81372_()).getPowers().stream()
                                                .map(Power::getId).filter(ServerPowerRules::managed), builder))
                                .executes(context -> commandGrant(context.getSource(), EntityArgument.m_91477_(context, "players"),
                                        ResourceLocationArgument.m_107011_(context, "power"), null))))));
        event.getDispatcher().register(root);
    }
}
