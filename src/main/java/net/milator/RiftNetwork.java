/*
 * Sets up one versioned Forge network channel, the record payloads it carries, and helpers that
 * build and send them. Server-side helpers read state from the rift, nova, deadman, animal and
 * beast services into CompoundTag snapshots. They push each snapshot to one player, to every
 * player, or to a player plus everyone tracking that player. Client-side helpers send input
 * records up to the server. init() gives each record a discriminator, an encoder, a decoder and a
 * main-thread handler, so it needs to run before any record is sent. Client-bound handlers hand
 * off to client classes, and server-bound handlers ignore packets that have no sending player.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.AnimalChannelClient;
import net.milator.client.BeastBoyClient;
import net.milator.client.DeadmanClient;
import net.milator.client.FateClient;
import net.milator.client.NovaClient;
import net.milator.client.RiftClient;
import net.milator.client.ShapeshiftClient;
import net.milator.client.StatueClient;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

public final class RiftNetwork {
  /**
   * Both acceptance predicates below require the exact same string on the other side, so a client
   * and server reporting different values cannot connect. Any change to a discriminator or a field
   * layout in init() should come with a new value here.
   */
  private static final String VERSION = "16";
  static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("sbs", "rifts"),
      () -> VERSION,
      version -> VERSION.equals(version),
      version -> VERSION.equals(version)
  );

  /**
   * The record is encoded with AbilityInput::encode, registered under discriminator 15 in init().
   */
  public static void sendInput(AbilityInput input) {
    CHANNEL.sendToServer(input);
  }

  public static void statueInput(boolean use) {
    CHANNEL.sendToServer(new StatueInput(use));
  }

  /**
   * Broadcasts to every connected client, not just those near the player, keyed by the player's
   * UUID so receivers can find the entity themselves.
   */
  public static void statue(ServerPlayer player, boolean active) {
    CHANNEL.send(PacketDistributor.ALL.noArg(), new StatueState(player.m_20148_(), active));
  }

  /**
   * Sends one player's statue state to a single client, so that client can be told about someone
   * else without a broadcast.
   */
  public static void statueTo(ServerPlayer target, UUID player, boolean active) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new StatueState(player, active));
  }

  public record Disguise(UUID player, CompoundTag profile) {
  }

  /**
   * Same ALL-versus-single-target split as statue()/statueTo(), carrying an arbitrary profile tag
   * that the client hands to ShapeshiftClient.state.
   */
  public static void disguise(ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.ALL.noArg(), new Disguise(player.m_20148_(), tag));
  }

  public static void disguiseTo(ServerPlayer target, UUID player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new Disguise(player, tag));
  }

  public record FlashtimeScroll(int direction) {
  }

  /**
   * The direction travels as one signed byte, so only values from -128 to 127 arrive unchanged;
   * 200, for example, decodes as -56.
   */
  public static void flashtimeScroll(int direction) {
    CHANNEL.sendToServer(new FlashtimeScroll(direction));
  }

  public record DeadmanPowers(CompoundTag data) {
  }

  /**
   * Builds a map from each power holder key's string form to that holder's toNBT(false) tag and
   * sends it only to the player it describes. orElseThrow throws if the player has no power
   * handler, so callers need one to exist.
   */
  public static void deadmanPowers(ServerPlayer player) {
    CompoundTag data = new CompoundTag();
    for (var entry : PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().entrySet()) {
      data.m_128365_(entry.getKey().toString(), entry.getValue().toNBT(false));
    }
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DeadmanPowers(data));
  }

  public record DeadmanHotbar(CompoundTag data) {
  }

  /**
   * Sends nothing when DeadmanService reports no host. Otherwise it always writes nine entries,
   * "slot0" to "slot8". A player host contributes its inventory slots 0–8 and its own selected
   * index. Any other living host puts m_21205_() into slot 0, fills slots 1–8 with
   * ItemStack.f_41583_, and reports selected 0.
   */
  public static void deadmanHotbar(ServerPlayer player) {
    LivingEntity host = DeadmanService.host(player);
    if (host == null) return;
    CompoundTag data = new CompoundTag();
    for (int i = 0; i < 9; i++) {
      ItemStack stack = host instanceof Player hostPlayer ? hostPlayer.m_150109_().m_8020_(i)
          : i == 0 ? host.m_21205_() : ItemStack.f_41583_;
      data.m_128365_("slot" + i, stack.m_41739_(new CompoundTag()));
    }
    data.m_128405_("selected", host instanceof Player hostPlayer ? hostPlayer.m_150109_().f_35977_ : 0);
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DeadmanHotbar(data));
  }

  public record DeadmanState(UUID player, CompoundTag data) {
  }

  /**
   * TRACKING_ENTITY_AND_SELF reaches the player's own client and every client tracking that
   * player, so nearby watchers and the player stay in step.
   */
  public static void deadman(ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new DeadmanState(player.m_20148_(), tag));
  }

  /**
   * Takes the described player as a ServerPlayer, unlike statueTo, and derives the UUID from it.
   */
  public static void deadmanTo(ServerPlayer target, ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new DeadmanState(player.m_20148_(), tag));
  }

  public record AnimalForm(UUID player, CompoundTag form) {
  }

  public record AnimalDatabase(CompoundTag data) {
  }

  public static void animalForm(ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new AnimalForm(player.m_20148_(), tag));
  }

  public static void animalFormTo(ServerPlayer target, ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new AnimalForm(player.m_20148_(), tag));
  }

  /**
   * Reads AnimalChannelService.data twice, once for "genomes" and once for "selected". The
   * capacity is 128 when the "archive" training is present and 32 otherwise, and the client
   * receives it as a plain int rather than working it out.
   */
  public static void animalDatabase(ServerPlayer player) {
    CompoundTag tag = new CompoundTag();
    tag.m_128365_("genomes", AnimalChannelService.data(player).m_128469_("genomes").m_6426_());
    tag.m_128359_("selected", AnimalChannelService.data(player).m_128461_("selected"));
    tag.m_128405_("capacity", AnimalChannelService.trained(player, "archive") ? 128 : 32);
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AnimalDatabase(tag));
  }

  public record BeastForm(UUID player, CompoundTag form) {
  }

  public record BeastDatabase(CompoundTag data) {
  }

  public static void beastForm(ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new BeastForm(player.m_20148_(), tag));
  }

  public static void beastFormTo(ServerPlayer target, ServerPlayer player, CompoundTag tag) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new BeastForm(player.m_20148_(), tag));
  }

  /**
   * Mirrors animalDatabase exactly, except that data and the "archive" check come from
   * BeastBoyService and the reply uses the BeastDatabase record.
   */
  public static void beastDatabase(ServerPlayer player) {
    CompoundTag tag = new CompoundTag();
    tag.m_128365_("genomes", BeastBoyService.data(player).m_128469_("genomes").m_6426_());
    tag.m_128359_("selected", BeastBoyService.data(player).m_128461_("selected"));
    tag.m_128405_("capacity", BeastBoyService.trained(player, "archive") ? 128 : 32);
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BeastDatabase(tag));
  }

  public record FateHands(int entity, String school) {
  }

  /**
   * Identifies the player by its int entity id rather than by UUID, so receivers look it up among
   * the entities their client currently holds.
   */
  public static void fateHands(ServerPlayer player, String school) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new FateHands(player.m_19879_(), school));
  }

  public record State(CompoundTag data, boolean open) {
  }

  record StatueInput(boolean held) {
  }

  record StatueState(UUID id, boolean active) {
  }

  public record Hands(int entity) {
  }

  public record NovaStatus(CompoundTag data) {
  }

  /**
   * Clamps the capacity to at least 1, so a snapshot with capacity 0 or below yields a maximum of
   * 1. Both the override and the max are set before the energy value is applied. It pairs with
   * snapshot(), which writes "energy" and "capacity".
   */
  public static void applyMeterSnapshot(EnergyBar bar, CompoundTag data) {
    int cap = Math.max(1, data.m_128451_("capacity"));
    bar.setOverriddenMaxValue(cap);
    bar.setMax(cap);
    bar.set(data.m_128451_("energy"));
  }

  public static void novaStatus(ServerPlayer player) {
    CompoundTag data = new CompoundTag();
    long now = NovaService.now(player);
    CompoundTag store = NovaService.data(player);
    // remaining ticks, rounded up to whole seconds
    for (String ability : new String[]{"beam", "pulse", "shield", "prime"}) {
      // For example, a cooldown ending 21 ticks from now gives (21 + 19) / 20 = 2, exactly 20
      // ticks gives 1, and 0 gives 0. With 50 ticks already past, the result is (-50 + 19) / 20 =
      // -1, which Math.max lifts to 0.
      data.m_128405_(ability, (int) Math.max(0L, (store.m_128454_("cd_" + ability) - now + 19L) / 20L));
    }
    // The same rounding is used for how long the shield and prime effects still run, so 0 means
    // inactive.
    data.m_128405_("shield_active", (int) Math.max(0L, (store.m_128454_("shield_until") - now + 19L) / 20L));
    data.m_128405_("prime_active", (int) Math.max(0L, (store.m_128454_("prime_until") - now + 19L) / 20L));
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NovaStatus(data));
  }

  /**
   * Starts from RiftService.data(player) and adds derived fields on top. With no meter, energy 0
   * and capacity 100 are reported, so the client always gets a nonzero capacity. "has_power"
   * reflects whether a holder exists.
   */
  static CompoundTag snapshot(ServerPlayer player) {
    CompoundTag data = RiftService.data(player).m_6426_();
    EnergyBar meter = RiftService.meter(player);
    data.m_128379_("has_power", RiftService.holder(player) != null);
    data.m_128405_("energy", meter == null ? 0 : meter.get());
    data.m_128405_("capacity", meter == null ? 100 : meter.getMax());
    data.m_128405_("active_pairs", RiftService.pairCount(player));
    data.m_128405_("pair", RiftService.selected(player));
    data.m_128379_("perpetual", RiftService.unlocked(player, "perpetual"));
    data.m_128379_("multirift", RiftService.unlocked(player, "multirift"));
    // The control panel reads each ability's unlock, its cooldown in whole seconds left (rounded
    // up as pay() reports it) and which endpoints each pair holds.
    CompoundTag cooldowns = data.m_128469_("cooldowns");
    for (String ability : new String[]{"anchors", "blink", "shield", "cut", "exchange", "singularity"}) {
      data.m_128379_("unlock_" + ability, RiftService.unlocked(player, ability));
      // Here the cooldown end times come from the nested "cooldowns" compound, keyed by the bare
      // ability name. The rounded result is stored at the top level as "cd_" plus that name.
      data.m_128405_("cd_" + ability, (int) Math.max(0, (cooldowns.m_128454_(ability) - RiftService.now(player) + 19) / 20));
    }
    // Pairs are numbered 1 to 3, and each one reports only whether its "a" and "b" endpoints are
    // present, not where they are.
    for (int pair = 1; pair <= 3; pair++) {
      data.m_128379_("a_" + pair, RiftService.pairTag(player, pair).m_128441_("a"));
      data.m_128379_("b_" + pair, RiftService.pairTag(player, pair).m_128441_("b"));
    }
    return data;
  }

  /**
   * sync and open send the same snapshot and differ only in the open flag that RiftClient.state
   * receives: false refreshes state, true also asks the client to open its panel.
   */
  public static void sync(ServerPlayer player) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new State(snapshot(player), false));
  }

  public static void open(ServerPlayer player) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new State(snapshot(player), true));
  }

  /**
   * Broadcasts only the player's entity id. The client works out the rest from RiftClient's own
   * state.
   */
  public static void hands(ServerPlayer player) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new Hands(player.m_19879_()));
  }

  /**
   * Each discriminator from 0 to 15 is used once, and the encoder and decoder of each record read
   * fields in the same order. Reordering either side alone would misparse every later field.
   */
  public static void init() {
    CHANNEL.messageBuilder(StatueInput.class, 13, NetworkDirection.PLAY_TO_SERVER)
        .encoder((message, buffer) -> buffer.writeBoolean(message.held))
        .decoder(buffer -> new StatueInput(buffer.readBoolean()))
        .consumerMainThread((message, context) -> {
          ServerPlayer player = context.get().getSender();
          // getSender() has no player for packets that did not come from a player's connection,
          // and such packets are dropped rather than passed to StatueService.
          if (player != null) StatueService.input(player, message.held);
          // Marking the packet handled even when the sender is missing keeps Forge from treating
          // it as unconsumed.
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(StatueState.class, 14, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.m_130077_(message.id);
          buffer.writeBoolean(message.active);
        })
        .decoder(buffer -> new StatueState(buffer.m_130259_(), buffer.readBoolean()))
        .consumerMainThread((message, context) -> {
          // The nested supplier means StatueClient is only loaded when running on the client, so a
          // dedicated server never touches client-only classes.
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              StatueClient.state(message.id, message.active));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(Disguise.class, 12, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.m_130077_(message.player);
          buffer.m_130079_(message.profile);
        })
        .decoder(buffer -> new Disguise(buffer.m_130259_(), buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              ShapeshiftClient.state(message.player, message.profile));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(FlashtimeScroll.class, 11, NetworkDirection.PLAY_TO_SERVER)
        .encoder((message, buffer) -> buffer.writeByte(message.direction))
        .decoder(buffer -> new FlashtimeScroll(buffer.readByte()))
        .consumerMainThread((message, context) -> {
          ServerPlayer player = context.get().getSender();
          if (player != null) FlashtimeService.scroll(player, message.direction);
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(DeadmanPowers.class, 10, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> buffer.m_130079_(message.data))
        .decoder(buffer -> new DeadmanPowers(buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              DeadmanClient.powerSnapshot = message.data);
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(DeadmanHotbar.class, 9, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> buffer.m_130079_(message.data))
        .decoder(buffer -> new DeadmanHotbar(buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              DeadmanClient.hotbar = message.data);
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(DeadmanState.class, 8, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.m_130077_(message.player);
          buffer.m_130079_(message.data);
        })
        .decoder(buffer -> new DeadmanState(buffer.m_130259_(), buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              DeadmanClient.state(message.player, message.data));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(AnimalForm.class, 6, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.m_130077_(message.player);
          buffer.m_130079_(message.form);
        })
        .decoder(buffer -> new AnimalForm(buffer.m_130259_(), buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              AnimalChannelClient.form(message.player, message.form));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(AnimalDatabase.class, 7, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> buffer.m_130079_(message.data))
        .decoder(buffer -> new AnimalDatabase(buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              AnimalChannelClient.database(message.data));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(BeastForm.class, 4, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.m_130077_(message.player);
          buffer.m_130079_(message.form);
        })
        .decoder(buffer -> new BeastForm(buffer.m_130259_(), buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              BeastBoyClient.form(message.player, message.form));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(BeastDatabase.class, 5, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> buffer.m_130079_(message.data))
        .decoder(buffer -> new BeastDatabase(buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              BeastBoyClient.database(message.data));
          context.get().setPacketHandled(true);
        }).add();
    // Discriminator 0: the data tag is written first and the open flag second, and the decoder
    // reads them back in that order.
    CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.m_130079_(message.data);
          buffer.writeBoolean(message.open);
        })
        .decoder(buffer -> new State(buffer.m_130260_(), buffer.readBoolean()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              RiftClient.state(message.data, message.open));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(Hands.class, 1, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> buffer.writeInt(message.entity))
        .decoder(buffer -> new Hands(buffer.readInt()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              RiftClient.hands(message.entity));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(NovaStatus.class, 2, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> buffer.m_130079_(message.data))
        .decoder(buffer -> new NovaStatus(buffer.m_130260_()))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              NovaClient.status(message.data));
          context.get().setPacketHandled(true);
        }).add();
    CHANNEL.messageBuilder(FateHands.class, 3, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, buffer) -> {
          buffer.writeInt(message.entity);
          // The encoder and decoder pass the same limit of 32, so a school string that fits this
          // limit is written and read back consistently.
          buffer.m_130072_(message.school, 32);
        })
        .decoder(buffer -> new FateHands(buffer.readInt(), buffer.m_130136_(32)))
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              FateClient.hands(message.entity, message.school));
          context.get().setPacketHandled(true);
        }).add();
    // Unlike the other records, AbilityInput supplies its own encode, decode and handle methods.
    // The channel only resolves the sender and enforces the non-null check.
    CHANNEL.messageBuilder(AbilityInput.class, 15, NetworkDirection.PLAY_TO_SERVER)
        .encoder(AbilityInput::encode)
        .decoder(AbilityInput::decode)
        .consumerMainThread((message, context) -> {
          ServerPlayer player = context.get().getSender();
          if (player != null) message.handle(player);
          context.get().setPacketHandled(true);
        }).add();
  }
}
