/*
 * Implements the Compress power, with which a player aims at a nearby creature, stores it in a
 * marble item and releases it later. Mobs are saved as tags in CompressStorage under a random
 * token that is also written on the marble. Players are instead moved to a cell in a pocket
 * dimension, and their origin and an anagram are saved in their own persistent data under KEY.
 * Tick, chat, command, attack, login, logout and clone handlers keep a captured player confined
 * until they solve the anagram, time runs out or they leave the pocket, and free() then restores
 * them.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "sbs")
public final class CompressService {
    /**
     * Id of the power that holder(), awaken() and the Dampening check look up.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "compress");
    /**
     * Dimension that captured players are teleported into; tick() frees any captured player found
     * outside it.
     */
    public static final ResourceKey<Level> POCKET = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("sbs", "marble_void"));
    /**
     * Persistent-data key whose presence alone makes captured() true; its tag holds the whole
     * capture state that prompt, answer, tick and free read.
     */
    static final String KEY = "sbs_compressed";
    /**
     * Each pair is an answer and its hint, and every answer has six letters; capturePlayer picks
     * one pair at random.
     */
    static final String[][] WORDS = {{"planet","a world"},{"silver","a shiny metal"},{"dragon","a mythical creature"},
            {"forest","many trees"},{"marble","your tiny prison"},{"puzzle","something to solve"},
            {"castle","a fortified home"},{"copper","a reddish metal"}};

    /**
     * Returns null when Dampening blocks the power, when there is no power handler, or when the
     * handler has no Compress holder, so callers must null-check.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * True only when the power is held and the named ability exists and is unlocked, so a dampened
     * player counts as untrained.
     */
    static boolean trained(Player player, String ability) {
        IPowerHolder holder = holder(player);
        AbilityInstance instance = holder == null ? null : holder.getAbilities().get(ability);
        return instance != null && instance.isUnlocked();
    }

    public static boolean captured(Entity entity) {
        return entity instanceof Player player && player.getPersistentData().m_128441_(KEY);
    }

    /**
     * Cooldowns, immunity windows and capture deadlines are all tick stamps from this one level,
     * so they stay comparable while players move between dimensions, including the pocket.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    static void tell(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_("[Compress] " + message));
    }

    /**
     * Gate shared by casting, capture and release, and applied to prey as well: the player must
     * pass the alive and m_5833_ checks and must not be captured or held in any of the other
     * listed services' states.
     */
    static boolean ready(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !captured(player)
                && !StatueService.active(player) && !DeadmanGhost.active(player)
                && !DeadmanService.controlled(player)
                && !DeadmanService.possessing(player) && !StarroService.controlled(player)
                && !NegativeManService.projecting(player) && !ManchesterService.locked(player)
                && !CyborgService.autopilot(player);
    }

    /**
     * Returns false and changes nothing unless ServerPowerRules allows the power naturally, the
     * player lacks it and the power is registered; otherwise the power is appended to the existing
     * superpower list.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER) || SuperpowerUtil.hasSuperpower(player, POWER)
                || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        List<ResourceLocation> powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        powers.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, powers);
        tell(player, "Compress awakened. Bind Compress in Palladium. Aim at a mob nearby; its marble goes straight into your inventory.");
        return true;
    }

    /**
     * Command entry point that returns 1 on a capture and 0 otherwise; the cooldown message here
     * is the only feedback, because capture() repeats the check silently.
     */
    public static int cast(ServerPlayer player) {
        if (!ready(player) || !trained(player, "capture")) return 0;
        if (now(player) < player.getPersistentData().m_128454_("sbs_compress_cd")) { tell(player, "Let your hand recover first."); return 0; }
        // Ray from the eyes, four blocks along the look vector.
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(4.0));
        // Squared distance, so 16.0 equals the four-block reach; each closer ray hit lowers it,
        // which leaves the nearest visible target.
        LivingEntity target = null; double nearest = 16.0;
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(4.0), e -> e != player && e.m_6084_())) {
            // Hitboxes are grown by 0.15 so a near miss still counts; the hit point is where the
            // ray enters that box.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(.15).m_82371_(eye, end);
            if (hit.isPresent() && player.m_142582_(candidate) && eye.m_82557_(hit.get()) < nearest) {
                nearest = eye.m_82557_(hit.get()); target = candidate;
            }
        }
        if (target == null) { tell(player, "Aim at a mob within four blocks."); return 0; }
        return capture(player, target) ? 1 : 0;
    }

    /**
     * Re-checks readiness, training, cooldown, the five-block range, sight and the riding,
     * captured and controlled states, so these rules hold even when cast() was not the caller.
     */
    static boolean capture(ServerPlayer player, LivingEntity target) {
        if (!ready(player) || !trained(player, "capture") || now(player) < player.getPersistentData().m_128454_("sbs_compress_cd")
                || target == player || !target.m_6084_() || target.m_9236_() != player.m_9236_() || player.m_20270_(target) > 5f || !player.m_142582_(target)
                || target.m_20159_() || target.m_20160_() || captured(target) || StarroService.controlled(target)
                || StatueService.active(target) || DeadmanService.controlled(target)) return false;
        // A negative slot index means there is no free slot; this is checked before anything is
        // saved, so a full inventory changes nothing.
        if (player.m_150109_().m_36062_() < 0) { tell(player, "Make room in your inventory for the marble."); return false; }
        if (target instanceof ServerPlayer prey) {
            return capturePlayer(player, prey);
        }
        // Only Mob instances can pass; the listed types are refused, as are mobs that fail m_6072_
        // or whose type fails m_20584_.
        if (!(target instanceof Mob mob) || !mob.m_6072_() || ScarletService.massive(mob)
                || mob instanceof WitherBoss || mob instanceof TwiceDouble
                || mob instanceof NegativeBodyEntity || mob instanceof UltronConstruct
                || mob instanceof DoomBot
                || !mob.m_6095_().m_20584_()) {
            tell(player, "This creature cannot be compressed."); return false;
        }
        // A mob with an owner can only be taken by that owner; unowned mobs pass.
        if (mob instanceof OwnableEntity ownable
                && ownable.m_21805_() != null && !ownable.m_21805_().equals(player.m_20148_())) {
            tell(player, "You cannot take another player's companion."); return false;
        }
        CompoundTag state = new CompoundTag();
        try {
            // The mob's state is written into the tag; a false result or an exception leaves the
            // mob in the world.
            if (!mob.m_20223_(state)) { tell(player, "This creature cannot be safely stored."); return false; }
        } catch (RuntimeException ex) { tell(player, "This creature cannot be safely stored."); return false; }
        CompressStorage library = CompressStorage.get(player.f_8924_);
        // The stored tag and the marble share this token, which is the only link between them.
        UUID token = library.put(state);
        ItemStack marble = marble(token, mob.m_5446_().getString());
        // If the marble cannot be added, the library entry is removed again so no orphaned mob
        // data remains.
        if (!player.m_150109_().m_36054_(marble)) { library.remove(token); return false; }
        CompressTricks.captureFx(player, mob);
        // The mob is removed only after its state is stored and the marble is in the inventory.
        mob.m_146870_();
        // The cooldown is 20 ticks with mastery and 40 without, then adjusted by
        // MutationService.cooldown.
        player.getPersistentData().m_128356_("sbs_compress_cd", now(player)
                + MutationService.cooldown(player, trained(player, "mastery") ? 20L : 40L));
        return true;
    }

    static ItemStack marble(UUID token, String label) {
        ItemStack marble = new ItemStack(SidewaysMod.COMPRESS_MARBLE.get());
        marble.m_41784_().m_128362_("token", token); marble.m_41784_().m_128359_("occupant", label);
        return marble;
    }

    /**
     * Needs ServerConfig.on(PLAYER_CAPTURE), the encore ability, and prey that is ready, passes
     * m_7500_ and m_7099_, and is outside its post-release immunity window.
     */
    static boolean capturePlayer(ServerPlayer player, ServerPlayer prey) {
        if (!ServerConfig.on(ServerConfig.PLAYER_CAPTURE)) return false;
        if (!trained(player, "encore")) { tell(player, "Unlock Human Encore in the skill tree first (30 levels)."); return false; }
        if (!ready(prey) || prey.m_7500_() || !player.m_7099_(prey)
                || !player.f_8924_.m_129799_()
                || now(prey) < prey.getPersistentData().m_128454_("sbs_compress_immunity")) return false;
        ServerLevel pocket = player.f_8924_.m_129880_(POCKET);
        if (pocket == null) { tell(player, "The marble dimension is unavailable; restart the server after installing this update."); return false; }
        CompoundTag state = new CompoundTag();
        // The origin is stored as a dimension id string plus position and rotation, so free() can
        // return the prey there.
        state.m_128359_("dimension", prey.m_9236_().m_46472_().m_135782_().toString());
        state.m_128347_("x", prey.m_20185_()); state.m_128347_("y", prey.m_20186_()); state.m_128347_("z", prey.m_20189_());
        state.m_128350_("yaw", prey.m_146908_()); state.m_128350_("pitch", prey.m_146909_());
        // Tick deadline at 20 ticks per configured second, so a setting of 60 gives until = now +
        // 1200.
        state.m_128356_("until", now(player) + 20L * ServerConfig.i(ServerConfig.CAPTURE_SECONDS));
        // wall-clock backstop in case game time stalls
        state.m_128356_("deadline", System.currentTimeMillis() + 1000L * ServerConfig.i(ServerConfig.CAPTURE_SECONDS));
        // Cells lie along the x axis, 32 blocks apart, in 100000 slots; floorMod keeps negative
        // hashes in range, so for example a hash of 123456 gives 23456 * 32 = 750592.
        UUID token = UUID.randomUUID(); state.m_128362_("token", token); state.m_128405_("cell", Math.floorMod(prey.m_20148_().hashCode(), 100000) * 32);
        String[] puzzle = WORDS[player.m_217043_().m_188503_(WORDS.length)];
        // The scramble seed comes from the capturer's random source, so the letters shown can
        // differ between captures of the same word.
        state.m_128359_("answer", puzzle[0]); state.m_128359_("hint", puzzle[1]); state.m_128359_("scrambled", scramble(puzzle[0], player.m_217043_().m_188505_()));
        // The extra player tag sends release() down the player branch instead of to the library.
        ItemStack marble = marble(token, prey.m_36316_().getName()); marble.m_41784_().m_128362_("player", prey.m_20148_());
        // The marble is added before the prey is touched, so a failure here leaves the prey where
        // it was.
        if (!player.m_150109_().m_36054_(marble)) return false;
        CompressTricks.captureFx(player, prey);
        prey.m_6915_();
        // The state is stored before the teleport so that, in the pocket, tick() sees a captured
        // player inside POCKET rather than freeing them.
        prey.getPersistentData().m_128365_(KEY, state); prey.m_8127_();
        // Places the prey at the cell centre at y 65 and clears motion and fall distance.
        prey.m_8999_(pocket, state.m_128451_("cell") + .5, 65, .5, 0, 0); prey.m_20256_(Vec3.f_82478_); prey.f_19789_ = 0;
        player.getPersistentData().m_128356_("sbs_compress_cd", now(player) + MutationService.cooldown(player, 20L * ServerConfig.i(ServerConfig.CAPTURE_COOLDOWN)));
        prompt(prey);
        return true;
    }

    /**
     * The shuffle is deterministic for a given seed; if it reproduces the word, the first letter
     * is moved to the end instead, so planet becomes lanetp and none of the WORDS is ever shown
     * unscrambled.
     */
    static String scramble(String word, long seed) {
        List<Character> chars = new ArrayList<>(); for (char c : word.toCharArray()) chars.add(c);
        Collections.shuffle(chars, new Random(seed)); StringBuilder out = new StringBuilder(); chars.forEach(out::append);
        String result = out.toString(); return result.equals(word) ? word.substring(1) + word.charAt(0) : result;
    }

    /**
     * Remaining seconds are rounded up and never shown below 1: with 21 ticks left, (21 + 19) / 20
     * = 2.
     */
    static void prompt(ServerPlayer player) {
        CompoundTag state = player.getPersistentData().m_128469_(KEY);
        tell(player, "Unscramble " + state.m_128461_("scrambled").toUpperCase(Locale.ROOT) + " — " + state.m_128461_("hint")
                + ". Type the word in chat to escape. Automatic release within " + Math.max(1, (state.m_128454_("until") - now(player) + 19) / 20) + " seconds.");
    }

    /**
     * Returns true only for a correct guess, which frees the player; surrounding spaces and letter
     * case are ignored.
     */
    static boolean answer(ServerPlayer player, String guess) {
        if (!captured(player)) return false;
        CompoundTag state = player.getPersistentData().m_128469_(KEY);
        if (guess.strip().equalsIgnoreCase(state.m_128461_("answer"))) { free(player); return true; }
        tell(player, "Not quite. Hint: " + state.m_128461_("hint") + ". " + state.m_128461_("scrambled").toUpperCase(Locale.ROOT));
        return false;
    }

    /**
     * Does nothing for a player who is not captured, so repeated calls from login, logout and tick
     * have no effect.
     */
    static void free(ServerPlayer player) {
        if (!captured(player)) return;
        // The state is read into a local because the key is removed below.
        CompoundTag state = player.getPersistentData().m_128469_(KEY).m_6426_();
        // An unknown dimension id falls back to the level that now() reads.
        ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(state.m_128461_("dimension"))));
        if (level == null) level = player.f_8924_.m_129783_();
        Vec3 dest = new Vec3(state.m_128459_("x"), state.m_128459_("y"), state.m_128459_("z"));
        // After that fallback the saved coordinates belong to another dimension, so the
        // destination becomes one block above that level's m_220360_ position.
        if (!level.m_46472_().m_135782_().toString().equals(state.m_128461_("dimension"))) dest = Vec3.m_82539_(level.m_220360_()).m_82520_(0,1,0);
        level.m_46865_(BlockPos.m_274446_(dest));
        // step upward until the player's box fits
        for (int i = 0; i < 16 && !level.m_45756_(player, player.m_20191_().m_82383_(dest.m_82546_(player.m_20182_()))); i++) dest = dest.m_82520_(0,1,0);
        // The key is cleared before the teleport, so the player no longer counts as captured when
        // leaving the pocket.
        player.getPersistentData().m_128473_(KEY);
        // capturePlayer checks this window, which blocks an immediate recapture.
        player.getPersistentData().m_128356_("sbs_compress_immunity", now(player) + 20L * ServerConfig.i(ServerConfig.CAPTURE_IMMUNITY));
        player.m_8999_(level, dest.f_82479_, dest.f_82480_, dest.f_82481_, state.m_128457_("yaw"), state.m_128457_("pitch"));
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0;
        fx(level, dest.m_82520_(0,1,0), true); tell(player, "The marble opens. You are free.");
    }

    /**
     * The non-instant form, which limits the release point to eight blocks from the user.
     */
    static boolean release(ServerPlayer user, ItemStack marble, Vec3 pos) {
        return release(user, marble, pos, false);
    }

    static boolean release(ServerPlayer user, ItemStack marble, Vec3 pos, boolean instant) {
        // Marbles without a token tag are ignored.
        if (!ready(user) || !marble.m_41782_() || !marble.m_41783_().m_128403_("token")) return false;
        CompoundTag tag = marble.m_41783_();
        // The prey is freed only if they are online, still captured and carry the same token, so a
        // marble from an earlier capture cannot free a later one; the marble is used up either
        // way.
        if (tag.m_128403_("player")) {
            ServerPlayer prey = user.f_8924_.m_6846_().m_11259_(tag.m_128342_("player"));
            if (prey != null && captured(prey) && prey.getPersistentData().m_128469_(KEY).m_128342_("token").equals(tag.m_128342_("token"))) free(prey);
            marble.m_41774_(1); return true;
        }
        CompressStorage library = CompressStorage.get(user.f_8924_);
        UUID token = tag.m_128342_("token");
        CompoundTag state = library.get(token);
        // An empty tag means the token has no stored entry; the marble is consumed, but false is
        // returned.
        if (state.m_128456_()) { tell(user, "This marble is empty; its occupant has already been released."); marble.m_41774_(1); return false; }
        // The squared limit of 64 means eight blocks and applies only when instant is false; the
        // m_46805_ check on the position applies in both cases.
        if (!instant && pos.m_82557_(user.m_20182_()) > 64 || !user.m_284548_().m_46805_(BlockPos.m_274446_(pos))) return false;
        // Entries that carry sbs_kind are not mobs and are handed to CompressTricks.
        if (state.m_128441_("sbs_kind")) {
            return CompressTricks.release(user, marble, pos, state, token, instant);
        }
        // Refuses if an entity with the stored UUID already exists in any level, which would
        // otherwise leave two copies.
        if (state.m_128403_("UUID")) {
            for (ServerLevel level : user.f_8924_.m_129785_()) if (level.m_8791_(state.m_128342_("UUID")) != null) {
                tell(user, "That creature already exists in this world."); return false;
            }
        }
        Entity entity;
        try {
            // Any exception while the entity is rebuilt keeps both the marble and the entry.
            entity = EntityType.m_20645_(state.m_6426_(), user.m_284548_(), loaded -> loaded);
        } catch (RuntimeException ex) {
            tell(user, "This creature cannot currently be restored. The marble is preserved."); return false;
        }
        if (!(entity instanceof Mob)) { tell(user, "The mob's mod is missing or cannot restore this creature. The marble is preserved."); return false; }
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, user.m_146908_(), 0f);
        entity.m_20256_(Vec3.f_82478_); entity.f_19789_ = 0;
        // Refuses positions outside the world border, positions that collide, and positions where
        // the entity's full height falls outside the level's vertical bounds.
        if (!user.m_9236_().m_6857_().m_61935_(entity.m_20191_())
                || !user.m_9236_().m_45756_(entity, entity.m_20191_())
                || pos.f_82480_ < user.m_9236_().m_141937_()
                || pos.f_82480_ + entity.m_20206_() > user.m_9236_().m_151558_()) {
            tell(user, "There isn't enough space here. The marble is safe."); return false;
        }
        if (!user.m_284548_().m_7967_(entity)) return false;
        // The entry and the marble are consumed only after the entity is added, so every earlier
        // failure leaves the marble usable.
        library.remove(token); marble.m_41774_(1);
        fx(user.m_284548_(), pos.m_82520_(0, entity.m_20206_() / 2, 0), true);
        return true;
    }

    /**
     * inward selects pitch 0.8 instead of 1.7; every call in this class passes true.
     */
    static void fx(ServerLevel level, Vec3 pos, boolean inward) {
        CompressEffect.spawn(level, pos, inward);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_144243_, SoundSource.PLAYERS, .8f, inward ? .8f : 1.7f);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the END phase, and only for captured server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !captured(player)) return;
        CompoundTag state = player.getPersistentData().m_128469_(KEY);
        // Any one of these frees the player: ServerConfig.on(PLAYER_CAPTURE) failing, the tick
        // deadline, the wall-clock deadline, death, or being outside POCKET.
        if (!ServerConfig.on(ServerConfig.PLAYER_CAPTURE) || now(player) >= state.m_128454_("until") || System.currentTimeMillis() >= state.m_128454_("deadline") || !player.m_6084_() || player.m_9236_().m_46472_() != POCKET) { free(player); return; }
        // Every tick clears motion and fall distance and passes m_6062_ to m_20301_.
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0; player.m_20301_(player.m_6062_()); player.m_20095_();
        // Once every 20 ticks the player is snapped back to the cell centre and shown the
        // countdown and scrambled word; unlike prompt, this count can reach 0.
        if (player.f_19797_ % 20 == 0) {
            player.f_8906_.m_9774_(state.m_128451_("cell") + .5, 65, .5, player.m_146908_(), player.m_146909_());
            player.m_5661_(Component.m_237113_("MARBLE VOID · " + Math.max(0, (state.m_128454_("until") - now(player) + 19) / 20) + "s · " + state.m_128461_("scrambled").toUpperCase(Locale.ROOT)), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(ServerChatEvent event) {
        if (!captured(event.getPlayer())) return;
        event.setCanceled(true);
        ServerPlayer player = event.getPlayer(); String guess = event.getRawText();
        player.f_8924_.execute(() -> answer(player, guess));
    }

    /**
     * A capture never carries across a login or logout, because both free the player back to the
     * saved origin.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) free(player); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) free(player); }
    /**
     * Copies the capture state onto the new player entity, so a cloned player stays confined.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (captured(event.getOriginal())) event.getEntity().getPersistentData().m_128365_(KEY, event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_()); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) { if (captured(event.getEntity())) event.setCanceled(true); }

    @SubscribeEvent
    public static void command(CommandEvent event) {
        ServerPlayer player = event.getParseResults().getContext().getSource().m_230896_();
        if (player != null && captured(player)){
            event.setCanceled(true);
            tell(player,"Type your anagram answer in chat, without a slash.");
        }
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("compress")
                .executes(c -> cast(c.getSource().m_81375_()));
        LiteralArgumentBuilder<CommandSourceStack> cast = Commands.m_82127_("cast");
        for (String action : CompressTricks.ACTIONS) cast.then(Commands.m_82127_(action)
                .executes(c -> CompressTricks.cast(c.getSource().m_81375_(), action)));
        root.then(cast).then(Commands.m_82127_("help").executes(c -> { c.getSource().m_288197_(() -> Component.m_237113_("Compress: capture at touch range; Pocket Props stores the offhand stack (up to 16 blocks). Pitch throws a marble; Three-Card Trick fans three. Sneak when throwing to suspend marbles on impact, then Grand Release opens them within 32 blocks. Sleight of Hand catches arrows briefly. Partial Compression is a close-range strike. Escape Artist is a collision-respecting evasive leap. Bind abilities in Palladium."),false); return 1; }));
        event.getDispatcher().register(root);
    }
}
