/*
 * Runs a ritual at a stone block as a small state machine. A plain fault stone spawns echoes and
 * pays out two splinters once they are beaten. A focus stone takes three matching splinters into
 * escrow, runs three waves of echoes, then rolls the owner's chance to grant a power. interact
 * checks the request and calls begin, and the server tick drives advance, which ends each run in
 * harvest, resolve or cancel. cleanup removes the spawned mobs and the boss bar, and the escrowed
 * offering goes back through refund, is dropped by removed, or waits in REFUND until its owner
 * returns.
 */
package net.milator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;

public final class AwakeningStone extends BlockEntity {
    /**
     * running() treats only HARVEST and TRIAL as active; REVEAL is a cooldown and REFUND holds an
     * unreturned offering.
     */
    public static final int IDLE = 0, HARVEST = 1, TRIAL = 2, REVEAL = 3, REFUND = 4;
    /**
     * age counts ticks inside the current phase; wave goes from 0 to 3 in a trial; waveAge counts
     * ticks since the last wave began.
     */
    public int phase, age, wave, waveAge;
    /**
     * session is a fresh UUID per run and is written into each echo's persistent data.
     */
    public UUID owner, session;
    /**
     * Holds the three splinters taken for a trial; stays empty for fault runs, so cancelling one
     * has nothing to return.
     */
    ItemStack escrow = ItemStack.f_41583_;
    /**
     * UUIDs of the live echoes; advance prunes dead or missing ones each tick, so an empty list
     * means the wave is cleared.
     */
    final List<UUID> guards = new ArrayList<>();
    /**
     * Spot marked under the owner that will strike after warningAge reaches 24; null when no
     * strike is pending.
     */
    Vec3 warning;
    int warningAge;
    /**
     * Only created for focus trials, so every progress update is guarded by a null check.
     */
    ServerBossEvent progress;
    public AwakeningStone(BlockPos p, BlockState s) { super(AwakeningContent.STONE.get(), p, s); }
    public boolean focus() { return m_58900_().m_60713_(AwakeningContent.FOCUS.get()); }
    public AwakeningContent.Aspect aspect() { return AwakeningContent.Aspect.of(m_58900_().m_61143_(AwakeningBlock.ASPECT)); }
    public boolean running() { return phase == HARVEST || phase == TRIAL; }
    public Vec3 center() { return Vec3.m_82512_(f_58858_); }
    ServerLevel serverLevel() { return (ServerLevel) f_58857_; }
    /**
     * Looks the owner up through the server's player list first, then the level; returns null with
     * no owner or off the server.
     */
    ServerPlayer player() {
        if (owner == null || !(f_58857_ instanceof ServerLevel level)) return null;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(owner);
        return p != null ? p : level.m_46003_(owner) instanceof ServerPlayer q ? q : null;
    }
    static void tell(ServerPlayer player, String text) { player.m_5661_(Component.m_237113_(text), true); }
    /**
     * Matches the layout the failure message describes: one block type directly below the stone,
     * and another two steps out in each of the four horizontal directions at that lower level.
     */
    public boolean pattern() {
        if (f_58857_ == null || !f_58857_.m_8055_(f_58858_.m_7495_()).m_60713_(Blocks.f_50225_)) return false;
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (!f_58857_.m_8055_(f_58858_.m_7495_().m_5484_(d, 2)).m_60713_(Blocks.f_152490_)) return false;
        return true;
    }
    /**
     * The checks run in order, and the splinters are only taken after all of them pass, so a
     * refused attempt never consumes the offering.
     */
    public boolean interact(ServerPlayer player, InteractionHand hand) {
        // A held offering can be collected by its owner, or by anyone when no owner is recorded.
        if (phase == REFUND) {
            if (owner != null && !owner.equals(player.m_20148_())) { tell(player, "The stone is holding someone else's offering."); return false; }
            refund(player); phase = IDLE; changed(); return true;
        }
        if (running() || phase == REVEAL) { tell(player, owner != null && owner.equals(player.m_20148_()) ? "Stay close. Keep the circle clear." : "Someone is already holding the circle."); return false; }
        // Fault stones are marked spent by harvest, which makes each fault a one-time source.
        if (!focus() && m_58900_().m_61143_(AwakeningBlock.SPENT)) { tell(player, "Only ordinary stone remains."); return false; }
        if (player.m_6144_()) {
            if (focus()) tell(player, "Chiseled stone beneath. Four amethyst blocks, two steps out. Three matching splinters. Your chance: "
                    + AwakeningHistory.get(player.f_8924_).chance(player.m_20148_()) + "%.");
            else tell(player, "A " + aspect().id + " fault. Touch the stone; survive its echoes to take two splinters.");
            return true;
        }
        if (!AwakeningService.free(player)) { tell(player, "Come back in your own body, on solid ground."); return false; }
        if (!focus()) return begin(player, aspect(), ItemStack.f_41583_);
        if (!ServerPowerRules.rule(player, ServerPowerRules.RITUAL)) { tell(player, "Ritual awakening is disabled on this world."); return false; }
        if (ServerPowerRules.rule(player, ServerPowerRules.OP_ONLY)) { tell(player, "This world's powers are granted by operators. Keep your splinters."); return false; }
        if (AwakeningService.hasIntrinsic(player)) { tell(player, "You already carry an awakening. This circle will not replace it."); return false; }
        if (!pattern()) { tell(player, "Set chiseled stone beneath the focus, then four amethyst blocks two steps out, level with that stone."); return false; }
        ItemStack held = player.m_21120_(hand);
        // Needs at least three items of a Splinter type in that hand; the trial's aspect comes
        // from the item, not the block.
        if (!(held.m_41720_() instanceof AwakeningContent.Splinter entry) || held.m_41613_() < 3) { tell(player, "Bring three matching splinters in your hand."); return false; }
        if (AwakeningService.choices(player, entry.aspect).isEmpty()) { tell(player, "No answer remains in this kind of stone. Keep your offering; try another aspect."); return false; }
        if (!clearFloor()) { tell(player, "Clear a walkable circle around the focus, with solid ground beneath it."); return false; }
        // The copy is cut to exactly three and the hand shrinks by three, so extra splinters stay
        // with the player.
        ItemStack offering = held.m_41777_();
        offering.m_41764_(3); held.m_41774_(3);
        return begin(player, entry.aspect, offering);
    }
    /**
     * Scans the 7×7 square around the stone, skipping the centre, which is 48 spots: each needs a
     * floor sturdy on its upper face, empty collision at feet and head height, and no fluid.
     */
    boolean clearFloor() {
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            if (x == 0 && z == 0) continue;
            BlockPos p = f_58858_.m_7918_(x, 0, z);
            if (!f_58857_.m_8055_(p.m_7495_()).m_60783_(f_58857_, p.m_7495_(), Direction.UP)
                || !f_58857_.m_8055_(p).m_60812_(f_58857_, p).m_83281_()
                || !f_58857_.m_8055_(p.m_7494_()).m_60812_(f_58857_, p.m_7494_()).m_83281_()
                || !f_58857_.m_6425_(p).m_76178_()) return false;
        }
        return true;
    }
    /**
     * Writes the chosen aspect into the block state, so a focus takes on the splinters' aspect for
     * the rest of the run. A trial waits for advance to open its first wave; a fault spawns wave 0
     * at once.
     */
    boolean begin(ServerPlayer player, AwakeningContent.Aspect aspect, ItemStack payment) {
        owner = player.m_20148_(); session = UUID.randomUUID(); escrow = payment;
        wave = 0; waveAge = 0; age = 0; warning = null; phase = focus() ? TRIAL : HARVEST;
        f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(AwakeningBlock.ASPECT, aspect.ordinal()), 3);
        changed();
        sound(SoundEvents.f_276532_, 0.8f, 0.55f);
        effect("open", center(), 45);
        tell(player, focus() ? "The offering takes. Three waves. Hold the circle; friends can help." : "The fault is waking. Its echoes are not stone.");
        if (focus()) {
            progress = new ServerBossEvent(Component.m_237113_("Hold the circle"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            progress.m_6543_(player);
        }
        // cancel gives back the escrow, which is empty for a fault, and resets the stone.
        if (!focus() && !spawnWave(player, 0)) { cancel(player, "The fault cannot find room to open."); return false; }
        return true;
    }
    public static void tick(Level level, BlockPos pos, BlockState state, AwakeningStone stone) {
        // Clients only count age up for animation; all game logic runs through advance on the
        // server.
        if (level.f_46443_) { if (stone.running() || stone.phase == REVEAL) stone.age++; return; }
        stone.advance();
    }
    public void advance() {
        if (!(f_58857_ instanceof ServerLevel level)) return;
        if (phase == REFUND) {
            if (!guards.isEmpty()) cleanup();
            return;
        }
        if (phase == REVEAL) {
            if (++age >= 100) { phase = IDLE; owner = null; changed(); }
            return;
        }
        if (!running()) return;
        ServerPlayer player = player();
        // A squared distance above 81 means the owner strayed more than nine blocks from the
        // centre.
        if (player == null || player.m_9236_() != level || !player.m_6084_() || player.m_5833_()
            || player.m_20182_().m_82557_(center()) > 81 || !AwakeningService.free(player)) {
            cancel(player, "The circle let go. Your offering is returned."); return;
        }
        // Trials recheck the layout and world rules every tick, so breaking the pattern mid-run
        // cancels with a refund.
        if (focus() && (!pattern() || ServerPowerRules.rule(player, ServerPowerRules.OP_ONLY)
            || !ServerPowerRules.rule(player, ServerPowerRules.RITUAL) || AwakeningService.hasIntrinsic(player))) {
            cancel(player, "The circle can no longer answer. Your offering is returned."); return;
        }
        age++; waveAge++;
        guards.removeIf(id -> !(level.m_8791_(id) instanceof Mob mob) || !mob.m_6084_());
        // Once per second: refresh the boss bar, retarget the echoes and save.
        if (age % 20 == 0) {
            if (progress != null) {
                progress.m_6456_(Component.m_237113_(wave == 0 ? "The circle is opening" : "Wave " + wave + " of three / " + guards.size() + " echoes"));
                // Fraction is (wave + min(1, waveAge/120)) / 4; wave 2 with waveAge 60 gives (2 +
                // 0.5) / 4 = 0.625, and wave 3 after 120 ticks fills it.
                progress.m_142711_(Math.min(1f, (wave + Math.min(1f, waveAge / 120f)) / 4f));
                // Adds living players within 16 blocks (squared 256), then drops viewers who left
                // the level or that radius.
                for (ServerPlayer nearby : level.m_8795_(p -> p.m_6084_() && !p.m_5833_() && p.m_20182_().m_82557_(center()) < 256))
                    progress.m_6543_(nearby);
                for (ServerPlayer viewer : List.copyOf(progress.m_8324_()))
                    if (viewer.m_9236_() != level || viewer.m_20182_().m_82557_(center()) >= 256)
                        progress.m_6539_(viewer);
            }
            // Keeps every echo aimed at the owner; one more than ten blocks out (squared 100) is
            // discarded and ends the run.
            for (UUID id : guards) if (level.m_8791_(id) instanceof Mob mob) {
                mob.m_6710_(player);
                if (mob.m_20182_().m_82557_(center()) > 100) {
                    mob.m_146870_(); cancel(player, "An echo escaped the circle. Your offering is returned."); return;
                }
            }
            changed();
        }
        // A marked spot strikes whoever stands on it once the warning has run out.
        if (warning != null && ++warningAge >= 24) {
            // The box is 1.7 blocks wide and reaches from 0.2 below the marked spot to 2 above, so
            // any player standing there is hit, not only the owner.
            for (ServerPlayer target : level.m_45976_(ServerPlayer.class, new AABB(warning.m_82520_(-0.85, -0.2, -0.85), warning.m_82520_(0.85, 2, 0.85)))) {
                if (target.m_6084_() && !target.m_5833_() && !target.m_150110_().f_35937_) {
                    // Trials hit for 4 and faults for 2, each with a small upward push.
                    target.m_6469_(target.m_269291_().m_269425_(), focus() ? 4 : 2);
                    target.m_20256_(target.m_20184_().m_82520_(0, 0.18, 0));
                    target.f_19864_ = true;
                }
            }
            effect("strike", warning, 16); sound(SoundEvents.f_144050_, 0.45f, 1.2f); warning = null;
        }
        // New marks come at ages 65, 165, 265 and so on, only when none is pending, so each lands
        // 24 ticks later at 89, 189, 289.
        if (age % 100 == 65 && warning == null) {
            warning = player.m_20182_(); warningAge = 0; effect("warning", warning, 26);
            sound(SoundEvents.f_144243_, 0.5f, 1.4f);
        }
        // A fault pays out once 240 ticks have passed and every echo is gone; cleared echoes
        // before tick 240 just wait, and at 1200 ticks the run gives up.
        if (!focus()) {
            if (age >= 240 && guards.isEmpty()) harvest(player);
            else if (age >= 1200) cancel(player, "The fault closes. Try it again when you are ready.");
            return;
        }
        // Trials time out after 1800 ticks regardless of wave.
        if (age > 1800) { cancel(player, "The offering cools. Your splinters are returned."); return; }
        // After the third wave is cleared, a chime plays every 20 ticks with rising pitch, 0.65 +
        // waveAge/180; at waveAge 60 it is about 0.98.
        if (wave == 3 && guards.isEmpty() && waveAge % 20 == 0 && waveAge < 120)
            sound(SoundEvents.f_276532_, 0.5f, 0.65f + waveAge / 180f);
        // The first wave opens at age 60; each later step waits for the wave to be cleared and 120
        // ticks since it began. Clearing wave 3 hands a roll from 0 to 1 to resolve.
        if (wave == 0 && age >= 60 || wave > 0 && guards.isEmpty() && waveAge >= 120) {
            if (wave == 3) { resolve(player, level.f_46441_.m_188500_()); return; }
            wave++; waveAge = 0;
            if (!spawnWave(player, wave)) { cancel(player, "There is no room for the echoes. Your offering is returned."); return; }
            sound(SoundEvents.f_11739_, 0.7f, 0.7f + wave * 0.14f); effect("wave", center(), 35);
            tell(player, "Wave " + wave + " of three. Keep moving."); changed();
        }
    }
    boolean spawnWave(ServerPlayer player, int round) {
        // Round 0 spawns two echoes and round n spawns n, so a trial's three waves bring 1, 2 and
        // 3.
        int count = round == 0 ? 2 : round;
        ServerLevel level = serverLevel();
        for (int i = 0; i < count; i++) {
            EntityType<? extends Mob> type = round == 0 ? EntityType.f_20567_ : switch (aspect()) {
                case RIFT -> EntityType.f_20567_; case VEIL -> EntityType.f_20458_; case VITAL -> EntityType.f_20479_; case MACHINE -> EntityType.f_20458_;
            };
            Mob mob = type.m_20615_(level); if (mob == null) return false;
            Vec3 spot = null;
            // Try spots around the ring until one is free, dry and on solid ground.
            for (int n = 0; n < 12; n++) {
                // The ring is split into max(4, count) slots; i picks the echo's starting slot and
                // n steps to the next, so with two echoes they start a quarter turn apart.
                double angle = (i + n) * Math.PI * 2 / Math.max(4, count);
                // Candidates sit 3.2 blocks out and half a block below the stone's centre, which
                // is the stone block's base level.
                Vec3 candidate = center().m_82520_(Math.cos(angle) * 3.2, -0.5, Math.sin(angle) * 3.2);
                mob.m_146884_(candidate);
                // A spot is kept only if it is inside the world border, free of collisions and
                // liquid, and above a floor sturdy on its upper face.
                if (level.m_6857_().m_61935_(mob.m_20191_()) && level.m_45756_(mob, mob.m_20191_()) && !level.m_46855_(mob.m_20191_())
                    && level.m_8055_(mob.m_20183_().m_7495_()).m_60783_(level, mob.m_20183_().m_7495_(), Direction.UP)) { spot = candidate; break; }
            }
            if (spot == null) { mob.m_146870_(); return false; }
            mob.m_146884_(spot);
            // Round 0 gets 6 here and 2 below; later rounds get 8 + 3 × round (11, 14, 17) and 3.
            // The following line then fills the mob's health to its maximum.
            mob.m_21051_(Attributes.f_22276_).m_22100_(round == 0 ? 6 : 8 + round * 3);
            mob.m_21153_(mob.m_21233_());
            mob.m_21051_(Attributes.f_22281_).m_22100_(round == 0 ? 2 : 3);
            mob.m_21530_(); mob.m_21553_(false);
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.m_21409_(slot, 0);
            // This attribute is only set where the mob has it.
            if (mob.m_21051_(Attributes.f_22287_) != null)
                mob.m_21051_(Attributes.f_22287_).m_22100_(0);
            mob.m_6710_(player); mob.m_6593_(Component.m_237113_("Restless echo"));
            // Tags the echo with the run's session and the stone's packed position.
            mob.getPersistentData().m_128362_("sbs_echo_session", session);
            mob.getPersistentData().m_128356_("sbs_echo_stone", f_58858_.m_121878_());
            // On a failed add, echoes already placed this round stay in guards, and the caller's
            // cancel removes them.
            if (!level.m_7967_(mob)) { mob.m_146870_(); return false; }
            guards.add(mob.m_20148_()); effect("arrival", spot, 20);
        }
        return true;
    }
    /**
     * Marking the block spent makes interact refuse it afterwards; REVEAL then holds it for 100
     * ticks.
     */
    void harvest(ServerPlayer player) {
        cleanup(); give(player, new ItemStack(AwakeningContent.FRAGMENTS.get(aspect()).get(), 2)); phase = REVEAL; age = 0;
        f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(AwakeningBlock.SPENT, true), 3);
        effect("harvest", center(), 65); sound(SoundEvents.f_144050_, 0.8f, 0.65f);
        tell(player, "Two " + aspect().id + " splinters. The fault has gone quiet."); changed();
    }
    /**
     * Ignored outside TRIAL. The world rules and the remaining choices are checked again because
     * they may have changed during the waves.
     */
    public void resolve(ServerPlayer player, double roll) {
        if (phase != TRIAL) return;
        if (ServerPowerRules.rule(player, ServerPowerRules.OP_ONLY) || !ServerPowerRules.rule(player, ServerPowerRules.RITUAL) || AwakeningService.hasIntrinsic(player)) {
            cancel(player, "The circle can no longer answer. Your offering is returned."); return;
        }
        var choices = AwakeningService.choices(player, aspect());
        if (choices.isEmpty()) { cancel(player, "Another awakening took the last answer. Your offering is returned."); return; }
        AwakeningHistory history = AwakeningHistory.get(player.f_8924_);
        // Chance is a percent; at 35 the roll must be below 0.35.
        if (roll < history.chance(player.m_20148_()) / 100.0) {
            // Shuffles with a seed from the player's random source, then takes the first candidate
            // that is both allowed and granted.
            Collections.shuffle(choices, new Random(player.m_217043_().m_188505_()));
            ResourceLocation selected = null;
            for (var candidate : choices)
                if (ServerPowerRules.allowed(player, candidate, false) && ServerPowerRules.grant(player, candidate)) { selected = candidate; break; }
            if (selected == null) { cancel(player, "The answer slipped away. Your offering is returned."); return; }
            Power power = PowerManager.getInstance(f_58857_).getPower(selected);
            // Title timing in ticks: 10 to fade in, 50 to stay, 20 to fade out.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(power.getName()));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("Awakened")));
            player.m_213846_(Component.m_237113_("You awakened ").m_7220_(power.getName()).m_130946_(". Open Palladium to train."));
            effect("reveal:" + selected.m_135815_(), player.m_20182_(), 100); sound(SoundEvents.f_11736_, 1, 0.8f);
            history.outcome(player.m_20148_(), true);
        } else {
            history.outcome(player.m_20148_(), false);
            give(player, new ItemStack(AwakeningContent.RESIDUE.get(), 2));
            effect("quiet", center(), 60); sound(SoundEvents.f_144244_, 0.75f, 0.6f);
            tell(player, "The stone goes quiet. Two Quiet Ash remain. Your next awakening chance: " + history.chance(player.m_20148_()) + "%.");
        }
        // Both outcomes consume the offering: escrow is cleared without being returned.
        escrow = ItemStack.f_41583_; cleanup(); phase = REVEAL; age = 0; warning = null; changed();
    }
    public void cancel(ServerPlayer player, String message) {
        cleanup(); warning = null;
        // With the owner present and alive, the offering goes back at once and the owner is
        // cleared. Otherwise the owner stays recorded and a non-empty escrow puts the stone in
        // REFUND for interact to pay out later.
        if (player != null && player.m_6084_()) { refund(player); phase = IDLE; owner = null; tell(player, message); }
        else phase = escrow.m_41619_() ? IDLE : REFUND;
        age = 0; effect("quiet", center(), 25); changed();
    }
    /**
     * Escrow is emptied before giving, so a second call has nothing to hand over.
     */
    void refund(ServerPlayer player) { ItemStack stored = escrow; escrow = ItemStack.f_41583_; if (!stored.m_41619_()) give(player, stored); }
    /**
     * Anything that does not fit in the inventory is dropped at the player.
     */
    static void give(ServerPlayer player, ItemStack stack) { if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false); }
    void cleanup() {
        if (progress != null) { progress.m_7706_(); progress = null; }
        // Discards each recorded echo that is still loaded, then forgets them all.
        if (f_58857_ instanceof ServerLevel level) for (UUID id : guards) { Entity entity = level.m_8791_(id); if (entity != null) entity.m_146870_(); }
        guards.clear();
    }
    public void removed() {
        // Only the server owns the escrow and the echoes.
        if (f_58857_ == null || f_58857_.f_46443_) return;
        cleanup();
        // Drop any held offering where the stone stood, reserved for its owner.
        if (!escrow.m_41619_()) {
            ItemStack stored = escrow; escrow = ItemStack.f_41583_;
            ItemEntity item = new ItemEntity(f_58857_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.6, f_58858_.m_123343_() + 0.5, stored);
            if (owner != null) item.m_266426_(owner);
            f_58857_.m_7967_(item);
        }
        phase = IDLE;
    }
    /**
     * Unloading discards the echoes, so a running session cannot continue and becomes REFUND, or
     * IDLE when nothing is escrowed.
     */
    @Override public void onChunkUnloaded() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            cleanup(); warning = null;
            if (running()) { phase = escrow.m_41619_() ? IDLE : REFUND; age = 0; m_6596_(); }
        }
        super.onChunkUnloaded();
    }
    void sound(SoundEvent sound, float volume, float pitch) { f_58857_.m_5594_(null, f_58858_, sound, SoundSource.BLOCKS, volume, pitch); }
    void effect(String kind, Vec3 at, int life) { AwakeningNetwork.effect(serverLevel(), aspect(), kind, at, life); }
    /**
     * Marks the data dirty and sends a block update with flag 3, which pushes the update tag to
     * clients.
     */
    void changed() { m_6596_(); if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); }
    /**
     * The escrow is written even when empty, so every full save carries the escrow key that
     * loading checks for.
     */
    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag); tag.m_128405_("phase", phase); tag.m_128405_("age", age); tag.m_128405_("wave", wave); tag.m_128405_("wave_age", waveAge);
        if (owner != null) tag.m_128362_("owner", owner); if (session != null) tag.m_128362_("session", session);
        tag.m_128365_("escrow", escrow.m_41739_(new CompoundTag()));
        ListTag list = new ListTag(); for (UUID id : guards) list.add(StringTag.m_129297_(id.toString()));
        tag.m_128365_("guards", list);
    }
    @Override public void m_142466_(CompoundTag tag) {
        // Guard IDs are read as string tags (type 8); malformed entries are skipped.
        super.m_142466_(tag); phase = tag.m_128451_("phase"); age = tag.m_128451_("age"); wave = tag.m_128451_("wave"); waveAge = tag.m_128451_("wave_age");
        if (tag.m_128403_("owner")) owner = tag.m_128342_("owner"); if (tag.m_128403_("session")) session = tag.m_128342_("session");
        // Only full saves have an escrow key; the client update tag does not, so clients take
        // phase, age and wave and skip this branch.
        if (tag.m_128441_("escrow")) {
            escrow = ItemStack.m_41712_(tag.m_128469_("escrow")); guards.clear();
            for (Tag item : tag.m_128437_("guards", 8)) try { guards.add(UUID.fromString(item.m_7916_())); } catch (IllegalArgumentException ignored) {}
            // A loaded trial cannot resume; keep the offering for refund instead.
            if (running()) { phase = escrow.m_41619_() ? IDLE : REFUND; age = 0; }
        }
    }
    // Clients only receive the state they animate with.
    @Override public CompoundTag m_5995_() {
        // Phase, age and wave only; owner, escrow and guards stay on the server.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("phase", phase); tag.m_128405_("age", age); tag.m_128405_("wave", wave);
        return tag;
    }
    /**
     * The packet is built from the update tag above.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    public Packet m_58483_() { return getUpdatePacket(); }
}
