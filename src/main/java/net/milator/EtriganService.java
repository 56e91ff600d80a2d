/*
 * Implements the Etrigan demon form as server-side state kept in a per-player compound tag.
 * Reciting either rhyme in chat calls begin, which records a pending transition due
 * TRANSFORM_TICKS later. The end-of-tick loop then calls advance for each online player, which
 * completes the transition by adding or removing the power id, trims health after leaving the
 * form, and keeps fire off and health regenerating while the form is active. Breath, eruption and
 * leap are cast through /etrigan cast with per-ability cooldowns. Event handlers reduce or cancel
 * damage in demon form and drop pending transitions on login, logout, dimension change, death and
 * clone.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs")
public final class EtriganService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "etrigan");
    public static final String RISE = "Gone, gone the form of man, rise the demon Etrigan!";
    public static final String RETURN = "Gone now, O Etrigan, and rise again the form of man!";
    public static final int TRANSFORM_TICKS = 40;

    /**
     * Returns the live sub-compound, creating it on first use, so writes to it stay in the state
     * root. The keys used are attuned, complete_at, becoming_demon, chant_at, clamp_health,
     * regen_at and cd_<ability>.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = DeadmanService.stateRoot(player);
        if (!root.m_128441_("skipz_etrigan")) root.m_128365_("skipz_etrigan", new CompoundTag());
        return root.m_128469_("skipz_etrigan");
    }

    public static boolean attuned(Player player) { return data(player).m_128471_("attuned"); }
    /**
     * The demon form counts as active when the power id is in the superpower list and dampening
     * does not block it.
     */
    public static boolean active(Player player) { return !Dampening.blocked(player, POWER) && SuperpowerUtil.getSuperpowerIds(player).contains(POWER); }

    /**
     * Returns null when the power is dampened, when there is no power handler, or when the handler
     * has no holder for POWER; trained treats null as untrained.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    static boolean trained(Player player, String id) {
        IPowerHolder holder = holder(player);
        return holder != null && holder.getAbilities().containsKey(id) && holder.getAbilities().get(id).isUnlocked();
    }

    /**
     * Every timestamp comes from the overworld clock, so deadlines stay consistent while the
     * player is in another dimension.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Lower-cases the text, turns each character that is not a letter, digit or space into a
     * space, and collapses runs of spaces. So "Gone,gone the form of man, RISE the demon
     * Etrigan!!" matches RISE.
     */
    public static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9\\s]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * The whole message must match a rhyme; a message that merely contains one returns 0.
     */
    public static int phrase(String source) {
        String normalized = normalize(source);
        if (normalized.equals(normalize(RISE))) return 1;
        if (normalized.equals(normalize(RETURN))) return -1;
        return 0;
    }

    /**
     * Rebuilds the id list, dropping every copy of POWER and re-adding it once for demon form.
     * Leaving the form sets clamp_health for advance.
     */
    static void form(ServerPlayer player, boolean demon) {
        List<ResourceLocation> ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
        ids.removeIf(POWER::equals);
        if (demon) ids.add(POWER);
        SuperpowerUtil.setSuperpowerIds(player, ids);
        if (demon) data(player).m_128473_("clamp_health");
        else data(player).m_128379_("clamp_health", true);
    }

    @SubscribeEvent public static void chat(ServerChatEvent event) {
        int phrase = phrase(event.getRawText());
        if (phrase == 0) return;
        ServerPlayer player = event.getPlayer();
        // Chat may arrive off the server thread; hop over and make sure the player is still online
        if (player.f_8924_.m_18695_()) begin(player, phrase > 0);
        else player.f_8924_.execute(() -> {
            // The UUID lookup must return this same player object, so a player who left or was
            // replaced meanwhile is ignored.
            if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player) begin(player, phrase > 0);
        });
    }

    /**
     * Returns true only when a transition starts. Dampening refuses silently, and an unattuned
     * rise gets a hint. Asking for the form already held, or asking while another transition is
     * pending, is ignored.
     */
    public static boolean begin(ServerPlayer player, boolean demon) {
        CompoundTag data = data(player);
        if (demon && Dampening.blocked(player, POWER)) return false;
        if (demon && !attuned(player)) {
            player.m_213846_(Component.m_237113_("Awaken Etrigan at a ritual circle, then recite the rhyme."));
            return false;
        }
        if (!player.m_6084_() || player.m_5833_() || data.m_128441_("complete_at") || active(player) == demon) return false;
        // chant_at is 60 ticks after the start while the transition takes 40: started at 1000, it
        // completes at 1040 and the next chant is accepted from 1060.
        if (now(player) < data.m_128454_("chant_at")) {
            player.m_5661_(Component.m_237113_("Let the last embers settle before calling again."), true);
            return false;
        }
        if (PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        data.m_128379_("becoming_demon", demon);
        data.m_128356_("complete_at", now(player) + TRANSFORM_TICKS);
        data.m_128356_("chant_at", now(player) + 60);
        // Returning strips the power at once, but the demon form is only added when advance
        // completes.
        if (!demon) form(player, false);
        // The effect lives exactly TRANSFORM_TICKS, from one block above the feet down to them.
        EtriganEffectEntity.spawn(player, demon ? EtriganEffectEntity.PRIME : EtriganEffectEntity.SHIELD, player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), TRANSFORM_TICKS);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, demon ? 0.65F : 1.3F);
        return true;
    }

    public static void advance(ServerPlayer player) {
        CompoundTag data = data(player);
        long now = now(player);
        // Dampening cancels any pending transition and skips completion and regeneration while it
        // lasts.
        if (Dampening.blocked(player, POWER)) {
            cancelTransition(player);
            return;
        }
        if (active(player) && !attuned(player)) form(player, false);
        // Runs once, after neither the power id nor a holder remains: it caps health at the
        // current maximum and clears the flag.
        if (data.m_128471_("clamp_health") && !active(player) && holder(player) == null) {
            player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
            data.m_128473_("clamp_health");
        }
        // The keys are removed before the form changes, so completion happens once; a player who
        // is dead or spectating by then loses the transition without changing form.
        if (data.m_128441_("complete_at") && now >= data.m_128454_("complete_at")) {
            boolean demon = data.m_128471_("becoming_demon");
            data.m_128473_("complete_at");
            data.m_128473_("becoming_demon");
            if (player.m_6084_() && !player.m_5833_()) {
                form(player, demon);
                player.m_213846_(Component.m_237113_(demon
                    ? "[Etrigan] From mortal shell to demon flame; let evil tremble at my name!"
                    : "The embers fade. Your mortal form returns.").m_130940_(ChatFormatting.GOLD));
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 0.7F, 0.75F);
            }
        }
        if (active(player) && player.m_6084_()) {
            player.m_20095_();
            player.m_146917_(0);
            // Heals 1 with immortal trained or 0.5 otherwise, on ticks divisible by 20 that are
            // not before regen_at. Being hurt at 2000 sets it to 2100, so healing resumes at 2100.
            if (now % 20 == 0 && now >= data.m_128454_("regen_at")) player.m_5634_(trained(player, "immortal") ? 1 : 0.5F);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both phases, so this keeps advance to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) advance(player);
    }

    static boolean hostile(ServerPlayer player, LivingEntity entity) {
        return NovaService.hostile(player, entity) && !(entity instanceof ArmorStand);
    }

    /**
     * Returns 1 when the ability fires and 0 otherwise, and this is also the command result.
     */
    public static int cast(ServerPlayer player, String ability) {
        if (!Set.of("breath", "eruption", "leap").contains(ability) || !player.m_6084_() || player.m_5833_()
            || !attuned(player) || !active(player) || !trained(player, ability)) return 0;
        CompoundTag data = data(player);
        if (data.m_128454_("cd_" + ability) > now(player)) return 0;
        if (ability.equals("leap") && !player.m_20096_()) return 0;
        // Base cooldowns are 120 ticks for breath and leap and 480 for eruption, passed through
        // MutationService.cooldown. They are stored before any target is hit, so a cast that hits
        // nothing still spends the cooldown.
        int cooldown = ability.equals("breath") ? 120 : ability.equals("eruption") ? 480 : 120;
        data.m_128356_("cd_" + ability, now(player) + MutationService.cooldown(player, cooldown));
        // Inferno training scales damage by 1.25: breath goes from 14 to 17.5 and eruption from 24
        // to 30.
        float mastery = trained(player, "inferno") ? 1.25F : 1;
        if (!ability.equals("leap")) {
            double range = ability.equals("breath") ? 14 : 6;
            Vec3 eye = player.m_146892_();
            Vec3 look = player.m_20154_();
            int hit = 0;
            // The box search is widened by range; each target is then kept only if its box centre
            // is within range of the eyes (squared 36 for eruption) and it is in line of sight.
            for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e -> hostile(player, e))) {
                Vec3 target_vector = target.m_20191_().m_82399_().m_82546_(eye);
                if (target_vector.m_82556_() > range * range || !player.m_142582_(target)) continue;
                // Breath only reaches targets within a 25 degree cone of the look direction
                if (ability.equals("breath") && target_vector.m_82541_().m_82526_(look) < Math.cos(Math.toRadians(25))) continue;
                // Fire for 5 seconds is applied only when the hurt call returns true.
                if (target.m_6469_(player.m_269291_().m_269104_(player, player), (ability.equals("breath") ? 14 : 24) * mastery)) target.m_20254_(5);
                // The counter also includes targets whose damage was refused.
                if (++hit >= 32) break;
            }
            // Both abilities aim 14 blocks ahead; breath draws a 16-tick beam from the eyes and
            // eruption a 24-tick pulse from just above the feet.
            Vec3 end = NovaService.aim(player, 14);
            EtriganEffectEntity.spawn(player, ability.equals("breath") ? EtriganEffectEntity.BEAM : EtriganEffectEntity.PULSE,
                ability.equals("breath") ? player.m_146892_() : player.m_20182_().m_82520_(0, 0.1, 0), end, ability.equals("breath") ? 16 : 24);
        } else {
            Vec3 look = player.m_20154_();
            // The horizontal look is scaled to length 1.65 and 1.15 is added upward; looking
            // straight up or down leaves no horizontal part, so the leap goes straight up.
            player.m_20256_(new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(1.65).m_82520_(0, 1.15, 0));
            // Marking the player lets the new velocity reach the client, and the fall distance
            // restarts for the jump.
            player.f_19864_ = true;
            player.f_19789_ = 0;
            EtriganEffectEntity.spawn(player, EtriganEffectEntity.IMPACT, player.m_20182_(), player.m_20182_(), 16);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.8F, ability.equals("eruption") ? 0.6F : 1);
        return 1;
    }

    @SubscribeEvent public static void attack(LivingAttackEvent event) {
        // While active, damage carrying this tag is cancelled outright rather than reduced.
        if (event.getEntity() instanceof ServerPlayer player && active(player) && event.getSource().m_269533_(DamageTypeTags.f_268745_)) event.setCanceled(true);
    }

    @SubscribeEvent public static void hurt(LivingHurtEvent event) {
        // Qualifying damage is cut to 75% with immortal or 85% without it, so 10 becomes 7.5 or
        // 8.5, and it also pauses regeneration for 100 ticks.
        if (event.getEntity() instanceof ServerPlayer player && active(player) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            data(player).m_128356_("regen_at", now(player) + 100);
            event.setAmount(event.getAmount() * (trained(player, "immortal") ? 0.75F : 0.85F));
        }
    }

    @SubscribeEvent public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)) event.setCanceled(true);
    }

    /**
     * Only the pending transition is dropped; chant_at stays, so the chant cooldown still applies,
     * and owner-bound effects discard themselves on their next tick.
     */
    static void cancelTransition(ServerPlayer player) {
        data(player).m_128473_("complete_at");
        data(player).m_128473_("becoming_demon");
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelTransition(player);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelTransition(player);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelTransition(player);
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelTransition(player);
            // Leaving the form here also sets clamp_health.
            if (active(player)) form(player, false);
        }
    }

    /**
     * The new player receives a copy of the old data minus the pending keys, so attunement,
     * cooldowns and flags carry over.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        CompoundTag source = data(event.getOriginal()).m_6426_();
        source.m_128473_("complete_at");
        source.m_128473_("becoming_demon");
        event.getEntity().getPersistentData().m_128365_("skipz_etrigan", source);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)) form(player, false);
    }

    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // A bare /etrigan prints the rhymes; /etrigan cast <ability> runs cast for the source,
        // which must be a player.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("etrigan")
            .executes(ctx -> {
                ctx.getSource().m_288197_(() -> Component.m_237113_("Say in chat: "
                    + RISE + " Return: " + RETURN
                    + " Bind Hellfire Breath, Infernal Eruption and Demon Leap in Palladium."), false);
                return 1;
            });
        LiteralArgumentBuilder<CommandSourceStack> cast = Commands.m_82127_("cast");
        for (String ability : List.of("breath", "eruption", "leap")) {
            // Each lambda captures its own ability string from the loop.
            cast.then(Commands.m_82127_(ability).executes(ctx -> cast(ctx.getSource().m_81375_(), ability)));
        }
        event.getDispatcher().register(root.then(cast));
    }
}
