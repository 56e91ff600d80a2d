// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayerGameMode): only what is called.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;   // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.f_121853_;
    private int destroyProgressStart;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return gameModeForPlayer; }

    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = mode;
        var abilities = f_9245_.m_150110_();
        abilities.f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35937_ = mode == GameType.CREATIVE;
        abilities.f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35938_ = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        if (mode == GameType.SPECTATOR) abilities.f_35935_ = true;
        else if (!abilities.f_35936_) abilities.f_35935_ = false;
        f_9245_.m_6885_();
        return true;
    }

    /** useItem: refused for spectators, items on cooldown and a cancelled right-click event; the result stack replaces the held one. */
    public net.minecraft.world.InteractionResult m_6261_(ServerPlayer player, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) return net.minecraft.world.InteractionResult.PASS;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand))) return net.minecraft.world.InteractionResult.PASS;
        var holder = stack.m_41682_(level, player, hand);
        var result = holder.m_19095_();
        if (result != stack) player.m_21008_(hand, result);
        if (result.m_41619_()) player.m_21008_(hand, net.minecraft.world.item.ItemStack.f_41583_);
        return holder.m_19089_();
    }

    /**
     * useItemOn: Forge's RightClickBlock first (a cancel gives its result), then the block's own use (unless a sneaking
     * player holds something), then the item's use on the block.
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = ForgeHooks.onRightClickBlock(player, hand, hit.m_82425_(), hit);
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !(player.m_6144_() && holding)) {
            InteractionResult result = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
            if (result.m_19077_()) return result;
        }
        if (event.getUseItem() == Event.Result.DENY || stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        return stack.m_41661_(new UseOnContext(player, hand, hit));
    }

    /**
     * handleBlockBreakAction: a hit or a let-go posts Forge's LeftClickBlock first (a cancel stops it). On a hit a
     * creative player breaks the block at once; another hits it (the block's attack, unless the event denies the
     * block), and breaks it at once if one tick of digging is enough; otherwise the digging starts and goes on each
     * tick until the block breaks or the client lets go (ABORT).
     */
    public void m_214168_(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        PlayerInteractEvent.LeftClickBlock.Action hit = switch (action) {
            case START_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.START;
            case ABORT_DESTROY_BLOCK -> PlayerInteractEvent.LeftClickBlock.Action.ABORT;
            default -> null;
        };
        PlayerInteractEvent.LeftClickBlock event = hit == null ? null : new PlayerInteractEvent.LeftClickBlock(f_9245_, pos, face, hit);
        if (event == null || MinecraftForge.EVENT_BUS.post(event)) return;
        if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) isDestroyingBlock = false;
        if (action != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) return;
        if (gameModeForPlayer == GameType.CREATIVE) { m_9280_(pos); return; }
        if (gameModeForPlayer == GameType.SPECTATOR) return;
        BlockState state = f_9245_.m_9236_().m_8055_(pos);
        if (event.getUseBlock() != Event.Result.DENY) state.m_60686_(f_9245_.m_9236_(), pos, f_9245_);
        if (!state.m_60795_() && state.m_60625_(f_9245_, f_9245_.m_9236_(), pos) >= 1.0F) { m_9280_(pos); return; }
        isDestroyingBlock = true;
        destroyPos = pos.m_7949_();
        destroyProgressStart = gameTicks;
    }

    /** tick: the block being dug breaks once the player's progress, a tick's worth for each tick since the hit, reaches 1. */
    public void m_7712_() {
        ++gameTicks;
        if (!isDestroyingBlock) return;
        BlockState state = f_9245_.m_9236_().m_8055_(destroyPos);
        if (state.m_60795_()) isDestroyingBlock = false;
        else if (state.m_60625_(f_9245_, f_9245_.m_9236_(), destroyPos) * (gameTicks - destroyProgressStart + 1) >= 1.0F) {
            isDestroyingBlock = false;
            m_9280_(destroyPos);
        }
    }

    /** destroyBlock: Forge's BreakEvent may refuse it; otherwise the block goes. */
    public boolean m_9280_(BlockPos pos) {
        if (ForgeHooks.onBlockBreakEvent(f_9245_.m_9236_(), gameModeForPlayer, f_9245_, pos) == -1) return false;
        return f_9245_.m_9236_().m_7471_(pos, false);
    }
}
