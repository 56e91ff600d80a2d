/*
 * Registers three Black Bolt sound events and a client-bound network message carrying a
 * shockwave's origin, direction and strength. The server calls send with the caster and wave data.
 * Clients in range decode the message and hand it to BlackBoltClient on the main thread. init must
 * run to register the message before send is used.
 */
package net.milator;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.milator.client.BlackBoltClient;

/**
 * Sounds for the Black Bolt shockwave and the packet that tells nearby clients to show it.
 */
public final class BlackBoltFX {
    public record Wave(Vec3 origin, Vec3 axis, BlackBoltPower.Strength strength) {}

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "sbs");
    /**
     * Three entries, one per sound id, in the order whisper, word, scream.
     */
    static final List<RegistryObject<SoundEvent>> SOUNDS_BY_LEVEL = List.of(
            SOUNDS.register("black_bolt.whisper",
                    () -> SoundEvent.m_262824_(new ResourceLocation("sbs", "black_bolt.whisper"))),
            SOUNDS.register("black_bolt.word",
                    () -> SoundEvent.m_262824_(new ResourceLocation("sbs", "black_bolt.word"))),
            SOUNDS.register("black_bolt.scream",
                    () -> SoundEvent.m_262824_(new ResourceLocation("sbs", "black_bolt.scream"))));

    /**
     * Both the client and server predicates accept only version "1", so both sides must report it
     * for the channel to connect.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "black_bolt"), () -> "1", "1"::equals, "1"::equals);

    static void send(ServerPlayer caster, Vec3 origin, Vec3 axis, BlackBoltPower.Strength level) {
        // Targets players within the strength's range plus 64 blocks of the origin, in the
        // caster's dimension; a range of 30 reaches 94 blocks.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, level.range + 64, caster.m_9236_().m_46472_())),
                new Wave(origin, axis, level));
    }

    public static void init() {
        // Message id 0 on this channel; the decoder must read fields in the same order the encoder
        // writes them.
        CHANNEL.messageBuilder(Wave.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((wave, buf) -> {
                    buf.writeDouble(wave.origin.f_82479_); buf.writeDouble(wave.origin.f_82480_); buf.writeDouble(wave.origin.f_82481_);
                    // The axis goes out as floats, so it carries less precision than the
                    // double-valued origin.
                    buf.writeFloat((float) wave.axis.f_82479_); buf.writeFloat((float) wave.axis.f_82480_); buf.writeFloat((float) wave.axis.f_82481_);
                    buf.m_130068_(wave.strength);
                })
                .decoder(buf -> new Wave(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                        new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()).m_82541_(),
                        buf.m_130066_(BlackBoltPower.Strength.class)))
                .consumerMainThread((wave, supplier) -> {
                    // The client-only call is reached only on the client distribution, so
                    // BlackBoltClient is not run on a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BlackBoltClient.receive(wave));
                    // Marks the message as handled once the client call has been dispatched.
                    supplier.get().setPacketHandled(true);
                })
                .add();
    }
}
