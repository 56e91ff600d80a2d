/*
 * A placed entity that gives a player one Cosmic Staff item on interaction and then removes
 * itself. It keeps no extra saved data: the load hook only repeats the constructor's
 * m_20242_(true) call, and the save and data-definition hooks are empty. Interaction runs a chain
 * of checks on the relic and the player. When the level's f_46443_ flag is set it answers SUCCESS
 * without touching the inventory; otherwise it performs the transfer.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class CosmicStaffRelic extends Entity {
    public CosmicStaffRelic(EntityType<? extends CosmicStaffRelic> type, Level level) { super(type, level); m_20242_(true); }
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) { m_20242_(true); }
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return false; }
    // Only creative-mode players can break the relic.
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof Player player && player.m_150110_().f_35937_) { m_146870_(); return true; }
        return false;
    }
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Every failed precondition returns FAIL before the f_46443_ branch. These include a relic
        // already flagged by m_213877_, an m_20280_ value above 36, and a player under
        // DeadmanGhost or DeadmanService control.
        if (m_213877_() || !player.m_6084_() || player.m_5833_() || player.m_20280_(this) > 36 || !player.m_142582_(this)
                || DeadmanGhost.active(player) || DeadmanService.controlled(player))
            return InteractionResult.FAIL;
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        ItemStack stack = new ItemStack(SidewaysMod.COSMIC_STAFF.get());
        // The staff is handed over only if m_36054_ accepts the stack. On refusal the player gets
        // the "Make room" notice and the relic stays in place.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_5661_(Component.m_237113_("Make room in your inventory to claim the Cosmic Staff."), true);
            return InteractionResult.FAIL;
        }
        // Removal comes only after the item was accepted, so a full inventory never costs the
        // player the relic.
        m_146870_();
        player.f_36096_.m_38946_();
        this.m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, .8f, 1.4f);
        player.m_213846_(Component.m_237113_("Cosmic Staff claimed. Keep it in your hotbar; open Palladium to bind its powers. Double-jump to fly."));
        return InteractionResult.CONSUME;
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
