/*
 * Client-side state for glide rides driven by server packets. Each packet in state updates a
 * per-player visual entry used for posing. For the local player, a locked packet starts or
 * refreshes the ride, switching gravity off and applying the packet motion. Every client tick
 * advances a clock, and visuals and the ride lapse 20 ticks after their last packet, with the
 * saved flag restored on the player. While a ride runs, input blocks the movement keys and turns a
 * fresh jump press into a jump packet plus a launch, and travel replaces normal movement with the
 * ride motion.
 */
package net.milator.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.GlideNetwork;

/** Local client ride whose motion is driven by Glide state packets until a jump cancels it. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class GlideClient {
    /**
     * Holds the motion to apply, the clock tick after which the entry lapses, and the flag
     * restored on the player through m_20242_ when the ride ends.
     */
    record Ride(Vec3 motion, int expires, boolean gravity) {}

    /**
     * Keyed by player UUID, the local player included. This map only feeds pose.
     */
    static final Map<UUID, Ride> visual = new HashMap<>();
    static Ride ride;
    /**
     * Kept only for an identity comparison with the current level.
     */
    static Object world;
    static int clock;
    static boolean jump;

    /**
     * Does nothing while the level object is unchanged. On any change, including to or from null,
     * it hands the local player back its saved flag and clears all state. It also resets the
     * clock, so expiry ticks from the old level cannot carry over.
     */
    static void prepare() {
        Minecraft mc = Minecraft.m_91087_();
        if (world == mc.f_91073_) return;
        if (ride != null && mc.f_91074_ != null) mc.f_91074_.m_20242_(ride.gravity);
        ride = null;
        visual.clear();
        world = mc.f_91073_;
        clock = 0;
        jump = false;
    }

    public static void state(GlideNetwork.Ride packet) {
        prepare();
        // The visual entry is updated before the local checks below, so remote players are posed
        // even from a packet the local ride would reject.
        if (packet.locked()) visual.put(packet.player(),
                new Ride(packet.motion(), clock + 20, packet.gravity()));
        else visual.remove(packet.player());
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null || !local.m_20148_().equals(packet.player())) return;
        // Rejects non-finite positions and any motion whose squared length exceeds 16, which is
        // faster than 4 blocks per tick.
        if (!Double.isFinite(packet.position().f_82479_) || !Double.isFinite(packet.position().f_82480_)
                || !Double.isFinite(packet.position().f_82481_)
                || packet.motion().m_82556_() > 16) return;
        if (packet.locked()) {
            // Snaps the player only when the ride starts or when the player has drifted more than
            // about 2.83 blocks (a squared distance of 8). Otherwise the client keeps its own
            // position.
            if (ride == null || local.m_20182_().m_82557_(packet.position()) > 8) {
                local.m_146884_(packet.position());
            }
            ride = new Ride(packet.motion(), clock + 20, packet.gravity());
            local.m_20242_(true);
            local.m_20256_(packet.motion());
        } else {
            // An unlock packet only changes the player if a ride was running. It then applies the
            // server's flag, position and motion.
            if (ride != null) {
                local.m_20242_(packet.gravity());
                local.m_146884_(packet.position());
                local.m_20256_(packet.motion());
            }
            ride = null;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // prepare runs before the pause check, so a level change resets state even while paused.
        // The clock stops while paused, so rides do not lapse then.
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        if (Minecraft.m_91087_().m_91104_()) return;
        clock++;
        // An entry stamped at clock c with expiry c+20 survives through tick c+20 and is removed
        // at tick c+21.
        visual.values().removeIf(active -> active.expires < clock);
        if (ride == null || clock <= ride.expires) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_20242_(ride.gravity);
        ride = null;
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // jump tracks the key when there is no ride, so a jump held through the start of a ride
        // needs a fresh press.
        if (ride == null || event.getEntity() != Minecraft.m_91087_().f_91074_) {
            jump = event.getInput().f_108572_;
            return;
        }
        Input input = event.getInput();
        boolean pressed = input.f_108572_;
        // A fresh press sends the jump, restores the flag and launches with 1.15 times the ride
        // motion plus 0.42 upward. For example, motion (1, 0, 0) becomes (1.15, 0.42, 0). Setting
        // jump keeps a held key from firing again.
        if (pressed && !jump) {
            GlideNetwork.jump();
            event.getEntity().m_20242_(ride.gravity);
            event.getEntity().m_20256_(ride.motion.m_82490_(1.15).m_82520_(0, 0.42, 0));
            ride = null;
            jump = true;
        } else {
            // Without a fresh press, both movement impulses and the jump flag are zeroed, so
            // vanilla input cannot steer the ride.
            jump = pressed;
            input.f_108567_ = 0;
            input.f_108566_ = 0;
            input.f_108572_ = false;
        }
    }

    public static void pose(PlayerModel<?> model, LivingEntity livingEntity) {
        Ride active = visual.get(livingEntity.m_20148_());
        if (active == null) return;
        // The hand flags are true when the held item is empty, so only empty hands get the spread
        // arm pose.
        surfPose(model, active.motion, livingEntity.m_21205_().m_41619_(), livingEntity.m_21206_().m_41619_());
    }

    public static void surfPose(PlayerModel<?> model, Vec3 velocity, boolean mainHand,
                                 boolean offHand) {
        // Body pitch is 0.13 plus 0.15 times the climb angle. Velocity (1.2, 0.1, 0) gives
        // atan2(0.1, 1.2) ≈ 0.083, so the pitch is about 0.1425. Flooring horizontal speed at 0.01
        // makes purely vertical motion give close to ±π/2.
        model.f_102810_.f_104203_ = .13F
                + (float) Math.atan2(velocity.f_82480_,
                Math.max(.01, Math.sqrt(velocity.f_82479_ * velocity.f_82479_
                        + velocity.f_82481_ * velocity.f_82481_))) * .15F;
        model.f_102814_.f_104203_ = -.38F;
        model.f_102813_.f_104203_ = .28F;
        model.f_102814_.f_104205_ = -.08F;
        model.f_102813_.f_104205_ = .08F;
        if (mainHand) {
            model.f_102811_.f_104205_ = .9F;
            model.f_102811_.f_104203_ = -.2F;
        }
        if (offHand) {
            model.f_102812_.f_104205_ = -.75F;
            model.f_102812_.f_104203_ = -.12F;
        }
        // Copies the posed parts onto their outer-layer counterparts so the second skin layer
        // follows the pose.
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103377_.m_104315_(model.f_102813_);
    }

    /**
     * Returns true only for the local player during a ride, and that return tells the caller the
     * move is already handled. Zeroing f_19789_ stops fall distance from building up while riding.
     */
    public static boolean travel(Player player) {
        if (player != Minecraft.m_91087_().f_91074_ || ride == null) return false;
        player.m_20242_(true);
        player.m_20256_(ride.motion);
        player.m_6478_(MoverType.SELF, ride.motion);
        player.f_19789_ = 0;
        return true;
    }
}
