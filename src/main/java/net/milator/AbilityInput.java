/*
 * Carries an ability request from client to server, an action plus an optional text argument, and
 * on the server runs it as a command of the sending player. encode and decode must stay mirrored,
 * with the string capped at MAX_ARGUMENT on both sides. handle applies the TickGate, then a
 * Starro-control check, then argument validation, in that order, before dispatching.
 */
package net.milator;

import com.mojang.brigadier.StringReader;

import java.util.EnumSet;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record AbilityInput(Action action, String argument) {
  public static final int MAX_ARGUMENT = 256;
  private static final TickGate SERVER_INPUTS = new TickGate();

  /**
   * Each constant maps to the command prefix it dispatches, and takesArgument decides whether
   * handle demands a non-empty argument or an empty one.
   */
  public enum Action {
    CLAYFACE_STRIKE("clayface strike"),
    CYBORG_SONIC("cyborg sonic"),
    NEGATIVE_BOLT("negativeman bolt"),
    YONDU_GUIDE("yondu guide"), YONDU_RECALL("yondu recall"),
    RIFT_PANEL("sideways"),
    RIFT_CAST("sideways cast", true), RIFT_PAIR("sideways pair", true),
    RIFT_SAVE("sideways save", true), RIFT_OPEN("sideways open", true),
    RIFT_DELETE("sideways delete", true),
    BEAST_MORPH("beastboy morph", true), BEAST_FORGET("beastboy forget", true),
    BEAST_REVERT("beastboy revert"),
    BEAST_SCAN("beastboy scan"),
    ANIMAL_CHANNEL("animalchannel channel", true), ANIMAL_FORGET("animalchannel forget", true),
    ANIMAL_RELEASE("animalchannel release"), ANIMAL_SCAN("animalchannel scan"),
    BOOSTER_TRAVEL("booster travel", true);
    private final String command; private final boolean takesArgument;
    Action(String command) { this(command, false); }
    Action(String command, boolean takesArgument) { this.command = command; this.takesArgument = takesArgument; }
  }

  public static final class TickGate {
    private static final class Inputs { int tick; final EnumSet<Action> actions = EnumSet.noneOf(Action.class); }
    private final WeakHashMap<Player, Inputs> byPlayer = new WeakHashMap<>();
    public boolean accept(Player player, Action action) {
      Inputs inputs = byPlayer.computeIfAbsent(player, ignored -> new Inputs());
      // The gate is keyed on the player's own tick counter, so a changed count empties the set,
      // and EnumSet.add then returns false for an action repeated within the same count.
      if (inputs.tick != player.f_19797_) { inputs.tick = player.f_19797_; inputs.actions.clear(); }
      return inputs.actions.add(action);
    }
  }

  void encode(FriendlyByteBuf buf) { buf.m_130068_(action); buf.m_130072_(argument, MAX_ARGUMENT); }

  static AbilityInput decode(FriendlyByteBuf buf) {
    return new AbilityInput(buf.m_130066_(Action.class), buf.m_130136_(MAX_ARGUMENT));
  }

  void handle(ServerPlayer player) {
    // Each action is accepted at most once per player per server tick.
    if (!SERVER_INPUTS.accept(player, action)) return;
    if (StarroService.controlled(player)) {
      player.m_5661_(Component.m_237113_(
        "Break Starro's grip before issuing commands. /starro explains resistance."), true);
      return;
    }
    boolean hasArgument = !argument.isEmpty();
    // Rejects a missing or unexpected argument and any character outside brigadier's unquoted set
    // plus ':' and '/'. For example, BEAST_REVERT with "x" fails the first test, and RIFT_SAVE
    // with "my base" fails on the space.
    if (action.takesArgument != hasArgument
      || argument.length() > MAX_ARGUMENT || !argument.chars().allMatch(c -> StringReader.isAllowedInUnquotedString((char) c) || c == ':' || c == '/')) {
      // Only a rejected RIFT_SAVE gets feedback; every other rejection is dropped silently.
      if (action == Action.RIFT_SAVE) RiftService.tell(player, "Use 1–24 letters, digits, underscores or hyphens for the anchor name.");
      return;
    }
    // RIFT_SAVE with "home" becomes "sideways save home".
    String command = action.takesArgument ? action.command + " " + argument : action.command;
    // The command runs from the player's own command source, and only a positive result from a
    // pair, save or delete reopens the rift panel.
    if (player.f_8924_.m_129892_().m_230957_(player.m_20203_(), command) > 0
      && (action == Action.RIFT_PAIR || action == Action.RIFT_SAVE || action == Action.RIFT_DELETE))
      RiftNetwork.open(player);
  }
}
