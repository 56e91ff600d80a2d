/*
 * Throttles a player whose TimeFlow rate is above 1 by cancelling packet handlers at their head
 * when a packet arrives too soon or moves too far. Discrete actions share a per-channel cooldown
 * counted in game ticks, and movement spends a horizontal distance budget that refills with
 * elapsed game time divided by the rate. A rate of 1 turns both checks off. A separate hook
 * cancels creative writes to slot 5 for players FateService has locked.
 */
package net.milator.mixin;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;
import net.milator.FateService;
import net.milator.TimeFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ActionTimeMixin {
    @Unique private ServerPlayer skipzPlayer() { return ((ServerGamePacketListenerImpl)(Object)this).f_9743_; }
    /**
     * Game tick from which each channel may act again: 0 is interaction, 1 is both item-use
     * handlers, 2 is block-break starts. All start at zero.
     */
    @Unique private final long[] skipzNextAction = new long[4];
    /**
     * Returns true while the channel is cooling down; an allowed action books its next slot rate
     * ticks ahead. Example: rate 3 and allowed at tick 100, so ticks 101 and 102 are refused, and
     * 103 passes and books 106. A refused action leaves the slot unchanged.
     */
    @Unique private boolean blocked(int channel) {
        if (!skipzPlayer().f_8924_.m_18695_()) return false;
        int rate = TimeFlow.rate(skipzPlayer());
        if (rate == 1) return false;
        long now = skipzPlayer().m_9236_().m_46467_();
        if (now < skipzNextAction[channel]) return true;
        skipzNextAction[channel] = now + rate;
        return false;
    }

    @Inject(method = {"handleInteract", "m_6946_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void attack(ServerboundInteractPacket packet, CallbackInfo callback) {
        if (blocked(0)) callback.cancel();
    }

    @Inject(method = {"handleUseItem", "m_5760_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void use(ServerboundUseItemPacket packet, CallbackInfo callback) {
        if (blocked(1)) callback.cancel();
    }

    /**
     * Shares channel 1 with handleUseItem, so using an item and using it on a block draw from one
     * cooldown.
     */
    @Inject(method = {"handleUseItemOn", "m_6371_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void useOn(ServerboundUseItemOnPacket packet, CallbackInfo callback) {
        if (blocked(1)) callback.cancel();
    }

    @Inject(method = {"handlePlayerAction", "m_7502_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void action(ServerboundPlayerActionPacket packet, CallbackInfo callback) {
        // blocked is evaluated second, so actions other than START_DESTROY_BLOCK neither wait nor
        // consume a channel 2 slot.
        if (packet.m_134285_() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK && blocked(2))
            callback.cancel();
    }

    @Unique private double skipzMovementBudget = 0.75D;
    /**
     * Game time of the last slowed movement packet; MIN_VALUE means none yet, which the refill
     * treats as one elapsed tick.
     */
    @Unique private long skipzMovementTick = Long.MIN_VALUE;

    @Inject(method = {"handleMovePlayer", "m_7185_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void movement(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        if (!skipzPlayer().f_8924_.m_18695_()) return;
        int rate = TimeFlow.rate(skipzPlayer());
        // At rate 1 or when m_20159_ holds, the budget resets to 0.75 and the tick is recorded, so
        // a later slowdown counts time from here.
        if (rate == 1 || skipzPlayer().m_20159_()) {
            skipzMovementBudget = 0.75D;
            skipzMovementTick = skipzPlayer().m_9236_().m_46467_();
            return;
        }

        // Refill the movement budget by the game time elapsed since the last movement packet before checking this position.
        long now = skipzPlayer().m_9236_().m_46467_();
        // Clamping to 0..20 keeps a long gap from banking unbounded refill and gives nothing back
        // if game time runs backwards.
        long elapsed = skipzMovementTick == Long.MIN_VALUE ? 1L : Math.max(0L, Math.min(20L, now - skipzMovementTick));
        skipzMovementTick = now;
        double base = Math.max(0.4D, skipzPlayer().m_21133_(Attributes.f_22279_) * 4.0D);
        Attribute flightAttribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium:flight_speed"));
        if (flightAttribute != null) base = Math.max(base, skipzPlayer().m_21133_(flightAttribute) * 4.0D);
        // Adds elapsed * base / rate, capped at max(0.75, 2 * base). Example: base 0.4, rate 4,
        // two ticks add 0.2, and the cap is 0.8.
        skipzMovementBudget = Math.min(Math.max(0.75D, base * 2.0D), skipzMovementBudget
                + (double) elapsed * base / rate);
        double dx = packet.m_134129_(skipzPlayer().m_20185_()) - skipzPlayer().m_20185_();
        double dz = packet.m_134146_(skipzPlayer().m_20189_()) - skipzPlayer().m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A move beyond budget plus 0.15 slack is rejected by calling m_9774_ with the player's
        // current server-side coordinates and angles taken from the packet; an accepted move
        // spends its distance, floored at zero.
        if (distance > skipzMovementBudget + 0.15D) {
            ((ServerGamePacketListenerImpl)(Object)this).m_9774_(skipzPlayer().m_20185_(), skipzPlayer().m_20186_(), skipzPlayer().m_20189_(),
                    packet.m_134131_(skipzPlayer().m_146908_()), packet.m_134142_(skipzPlayer().m_146909_()));
            callback.cancel();
        } else skipzMovementBudget = Math.max(0, skipzMovementBudget - distance);
    }

    @Inject(method = {"handleSetCreativeModeSlot", "m_5964_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void fateCreative(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo callback) {
        // For a FateService-locked player, a write to slot 5 is cancelled after calling m_150429_
        // on the player's f_36095_.
        if (skipzPlayer().f_8924_.m_18695_() && packet.m_134561_() == 5 && FateService.locked(skipzPlayer())) {
            skipzPlayer().f_36095_.m_150429_();
            callback.cancel();
        }
    }
}
