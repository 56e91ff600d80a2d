/*
 * An item that throws its stored contents through CompressTricks on the server and describes them
 * in its tooltip. Use is refused while on cooldown, when the stack lacks a "token" tag, or while
 * CompressService reports the player captured.
 */
package net.milator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class CompressMarble extends Item {
  public CompressMarble() { super(new Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_()); }
  /**
   * Using the item on a block runs the same logic as using it in the air.
   */
  @Override public InteractionResult m_6225_(UseOnContext ctx) { return m_7203_(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43724_()).m_19089_(); }
  @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    // Any refusal returns the stack untouched and launches nothing.
    ItemStack stack = player.m_21120_(hand); if(player.m_36335_().m_41519_(this) || 
!stack.m_41782_() || !stack.m_41783_().m_128403_("token") || CompressService.captured(player)) return InteractionResultHolder.m_19100_(stack);
    // The last launch argument is true only for a sneaking player trained in "snap". A failed
    // launch returns before the 10-tick cooldown and the sound are applied, and the client never
    // launches.
    if(player instanceof ServerPlayer sp) { if(!CompressTricks.launch(sp,stack,0,player.m_6144_()&&CompressService.trained(sp,"snap")))return InteractionResultHolder.m_19100_(stack); player.m_36335_().m_41524_(this,10); level.m_6263_(null,player.m_20185_(),player.m_20186_(),player.m_20189_(),SoundEvents.f_12473_,SoundSource.PLAYERS,0.5f,1.3f);} return InteractionResultHolder.m_19092_(stack, level.f_46443_);
  }
  /**
   * The occupant tag is read only when the stack has a tag. The prop line needs kind "prop", and
   * the expiry line shown depends on whether a "player" key is stored.
   */
  @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    lines.add(Component.m_237113_(stack.m_41782_()?stack.m_41783_().m_128461_("occupant"):"Empty marble"));
    lines.add(Component.m_237113_("Right-click: throw and open on impact.")); lines.add(Component.m_237113_("With Grand Release trained, sneak-throw to suspend; snap to open.")); if(stack.m_41782_()&&stack.m_41783_().m_128461_("kind").equals("prop"))lines.add(Component.m_237113_("Expands on release. Blocks drop intact; no terrain damage.")); if(stack.m_41782_()&&stack.m_41783_().m_128441_("player"))lines.add(Component.m_237113_("Player capture expires after 30 seconds; returns to their capture location.")); else lines.add(Component.m_237113_("Stored contents do not expire. Suspended throws return after 12s."));
  }
}
