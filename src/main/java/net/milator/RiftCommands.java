/*
 * Registers the /sideways command tree, whose subcommands pass the executing player and the parsed
 * arguments to RiftService, or to RiftNetwork for the bare command. The same tree is then
 * registered under /sbs by reusing the registered root's command and child nodes.
 */
package net.milator;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Offered as suggestions for "cast"; the command still accepts any single word and passes it on to
 * RiftService.cast.
 */
@Mod.EventBusSubscriber(modid="sbs") public final class RiftCommands{public static final String[] ACTIONS={"weave","exchange","place_a","place_b","close","close_all","blink","shield","cut","singularity","mark","track","save","recall","window"};
 /**
  * With no subcommand, opens the rift control screen for the executing player and reports 1.
  */
 @SubscribeEvent public static void register(RegisterCommandsEvent event){LiteralArgumentBuilder<CommandSourceStack>root=Commands.m_82127_("sideways").executes(c->{RiftNetwork.open(c.getSource().m_81375_());return 1;});
  // Sends a fixed help text only to the caller; the second argument is false, so it is not
  // broadcast to operators.
  root.then(Commands.m_82127_("help").executes(c->{c.getSource().m_288197_(()->Component.m_237113_("Sideways: /sideways opens Rift Control. /sideways cast place_a|place_b|close|close_all|blink|shield|cut|singularity|mark|track|save|recall|window. /sideways save <name>, open <name>, delete <name>, pair <1-3>, track <online player>. Train with XP in the Palladium power menu."),false);return 1;}));
  root.then(Commands.m_82127_("cast").then(Commands.m_82129_("action",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.m_82967_(ACTIONS,b)).executes(c->RiftService.cast(c.getSource().m_81375_(),StringArgumentType.getString(c,"action")))));
  // Brigadier rejects slots outside 1 to 3 before selectPair runs.
  root.then(Commands.m_82127_("pair").then(Commands.m_82129_("slot",IntegerArgumentType.integer(1,3)).executes(c->RiftService.selectPair(c.getSource().m_81375_(),IntegerArgumentType.getInteger(c,"slot")))));
  root.then(Commands.m_82127_("save").then(Commands.m_82129_("name",StringArgumentType.word()).executes(c->RiftService.save(c.getSource().m_81375_(),StringArgumentType.getString(c,"name")))));
  // Suggests the keys of the player's "anchors" compound as names; typed names not in that list
  // still reach RiftService.open.
  root.then(Commands.m_82127_("open").then(Commands.m_82129_("name",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.m_82970_(RiftService.data(c.getSource().m_81375_()).m_128469_("anchors").m_128431_(),b)).executes(c->RiftService.open(c.getSource().m_81375_(),StringArgumentType.getString(c,"name")))));
  root.then(Commands.m_82127_("delete").then(Commands.m_82129_("name",StringArgumentType.word()).executes(c->RiftService.delete(c.getSource().m_81375_(),StringArgumentType.getString(c,"name")))));
  // Suggests the names of online players; the chosen word is passed as text to RiftService.track.
  root.then(Commands.m_82127_("track").then(Commands.m_82129_("player",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.m_82970_(c.getSource().m_5982_(),b)).executes(c->RiftService.track(c.getSource().m_81375_(),StringArgumentType.getString(c,"player")))));
  LiteralCommandNode<CommandSourceStack>registered=event.getDispatcher().register(root);
  // "/sbs" mirrors "/sideways" with the same command and subcommands.
  LiteralArgumentBuilder<CommandSourceStack>alias=Commands.m_82127_("sbs").executes(registered.getCommand());for(CommandNode<CommandSourceStack>child:registered.getChildren())alias.then(child);event.getDispatcher().register(alias);
 }
}
