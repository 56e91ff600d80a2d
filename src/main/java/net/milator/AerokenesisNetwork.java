/*
 * Declares one Forge channel with three messages: server-to-client flight state per owner,
 * client-to-server held keys with a serial, and server-to-client air visuals. Client handlers go
 * through DistExecutor so client classes are only touched on a client. The server handler forwards
 * keys for the sending player and ignores packets without one.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.AerokenesisClient;

public final class AerokenesisNetwork {
  /**
   * Client and server must both report protocol "1" to connect.
   */
  static final SimpleChannel C = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs","aerokenesis"), () -> "1", "1"::equals, "1"::equals);
  public record State(UUID owner, CompoundTag data) {}
  public record Input(int keys, int serial) {}
  public record Fx(int kind, Vec3 from, Vec3 to, int ticks) {}
  public static void init() {
    C.messageBuilder(State.class,0,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{b.m_130077_(m.owner);b.m_130079_(m.data);})
      .decoder(b->new State(b.m_130259_(),b.m_130260_()))
      .consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->AerokenesisClient.state(m));c.get().setPacketHandled(true);}).add();
    // Keys travel as one byte, so only the low 8 bits survive; the AerokenesisMotion flags reach
    // 64 and fit.
    C.messageBuilder(Input.class,1,NetworkDirection.PLAY_TO_SERVER).encoder((m,b)->{b.writeByte(m.keys);b.m_130130_(m.serial);})
      .decoder(b->new Input(b.readUnsignedByte(),b.m_130242_()))
      .consumerMainThread((m,c)->{ServerPlayer p=c.get().getSender();if(p!=null)AerokenesisService.input(p,m.keys,m.serial);c.get().setPacketHandled(true);}).add();
    C.messageBuilder(Fx.class,2,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{b.writeByte(m.kind);for(Vec3 v:new Vec3[]{m.from,m.to}){b.writeDouble(v.f_82479_);b.writeDouble(v.f_82480_);b.writeDouble(v.f_82481_);}b.m_130130_(m.ticks);})
      .decoder(b->{int k=b.readUnsignedByte();Vec3 from=new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),to=new Vec3(b.readDouble(),b.readDouble(),b.readDouble());int t=b.m_130242_();if(k>10||t<1||t>120||!Double.isFinite(from.m_82556_()+to.m_82556_())||from.m_82557_(to)>4096)throw new IllegalArgumentException("Air visual bounds");return new Fx(k,from,to,t);})
      .consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->AerokenesisClient.effect(m));c.get().setPacketHandled(true);}).add();
  }
  public static void input(int keys,int serial){C.sendToServer(new Input(keys,serial));}
  /**
   * Sends the state to the target and everyone tracking them.
   */
  public static void sync(ServerPlayer target, CompoundTag data){C.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->target),new State(target.m_20148_(),data));}
  /**
   * Sends another owner's state to a single player.
   */
  public static void to(ServerPlayer target,ServerPlayer owner,CompoundTag data){C.send(PacketDistributor.PLAYER.with(()->target),new State(owner.m_20148_(),data));}
  /**
   * Reaches players within 64 blocks of the source in the source's dimension, not of the effect's
   * endpoints.
   */
  public static void fx(ServerPlayer source,int kind,Vec3 from,Vec3 to,int ticks){C.send(PacketDistributor.NEAR.with(()->new PacketDistributor.TargetPoint(source.m_20185_(),source.m_20186_(),source.m_20189_(),64,source.m_9236_().m_46472_())),new Fx(kind,from,to,ticks));}
}
