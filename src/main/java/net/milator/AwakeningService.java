/*
 * Holds the server-side rules for finding, tracking, seeding and guarding faultstones. A player
 * finds the nearest live stone by sneak-using a compass, which turns the compass into a lodestone
 * pointer. A player tick seeds at most one stone in each 256-block region, the first time a player
 * is there. Event hooks strip drops and experience from echo mobs and keep stale echo mobs out of
 * the world. The /awakening command explains the ritual and lets operators place a stone, and
 * free, hasIntrinsic and choices are static checks that other code calls.
 */
package net.milator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs")
public final class AwakeningService {
    /**
     * Scans the 13 by 13 chunks around the player (six chunks each way, about 96 blocks) and
     * returns the closest stone that is neither a focus nor spent, or null if there is none.
     * Distances are squared, so best starts at 96 squared, which is 9216. A stone 100 blocks away
     * has a squared distance of 10000 and is never picked, even inside the scanned chunks.
     */
    public static BlockPos nearest(ServerPlayer player) {
        BlockPos found = null;
        double best = 96.0 * 96.0;
        int centerX = player.m_146903_() >> 4;
        int centerZ = player.m_146907_() >> 4;
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(x, z);
                // Chunks that are not loaded come back null and are skipped, so stones in unloaded
                // terrain are never found.
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.m_62954_().values()) {
                    if (entity instanceof AwakeningStone stone && !stone.focus() && !stone.m_58900_().m_61143_(AwakeningBlock.SPENT)) {
                        double distance = stone.m_58899_().m_123331_(player.m_20183_());
                        if (distance < best) {
                            best = distance;
                            found = stone.m_58899_();
                        }
                    }
                }
            }
        }
        return found;
    }

    public static boolean track(ServerPlayer player, ItemStack stack) {
        BlockPos found = nearest(player);
        if (found == null) {
            player.m_5661_(Component.m_237113_("Nothing stirs nearby. Try another stretch of ground."), true);
            return false;
        }
        // Writes the vanilla lodestone-compass keys. LodestoneTracked set to false keeps the
        // compass pointing even though no lodestone block stands at that position.
        CompoundTag compass = stack.m_41784_();
        compass.m_128365_("LodestonePos", NbtUtils.m_129224_(found));
        compass.m_128359_("LodestoneDimension", player.m_9236_().m_46472_().m_135782_().toString());
        compass.m_128379_("LodestoneTracked", false);
        // Marks the inventory as changed and pushes container changes, so the client sees the new
        // tag at once.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.m_5661_(Component.m_237113_("The compass catches a faultstone's pull."), true);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5F, 0.8F);
        return true;
    }

    @SubscribeEvent
    public static void compass(PlayerInteractEvent.RightClickItem event) {
        // Only a sneaking player holding a compass in the main hand triggers tracking; every other
        // use falls through to vanilla.
        if (event.getEntity() instanceof ServerPlayer player && player.m_6144_()
                && event.getItemStack().m_150930_(Items.f_42522_) && event.getHand() == InteractionHand.MAIN_HAND) {
            // A 20-tick cooldown limits scans to one per second. The event is still cancelled
            // during the cooldown, so the compass does nothing else in that time.
            if (!player.m_36335_().m_41519_(Items.f_42522_)) {
                track(player, event.getItemStack());
                player.m_36335_().m_41524_(Items.f_42522_, 20);
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("awakening")
                .executes(command -> {
                    // Needs a player as the command source, because both branches use the caller's
                    // own UUID or position.
                    ServerPlayer player = command.getSource().m_81375_();
                    player.m_213846_(Component.m_237113_("Find a faultstone; sneak-use a compass to catch one within 96 blocks. Survive its echoes for splinters. Set an Awakening Focus on chiseled stone, with four amethyst blocks two steps out. Offer three matching splinters and hold the circle. Chance: "
                            + AwakeningHistory.get(player.f_8924_).chance(player.m_20148_()) + "%. Quiet Ash can restore splinters."));
                    return 1;
                })
                .then(Commands.m_82127_("spawn").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("aspect", StringArgumentType.word())
                                .suggests((command, builder) -> SharedSuggestionProvider.m_82970_(List.of("rift", "veil", "vital", "machine"), builder))
                                .executes(command -> {
                                    ServerPlayer player = command.getSource().m_81375_();
                                    String aspectName = StringArgumentType.getString(command, "aspect");
                                    AwakeningContent.Aspect aspect;
                                    try {
                                        // The argument is upper-cased and matched against the enum
                                        // names, so "Veil" and "veil" both work. Any other word
                                        // reports an error and returns 0.
                                        aspect = AwakeningContent.Aspect.valueOf(aspectName.toUpperCase(Locale.ROOT));
                                    } catch (IllegalArgumentException error) {
                                        command.getSource().m_81352_(Component.m_237113_("Choose rift, veil, vital or machine."));
                                        return 0;
                                    }
                                    // The target is four blocks from the player's feet, in the
                                    // direction the player is facing.
                                    BlockPos place = player.m_20183_().m_5484_(player.m_6350_(), 4);
                                    if (!AwakeningFeature.natural(player.m_9236_(), place)) {
                                        command.getSource().m_81352_(Component.m_237113_("Find a clear patch of natural ground four blocks ahead."));
                                        return 0;
                                    }
                                    // Flag 3 updates neighbours and sends the change to clients.
                                    // The aspect is stored in the block state as its ordinal.
                                    player.m_9236_().m_7731_(place, AwakeningContent.FAULTSTONE.get().m_49966_()
                                            .m_61124_(AwakeningBlock.ASPECT, aspect.ordinal()), 3);
                                    return 1;
                                }))));
    }

    /**
     * True only when the player is alive, is not a spectator, is not riding anything, and is not
     * held in any of the listed power states.
     */
    public static boolean free(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !DeadmanGhost.active(player)
                && !DeadmanService.possessing(player) && !DeadmanService.controlled(player)
                && !NegativeManService.projecting(player) && !StatueService.active(player)
                && !ManchesterService.locked(player) && !CyborgService.autopilot(player)
                && !CompressService.captured(player);
    }

    /**
     * True if any of the player's superpowers is in the random pool, or if any of the listed
     * service attunements holds.
     */
    public static boolean hasIntrinsic(ServerPlayer player) {
        return SuperpowerUtil.getSuperpowerIds(player).stream().anyMatch(ServerPowerRules.RANDOM_POOL::contains)
                || EtriganService.attuned(player) || RedTornadoService.data(player).m_128471_("attuned")
                || OneForAllService.owns(player);
    }

    /**
     * Returns a new mutable list of the aspect's powers that are registered, rollable by config,
     * allowed for this player and not retired by them. While the player wears an inhibitor every
     * power is filtered out. One For All is dropped once the legacy record holds an entry for this
     * player.
     */
    public static ArrayList<ResourceLocation> choices(ServerPlayer player, AwakeningContent.Aspect aspect) {
        return new ArrayList<>(aspect.powers.stream().filter(power -> PowerManager.getInstance(player.m_9236_()).getPower(power) != null
                && ServerConfig.rollable(power) && ServerPowerRules.allowed(player, power, false)
                && !InhibitorService.retired(player, power) && !InhibitorService.wearing(player)
                && (!power.equals(OneForAllService.POWER) || OneForAllLegacy.get(player.f_8924_).entry(player.m_20148_()) == null)).toList());
    }

    @SubscribeEvent
    public static void explore(TickEvent.PlayerTickEvent event) {
        // Runs every 200 ticks (ten seconds), at tick end, only in the overworld, and only when
        // both the config switch and the ritual rule allow it.
        if (!ServerConfig.on(ServerConfig.EXPLORATION_STONES) || event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 200 != 0 || !player.m_9236_().m_46472_().equals(Level.f_46428_)
                || !ServerPowerRules.rule(player, ServerPowerRules.RITUAL)) return;
        ServerLevel level = player.m_284548_();
        // Splits the world into 256-block cells. floorDiv handles negative coordinates correctly,
        // so x = -1 falls in cell -1, not cell 0. ChunkPos is used here only to pack the two cell
        // numbers into one long key.
        int gridX = Math.floorDiv(player.m_146903_(), 256);
        int gridZ = Math.floorDiv(player.m_146907_(), 256);
        long grid = new ChunkPos(gridX, gridZ).m_45588_();
        AwakeningHistory history = AwakeningHistory.get(player.f_8924_);
        // The explored set is shared by all players and is marked dirty so that it gets saved.
        // Each cell is rolled once, even if every placement attempt below fails.
        if (!history.exploredRegions.add(grid)) return;
        history.m_77762_();
        // The seed mixes the world seed with the cell key, so a given cell always produces the
        // same random sequence in a given world. One cell in three (nextInt(3) == 0) gets no
        // stone.
        long seed = level.m_7328_() ^ grid * 341873128712L;
        Random random = new Random(seed);
        if (random.nextInt(3) == 0) return;
        for (int attempt = 0; attempt < 12; attempt++) {
            // Up to 12 tries each pick a column within 40 blocks of the player on each axis;
            // columns that are not loaded are skipped.
            int x = player.m_146903_() + random.nextInt(81) - 40;
            int z = player.m_146907_() + random.nextInt(81) - 40;
            if (!level.m_46805_(new BlockPos(x, 64, z))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Rejects spots within 10 blocks of the player (squared distance 100), ground that is
            // not natural, spots without open sky, and occupied blocks. The first spot that passes
            // gets a stone of a random aspect.
            if (pos.m_123331_(player.m_20183_()) < 100.0 || !AwakeningFeature.natural(level, pos) || !level.m_45527_(pos)
                    || !level.m_8055_(pos).m_60795_()) continue;
            level.m_7731_(pos, AwakeningContent.FAULTSTONE.get().m_49966_()
                    .m_61124_(AwakeningBlock.ASPECT, random.nextInt(4)), 3);
            return;
        }
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // Mobs tagged with an echo session drop no loot.
        if (event.getEntity().getPersistentData().m_128403_("sbs_echo_session")) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        // Mobs tagged with an echo session drop no experience.
        if (event.getEntity().getPersistentData().m_128403_("sbs_echo_session")) event.setDroppedExperience(0);
    }

    @SubscribeEvent
    public static void orphan(EntityJoinLevelEvent event) {
        // Runs on the server only; non-mobs and untagged mobs pass through unchanged.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)
                || !mob.getPersistentData().m_128403_("sbs_echo_session")) return;
        BlockPos stonePos = BlockPos.m_122022_(mob.getPersistentData().m_128454_("sbs_echo_stone"));
        // An echo mob is kept only if its stone's chunk is loaded, a running AwakeningStone still
        // stands there, and the session strings match. Echo mobs loaded from disk after their
        // session has ended are therefore refused.
        if (!event.getLevel().m_46805_(stonePos) || !(event.getLevel().m_7702_(stonePos) instanceof AwakeningStone stone)
                || !stone.running() || !mob.getPersistentData().m_128342_("sbs_echo_session").equals(stone.session)) event.setCanceled(true);
    }
}
