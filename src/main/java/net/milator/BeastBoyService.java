/*
 * Lets a player with the beast_boy power scan a mob in view, save its stats and traits as a genome
 * in per-player persistent data, and later take on that form. Saved genomes live under the
 * player's state root. The worn form sits in the in-memory FORMS map, and a stored "selected" id
 * lets the tick handler bring the form back when memory no longer has it. morph and revert both
 * rebuild attribute modifiers through applyStats, refresh the player's size and send the form out
 * through RiftNetwork. Event handlers resize the hitbox, apply trait effects and clear in-memory
 * state on logout, clone, respawn and server stop.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class BeastBoyService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "beast_boy");
    /**
     * Worn form per player UUID on the server, held only in memory. An entry here is what makes
     * form() non-empty server-side.
     */
    public static final Map<UUID, CompoundTag> FORMS = new HashMap<>();
    /**
     * Client-side counterpart that form() reads when the player's level is client side; nothing in
     * this class writes to it.
     */
    public static final Map<UUID, CompoundTag> CLIENT_FORMS = new HashMap<>();
    /**
     * Genome id last handled by applyStats for each player; an empty form records an empty string.
     */
    static final Map<UUID, String> APPLIED = new HashMap<>();
    /**
     * ATTRS and STATS are parallel arrays. applyStats relies on the first six being genome stats,
     * and on indexes 6, 7 and 8 being flight, hover and swim speed, which it derives from traits
     * instead of the STATS keys.
     */
    static final String[] ATTRS = {"minecraft:generic.max_health", "minecraft:generic.attack_damage", "minecraft:generic.movement_speed", "minecraft:generic.armor", "minecraft:generic.armor_toughness", "minecraft:generic.knockback_resistance", "palladium:flight_speed", "palladium:levitation_speed", "forge:swim_speed"};
    static final String[] STATS = {"health", "attack", "speed", "armor", "toughness", "knockback", "flight_speed", "hover_speed", "swim_speed"};

    /**
     * Gives a stable name-based UUID per attribute id, so each applyStats call can find and remove
     * the modifier added by an earlier call.
     */
    static UUID uuid(String s) {
        return UUID.nameUUIDFromBytes(("sbs.beast_boy." + s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the sub-tag on first use before returning it, so callers that write into the
     * returned tag are writing into the stored one.
     */
    public static CompoundTag data(Player player) {
        var mind = DeadmanService.stateRoot(player);
        if (!mind.m_128441_("skipz_beast_boy")) {
            mind.m_128365_("skipz_beast_boy", new CompoundTag());
        }
        return mind.m_128469_("skipz_beast_boy");
    }

    /**
     * Requires both that the player holds the power and that Dampening does not block it; the tick
     * handler force-reverts a form as soon as this turns false.
     */
    public static boolean active(Player player) {
        return !Dampening.blocked(player, POWER) && SuperpowerUtil.getSuperpowerIds(player).contains(POWER);
    }

    /**
     * A missing power holder or a missing ability both read as untrained. The result widens scan
     * range, database size and morph cooldown.
     */
    public static boolean trained(Player player, String id) {
        var holder = PowerManager.getPowerHandler(player)
                .map(h -> (IPowerHolder) h.getPowerHolders().get(POWER)).orElse(null);
        return holder != null && holder.getAbilities().containsKey(id)
                && holder.getAbilities().get(id).isUnlocked();
    }

    /**
     * Chooses the map by side and falls back to a new empty tag that is not stored, so an empty
     * result means human form throughout this class.
     */
    public static CompoundTag form(Player player) {
        var forms = player.m_9236_().f_46443_ ? CLIENT_FORMS : FORMS;
        return forms.getOrDefault(player.m_20148_(), new CompoundTag());
    }

    /**
     * Clock for every cooldown stamp (scan_at, morph_at, instinct_at): each stamp stores now plus
     * a cooldown, and the action is refused while now is below it.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static void tell(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_("[Beast Boy] " + text), true);
    }

    /**
     * The fallback is used only when the mob has no instance of the attribute, e.g. a mob with no
     * attack attribute records attack 2.0.
     */
    static double stat(Mob mob, Attribute attr, double fallback) {
        return mob.m_21051_(attr) == null ? fallback : mob.m_21133_(attr);
    }

    /**
     * Snapshot of a mob: registry id, display name, six combat stats, hitbox size and eye height,
     * four movement or immunity traits, a native move chosen by id, and appearance keys copied
     * from the mob's saved NBT. BeastBoyProfiles.apply receives the finished tag last.
     */
    public static CompoundTag genome(Mob mob) {
        var tag = new CompoundTag();
        String id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).toString();
        tag.m_128359_("id", id);
        tag.m_128359_("name", mob.m_6095_().m_20676_().getString());
        tag.m_128347_("health", stat(mob, Attributes.f_22276_, 20.0));
        tag.m_128347_("attack", stat(mob, Attributes.f_22281_, 2.0));
        tag.m_128347_("speed", stat(mob, Attributes.f_22279_, 0.1));
        tag.m_128347_("armor", stat(mob, Attributes.f_22284_, 0.0));
        tag.m_128347_("toughness", stat(mob, Attributes.f_22285_, 0.0));
        tag.m_128347_("knockback", stat(mob, Attributes.f_22278_, 0.0));
        tag.m_128350_("width", mob.m_20205_());
        tag.m_128350_("height", mob.m_20206_());
        tag.m_128350_("eye", mob.m_20192_());
        // Flight is inferred from the mob's class or from its move control or navigation type, so
        // any mob using the flying controller or flying navigation counts as a flyer.
        tag.m_128379_("flight", mob instanceof FlyingMob || mob instanceof FlyingAnimal || mob.m_21566_() instanceof FlyingMoveControl || mob.m_21573_() instanceof FlyingPathNavigation);
        tag.m_128379_("water", mob instanceof WaterAnimal || mob.m_21573_() instanceof WaterBoundPathNavigation || mob instanceof Guardian || mob instanceof Drowned || mob instanceof Axolotl);
        tag.m_128379_("climb", mob instanceof Spider || mob.m_21573_() instanceof WallClimberNavigation);
        tag.m_128379_("fire", mob.m_5825_());
        // Unlisted ids fall to strike, which instinct resolves as a melee hit scaled by the attack
        // attribute.
        String move = switch (id) {
            case "minecraft:creeper" -> "burst";
            case "minecraft:enderman" -> "blink";
            case "minecraft:skeleton", "minecraft:stray", "minecraft:pillager" -> "arrow";
            case "minecraft:cave_spider", "minecraft:bee", "minecraft:pufferfish" -> "venom";
            case "minecraft:wither_skeleton", "minecraft:wither" -> "wither";
            case "minecraft:guardian", "minecraft:elder_guardian" -> "beam";
            case "minecraft:blaze", "minecraft:ghast" -> "flame";
            case "minecraft:squid", "minecraft:glow_squid" -> "ink";
            case "minecraft:slime", "minecraft:magma_cube", "minecraft:rabbit", "minecraft:goat", "minecraft:frog" -> "leap";
            default -> "strike";
        };
        tag.m_128359_("move", move);
        // The whole mob is saved to a throwaway tag only so the listed appearance keys can be
        // picked out; keys this mob lacks are skipped, so visual may be empty.
        var full = mob.m_20240_(new CompoundTag());
        var visual = new CompoundTag();
        for (String key : new String[] {"Variant", "variant", "Color", "CatType", "RabbitType", "Size", "Age", "PuffState", "CollarColor"}) {
            if (full.m_128441_(key)) {
                visual.m_128365_(key, full.m_128423_(key).m_6426_());
            }
        }
        tag.m_128365_("visual", visual);
        BeastBoyProfiles.apply(id, tag);
        return tag;
    }

    /**
     * Picks the nearest mob along the look ray. The ray is first cut at the first colliding block,
     * then each filtered mob in the box around that segment is tested against its bounding box
     * inflated by 0.1. Range is 24 blocks, or 48 with research trained; null when nothing is hit.
     */
    static Mob seen(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 far = eye.m_82549_(player.m_20154_().m_82490_(trained(player, "research") ? 48 : 24));
        var block = player.m_9236_().m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 stop = block.m_82450_();
        Mob best = null;
        // Starting from the squared distance of the block hit means only mobs in front of that
        // block can win.
        double distance = eye.m_82557_(stop);
        for (Mob mob : player.m_284548_().m_6443_(Mob.class, new AABB(eye, stop).m_82400_(1), e -> e.m_6084_() && !e.m_20145_())) {
            var hit = mob.m_20191_().m_82400_(0.1).m_82371_(eye, stop);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < distance) {
                best = mob;
                distance = eye.m_82557_(hit.get());
            }
        }
        return best;
    }

    /**
     * Returns 1 on a saved scan and 0 on any refusal, which becomes the command result. The
     * cooldown is checked before the ray pick. Rescanning a known id overwrites it and is not
     * counted against the cap. A new id is refused once 32 genomes are stored, or 128 with
     * archive.
     */
    public static int scan(ServerPlayer player) {
        if (!active(player) || !player.m_6084_() || player.m_5833_() || now(player) < data(player).m_128454_("scan_at")) return 0;
        var mob = seen(player);
        if (mob == null) {
            tell(player, "Look directly at a visible mob within scanning range.");
            return 0;
        }
        var next = genome(mob);
        String id = next.m_128461_("id");
        var genomes = data(player).m_128469_("genomes");
        if (!genomes.m_128441_(id) && genomes.m_128440_() >= (trained(player, "archive") ? 128 : 32)) {
            tell(player, "Database full. Train Genome Archive or forget a form.");
            return 0;
        }
        genomes.m_128365_(id, next);
        // Written back because the genomes tag read above is not guaranteed to be the stored one
        // when no genomes existed yet.
        data(player).m_128365_("genomes", genomes);
        // Base cooldown of 20 ticks, scaled by MutationService.cooldown.
        data(player).m_128356_("scan_at", now(player) + MutationService.cooldown(player, 20));
        tell(player, "Saved " + next.m_128461_("name") + " // Open the database to transform.");
        fx(player);
        return 1;
    }

    /**
     * Builds the form's box centred on the player's feet and requires it to pass the level's
     * border, build-height and collision checks. An empty tag stands for human size, 0.6 by 1.8.
     * Sizes that are non-finite, not positive or over 32 are refused before any box is built.
     * Example: width 1.4 at x=10 spans x 9.3 to 10.7.
     */
    public static boolean fits(ServerPlayer player, CompoundTag tag) {
        float w = tag.m_128456_() ? 0.6f : tag.m_128457_("width");
        float h = tag.m_128456_() ? 1.8f : tag.m_128457_("height");
        if (!Float.isFinite(w) || !Float.isFinite(h) || w <= 0 || h <= 0 || w > 32 || h > 32) return false;
        var box = new AABB(player.m_20185_() - w / 2, player.m_20186_(), player.m_20189_() - w / 2, player.m_20185_() + w / 2, player.m_20186_() + h, player.m_20189_() + w / 2);
        return player.m_9236_().m_6857_().m_61935_(box) && player.m_20186_() >= player.m_9236_().m_141937_()
                && player.m_20186_() + h < player.m_9236_().m_151558_() && player.m_9236_().m_45756_(player, box);
    }

    /**
     * Checks run in order: possession, power and cooldown, then the genome and its entity type
     * must still exist, then space. Only after all of these pass is any AnimalChannelService form
     * force-dropped, so the two form systems are not worn together. The selected id is stored so
     * the tick handler can restore this form later.
     */
    public static int morph(ServerPlayer player, String id) {
        if (DeadmanService.possessing(player)) {
            player.m_5661_(Component.m_237113_("Release your host before shapeshifting."), true);
            return 0;
        }
        if (!active(player) || !player.m_6084_() || player.m_5833_() || now(player) < data(player).m_128454_("morph_at")) return 0;
        var genomes = data(player).m_128469_("genomes");
        var tag = genomes.m_128469_(id);
        if (tag.m_128456_() || !ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(id))) {
            tell(player, "Scan this mob first; its mod must still be installed.");
            return 0;
        }
        if (!fits(player, tag)) {
            tell(player, "Not enough space for this form. Move into an open area.");
            return 0;
        }
        if (!AnimalChannelService.form(player).m_128456_()) {
            AnimalChannelService.revert(player, true);
        }
        data(player).m_128359_("selected", id);
        FORMS.put(player.m_20148_(), tag.m_6426_());
        applyStats(player, tag);
        player.m_6210_();
        // Base cooldown is 60 ticks, or 20 with quickshift, before MutationService scaling.
        data(player).m_128356_("morph_at", now(player) + MutationService.cooldown(player, trained(player, "quickshift") ? 20 : 60));
        sync(player);
        fx(player);
        tell(player, tag.m_128461_("name") + " // Native instinct: " + tag.m_128461_("move"));
        return 1;
    }

    /**
     * forced skips the power check, the room check and the effects; the tick and respawn handlers
     * and morph's replacement path use it. Clearing selected matters: with selected left set and
     * no form in FORMS, the tick handler would restore the form.
     */
    public static int revert(ServerPlayer player, boolean forced) {
        if (!forced && !active(player)) return 0;
        if (!forced && !fits(player, new CompoundTag())) {
            tell(player, "Move somewhere with room for your human form.");
            return 0;
        }
        data(player).m_128473_("selected");
        FORMS.remove(player.m_20148_());
        applyStats(player, new CompoundTag());
        player.m_6210_();
        sync(player);
        if (!forced) fx(player);
        return 1;
    }

    /**
     * Removes this class's modifier from each attribute. For a non-empty genome it then adds one
     * ADDITION modifier that moves the value to the genome's. Current health keeps its fraction of
     * max health, e.g. 10 of 20 health becomes 20 in a form with 40 max health.
     */
    static void applyStats(ServerPlayer player, CompoundTag tag) {
        // Taken before the modifiers change; the Math.max keeps a max health below 1 from
        // inflating the ratio.
        float ratio = player.m_21223_() / Math.max(1, player.m_21233_());
        for (int i = 0; i < ATTRS.length; i++) {
            var attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ATTRS[i]));
            var inst = attr == null ? null : player.m_21051_(attr);
            if (inst == null) continue;
            inst.m_22120_(uuid(ATTRS[i]));
            if (!tag.m_128456_()) {
                // The first six come from the genome's stats; flight, hover and swim speed follow its movement traits.
                double value = i < 6 ? tag.m_128459_(STATS[i]) : i == 6 ? tag.m_128471_("flight") ? 0.65 : 0 : i == 7 ? tag.m_128471_("flight") ? 0.18 : 0 : tag.m_128471_("water") ? 1.6 : 1;
                // For the six stats the modifier is the difference from the base value, e.g. base
                // attack 1 and genome 3 add 2. Flight and hover add the raw value. Swim speed adds
                // value minus 1, so a water form adds 0.6 and any other form adds nothing. Zero
                // and non-finite amounts are skipped.
                double amount = i < 6 ? value - inst.m_22115_() : i == 8 ? value - 1 : value;
                if (Double.isFinite(amount) && amount != 0) {
                    inst.m_22118_(new AttributeModifier(uuid(ATTRS[i]), "Beast Boy genome", amount, AttributeModifier.Operation.ADDITION));
                }
            }
        }
        // Clamped so the restored health never exceeds the new max.
        player.m_21153_(Math.min(player.m_21233_(), player.m_21233_() * ratio));
        APPLIED.put(player.m_20148_(), tag.m_128461_("id"));
    }

    /**
     * Payload sent over RiftNetwork; an empty tag tells receivers the player is in human form.
     */
    public static CompoundTag state(ServerPlayer player) {
        return form(player).m_6426_();
    }

    public static void sync(ServerPlayer player) {
        RiftNetwork.beastForm(player, state(player));
    }

    /**
     * Green dust at mid-body plus a sound, shown after a scan, a morph, a voluntary revert and an
     * instinct move.
     */
    static void fx(ServerPlayer player) {
        player.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(0.2f, 1, 0.35f), 1.2f), player.m_20185_(), player.m_20186_() + player.m_20206_() * .5, player.m_20189_(), 24, 0.4, 0.6, 0.4, 0.05);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, .6f, 1.4f);
    }

    public static int instinct(ServerPlayer player) {
        if (!active(player)) return 0;
        return instinct(player, form(player), data(player));
    }

    /**
     * Each move sets its own cooldown or returns 0 without stamping. A failed blink, a leap while
     * not grounded, a missing target or a hit that deals no damage therefore costs nothing. The
     * target reach is 24 for beam, 16 for flame and 3 otherwise.
     */
    static int instinct(ServerPlayer player, CompoundTag tag, CompoundTag data) {
        if (tag.m_128456_() || !player.m_6084_() || player.m_5833_() || now(player) < data.m_128454_("instinct_at")) return 0;

        String move = tag.m_128461_("move");
        var target = NovaService.target(player, NovaService.aim(player, move.equals("beam") ? 24 : move.equals("flame") ? 16 : 3));
        // The default of 80 ticks stays for strike, venom, wither, beam and flame.
        int cooldown = 80;
        switch (move) {
            case "burst", "ink" -> {
                // Area moves search a box inflated by 4 around the player, then keep hostile
                // entities within 4 blocks (16 squared) that also pass the sight check. Burst
                // deals 14 damage and ink applies an effect for 100 ticks.
                for (LivingEntity e : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(4), ent -> NovaService.hostile(player, ent))) {
                    if (player.m_20280_(e) <= 16 && player.m_142582_(e)) {
                        if (move.equals("ink")) e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100));
                        else e.m_6469_(player.m_269291_().m_269075_(player), 14);
                    }
                }
                cooldown = move.equals("burst") ? 240 : 140;
            }
            case "blink" -> {
                // Aims 16 blocks out and steps back one look-vector length, so the landing point
                // sits just short of the aimed spot. The point must pass both the level check and
                // NovaService.safe.
                var point = NovaService.aim(player, 16).m_82546_(player.m_20154_());
                if (!player.m_284548_().m_46805_(BlockPos.m_274446_(point)) || !NovaService.safe(player, player.m_284548_(), point)) return 0;
                player.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
                cooldown = 160;
            }
            case "leap" -> {
                if (!player.m_20096_()) return 0;
                // Velocity keeps the look direction's horizontal part at 0.8 scale and adds 0.8
                // upward, e.g. looking level along x gives (0.8, 0.8, 0).
                player.m_20256_(player.m_20154_().m_82542_(0.8, 0, 0.8).m_82520_(0, 0.8, 0));
                player.f_19864_ = true;
                cooldown = 50;
            }
            case "arrow" -> {
                var shot = new Arrow(player.m_9236_(), player);
                shot.m_36781_(3);
                // The arrow cannot be picked up, so shooting it yields no item.
                shot.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
                shot.m_37251_(player, player.m_146909_(), player.m_146908_(), 0, 2.5f, 1);
                player.m_284548_().m_7967_(shot);
                cooldown = 40;
            }
            default -> {
                if (target == null) return 0;
                // Beam deals 12, flame 8, and any other move deals the current attack value with a
                // floor of 2. When the hurt call reports false, the method returns without
                // stamping a cooldown.
                float damage = move.equals("beam") ? 12 : move.equals("flame") ? 8 : (float) Math.max(2, player.m_21133_(Attributes.f_22281_));
                if (!target.m_6469_(player.m_269291_().m_269075_(player), damage)) return 0;
                if (move.equals("flame")) target.m_20254_(4);
                if (move.equals("venom") || move.equals("wither")) {
                    target.m_7292_(new MobEffectInstance(move.equals("venom") ? MobEffects.f_19614_ : MobEffects.f_19615_, 80));
                }
            }
        }
        // One stamp after any successful move, scaled like the other cooldowns.
        data.m_128356_("instinct_at", now(player) + MutationService.cooldown(player, cooldown));
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        fx(player);
        return 1;
    }

    /**
     * Runs on both sides through form(). The eye height is clamped between 0.05 and 95% of the
     * form's height, e.g. height 0.5 with eye 0.6 gives 0.475.
     */
    @SubscribeEvent
    public static void size(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) return;
        var tag = form(player);
        if (!tag.m_128456_()) {
            event.setNewSize(EntityDimensions.m_20395_(tag.m_128457_("width"), tag.m_128457_("height")), false);
            event.setNewEyeHeight(Math.max(.05f, Math.min(tag.m_128457_("height") * .95f, tag.m_128457_("eye"))));
        }
    }

    /**
     * End-of-tick upkeep on the server. A form is dropped when the power is lost. When memory
     * holds no form but selected is set, as after a relog or a server restart, the saved genome is
     * re-applied. Trait effects then run every tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        var tag = form(player);
        if (!active(player)) {
            if (!tag.m_128456_() || !data(player).m_128461_("selected").isEmpty()) revert(player, true);
            return;
        }
        if (tag.m_128456_() && !data(player).m_128461_("selected").isEmpty()) {
            String id = data(player).m_128461_("selected");
            var restored = data(player).m_128469_("genomes").m_128469_(id);
            // A selected id whose genome was forgotten, or whose entity type is no longer
            // registered, is cleared instead of restored.
            if (restored.m_128456_() || !ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(id))) data(player).m_128473_("selected");
            else { FORMS.put(player.m_20148_(), restored.m_6426_()); applyStats(player, restored); player.m_6210_(); sync(player); tag = form(player); }
        }
        if (tag.m_128456_()) return;
        if (tag.m_128471_("water")) player.m_20301_(player.m_6062_());
        // Climbing forms pressing into a wall rise at 0.2 per tick while not sneaking, and their
        // fall distance is reset.
        if (tag.m_128471_("climb") && player.f_19862_ && !player.m_6144_()) {
            var v = player.m_20184_();
            player.m_20334_(v.f_82479_, .2, v.f_82481_);
            player.f_19864_ = true;
            player.f_19789_ = 0;
        }
        // Flight forms reset fall distance every tick, and fall() below also cancels landing.
        if (tag.m_128471_("flight")) player.f_19789_ = 0;
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && form(player).m_128471_("flight")) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void fire(LivingAttackEvent event) {
        // Fire-immune forms cancel attacks whose damage source carries the tagged damage type.
        if (event.getEntity() instanceof ServerPlayer player && form(player).m_128471_("fire")
                && event.getSource().m_269533_(DamageTypeTags.f_268745_)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // A watcher starting to track another player is sent that player's current form, so the
        // form shows on first sight.
        if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer model) {
            RiftNetwork.beastFormTo(watcher, model, state(model));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only memory is dropped here; selected stays in saved data, so the tick handler restores
        // the form at the next login.
        FORMS.remove(event.getEntity().m_20148_());
        APPLIED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Genomes carry over to the new player entity, but selected is removed so the form does
        // not come back on its own. The copy is written straight into the new entity's persistent
        // data.
        var copy = data(event.getOriginal()).m_6426_();
        copy.m_128473_("selected");
        event.getEntity().getPersistentData().m_128365_("skipz_beast_boy", copy);
        FORMS.remove(event.getEntity().m_20148_());
        APPLIED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Forced revert resets attributes and size on respawn without effects or space checks.
        if (event.getEntity() instanceof ServerPlayer player) revert(player, true);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Only the memory maps are cleared; saved selected ids let the tick handler restore forms
        // after the next start.
        FORMS.clear();
        APPLIED.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Bare /beastboy opens the database through RiftNetwork. Each subcommand returns its
        // service result as the command result.
        event.getDispatcher().register(Commands.m_82127_("beastboy")
                .executes(c -> {
                    var p = c.getSource().m_81375_();
                    if (!active(p)) return 0;
                    RiftNetwork.beastDatabase(p);
                    return 1;
                })
                .then(Commands.m_82127_("scan").executes(c -> scan(c.getSource().m_81375_())))
                .then(Commands.m_82127_("revert").executes(c -> revert(c.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("instinct").executes(c -> instinct(c.getSource().m_81375_())))
                .then(Commands.m_82127_("morph").then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                        .executes(c -> morph(c.getSource().m_81375_(), ResourceLocationArgument.m_107011_(c, "id").toString()))))
                .then(Commands.m_82127_("forget").then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                        .executes(c -> {
                            var p = c.getSource().m_81375_();
                            if (!active(p)) return 0;
                            String id = ResourceLocationArgument.m_107011_(c, "id").toString();
                            // Forgetting the worn genome first tries a normal revert. If that
                            // fails, for example for lack of room, nothing is forgotten. The
                            // database view is resent afterwards.
                            if (data(p).m_128461_("selected").equals(id) && revert(p, false) == 0) return 0;
                            data(p).m_128469_("genomes").m_128473_(id);
                            RiftNetwork.beastDatabase(p);
                            return 1;
                        }))));
    }
}
