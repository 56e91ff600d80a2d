/*
 * Turns the held item into a portable quantum door. On the server it checks config, dimension and
 * permissions, and verifies that the target spot is an enclosed 1×2 opening. It then places the
 * door block, marks the new entity portable and owned by the player, syncs it and uses up one
 * item. QuantumDoorBlock later lets that owner pack the door back into an item.
 */
package net.milator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class QuantumDeviceItem extends Item {
    public QuantumDeviceItem() { super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only a server-side player continues; any other case returns SUCCESS without changing
        // anything.
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        ServerLevel level = player.m_284548_();
        // The door goes in the block next to the clicked face; facing becomes its FACING, and side
        // together with side.m_122424_() gives the two wall neighbours checked below.
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        Direction facing = player.m_6350_().m_122424_();
        Direction side = facing.m_122427_();
        if (!ServerConfig.on(ServerConfig.QUANTUM_ENTRY) || level.m_46472_() == QuantumTravel.CHAMBER || level.m_46472_() == Level.f_46430_
                || !player.m_36204_(pos, context.m_43719_(), context.m_43722_())
                || !level.m_7966_(player, pos)) return InteractionResult.FAIL;

        // Needs an empty 1x2 opening with solid floor, lintel and sides
        boolean valid = level.m_8055_(pos.m_7495_()).m_280296_() && level.m_8055_(pos.m_6630_(2)).m_280296_();
        // Both cells must be air with solid blocks on each side; because of &=, one failed check
        // among the eight (floor, lintel, two cells, four walls) leaves valid false.
        for (int high = 0; high < 2; high++) {
            valid &= level.m_8055_(pos.m_6630_(high)).m_60795_()
                    && level.m_8055_(pos.m_6630_(high).m_121945_(side)).m_280296_()
                    && level.m_8055_(pos.m_6630_(high).m_121945_(side.m_122424_())).m_280296_();
        }
        if (!valid) {
            player.m_5661_(Component.m_237113_("Place in an empty doorway: 1 block wide, 2 high, solid sides, floor and lintel."), true);
            return InteractionResult.FAIL;
        }
        MinecraftServer server = player.f_8924_;
        // With no chamber level on the server the item refuses before anything is placed or
        // consumed.
        if (server.m_129880_(QuantumTravel.CHAMBER) == null) return InteractionResult.FAIL;

        level.m_7731_(pos, QuantumContent.DOOR.get().m_49966_().m_61124_(QuantumDoorBlock.FACING, facing), 3);
        // The cast holds because the door block creates a QuantumDoorEntity; portable and owner
        // are what permit the sneak-use pack-up, and sync sends them to clients.
        QuantumDoorEntity door = (QuantumDoorEntity) level.m_7702_(pos);
        door.portable = true;
        door.owner = player.m_20148_();
        door.sync();
        context.m_43722_().m_41774_(1);
        level.m_5594_(null, pos, SoundEvents.f_12012_, SoundSource.BLOCKS, 1f, .5f);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Unfold inside an empty 1 x 2 doorway."));
        tooltip.add(Component.m_237113_("Sneak-use the deployed device to pack it up."));
        tooltip.add(Component.m_237113_("Found at Quantum Survey Camps."));
    }
}
