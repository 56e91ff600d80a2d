/*
 * Runs an animal channeling power: a player scans the mob they are looking at into a saved genome
 * database, then channels a saved genome to take on that mob's stats and traits. The power's totem
 * is earned by taming 100 wolves. Saved state lives in a per-player compound tag: genomes,
 * cooldown stamps, the selected id and the wolf count. FORMS holds the live server form, and
 * form() reads CLIENT_FORMS instead on the client side. morph and revert update FORMS, rebuild
 * attribute modifiers through applyStats and push the result with sync, while the player tick
 * restores a lost form from the saved selected id.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class AnimalChannelService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "animal_channel");
    public static final Map<UUID, CompoundTag> FORMS = new HashMap<>();
    public static final Map<UUID, CompoundTag> CLIENT_FORMS = new HashMap<>();
    /**
     * Genome id last passed to applyStats for each player; a revert stores the empty string,
     * because the empty tag has no id.
     */
    static final Map<UUID, String> APPLIED = new HashMap<>();
    /**
     * Parallel to STATS: index i names the attribute and the genome key read for it, though
     * applyStats reads STATS only for the first six.
     */
    static final String[] ATTRS = {"minecraft:generic.max_health","minecraft:generic.attack_damage","minecraft:generic.movement_speed","minecraft:generic.armor","minecraft:generic.armor_toughness","minecraft:generic.knockback_resistance","palladium:flight_speed","palladium:levitation_speed","forge:swim_speed"};
    static final String[] STATS = {"health","attack","speed","armor","toughness","knockback","flight_speed","hover_speed","swim_speed"};

    /**
     * Name-based UUIDs are the same on every call and after restarts, so applyStats can remove the
     * previous modifier for an attribute before it adds the new one.
     */
    static UUID uuid(String key) { return UUID.nameUUIDFromBytes(("sbs.animal_channel." + key).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Creates the sub-tag on first access, so writes made through the returned tag land inside the
     * state root.
     */
    public static CompoundTag data(Player player) { CompoundTag root = DeadmanService.stateRoot(player); if (!root.m_128441_("corvid_animal_channel")) root.m_128365_("corvid_animal_channel", new CompoundTag()); return root.m_128469_("corvid_animal_channel"); }
    public static boolean active(Player player) { return !Dampening.blocked(player, POWER) && SuperpowerUtil.getSuperpowerIds(player).contains(POWER); }
    /**
     * False when there is no power handler, the power is not held, or the ability is missing or
     * still locked.
     */
    public static boolean trained(Player player, String ability) { AbilityInstance found = PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).map(h -> h.getAbilities().get(ability)).orElse(null); return found != null && found.isUnlocked(); }
    /**
     * With no entry this returns a fresh empty tag, and callers treat an empty tag as "no form".
     */
    public static CompoundTag form(Player player) { return (player.m_9236_().f_46443_ ? CLIENT_FORMS : FORMS).getOrDefault(player.m_20148_(), new CompoundTag()); }
    /**
     * Uses overworld game time, so cooldown stamps compare the same way in every dimension.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    static void tell(ServerPlayer player, String message) { player.m_5661_(Component.m_237113_("[Animal Channeling] " + message), true); }
    public static CompoundTag genome(Mob mob) { return BeastBoyService.genome(mob); }

    /**
     * Ray-casts from the eye to the first block collider, 24 blocks out or 48 with research
     * unlocked. It then picks the living, visible mob whose bounding box, grown by 0.1, the ray
     * meets closest to the eye. A mob behind the block hit cannot win, because distance starts at
     * the block hit distance.
     */
    static Mob seen(ServerPlayer player) {
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(trained(player, "research") ? 48 : 24));
        Vec3 hit = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        Mob best = null; double distance = eye.m_82557_(hit);
        for (Mob candidate : player.m_284548_().m_6443_(Mob.class, new AABB(eye, hit).m_82400_(1), m -> m.m_6084_() && !m.m_20145_())) {
            var clip = candidate.m_20191_().m_82400_(0.1).m_82371_(eye, hit);
            if (clip.isPresent() && eye.m_82557_(clip.get()) < distance) { best = candidate; distance = eye.m_82557_(clip.get()); }
        }
        return best;
    }
    public static int scan(ServerPlayer player) {
        // Returns 0 without a message while the stamp saved in scan_at lies in the future.
        if (!active(player) || !player.m_6084_() || player.m_5833_() || now(player) < data(player).m_128454_("scan_at")) return 0;
        Mob mob = seen(player);
        if (mob == null) { tell(player, "Look directly at a visible mob within scanning range."); return 0; }
        CompoundTag genome = genome(mob); String id = genome.m_128461_("id");
        CompoundTag genomes = data(player).m_128469_("genomes");
        // Rescanning an id already in the database overwrites it even when the database is full;
        // only new ids count against the cap of 32, or 128 with archive.
        if (!genomes.m_128441_(id) && genomes.m_128440_() >= (trained(player, "archive") ? 128 : 32)) { tell(player, "Database full. Train Spirit Archive or forget an entry."); return 0; }
        genomes.m_128365_(id, genome); data(player).m_128365_("genomes", genomes);
        // Stores an absolute game time, here now plus the value MutationService returns for a base
        // of 20 ticks.
        data(player).m_128356_("scan_at", now(player) + MutationService.cooldown(player, 20L));
        tell(player, "Saved " + genome.m_128461_("name") + " // Open the spirit library to channel."); fx(player); return 1;
    }
    public static int morph(ServerPlayer player, String id) {
        if (DeadmanService.possessing(player)) return 0;
        if (!active(player) || !player.m_6084_() || player.m_5833_() || now(player) < data(player).m_128454_("morph_at")) return 0;
        CompoundTag genome = data(player).m_128469_("genomes").m_128469_(id);
        // The id must still resolve to a registered entity type, so genomes from removed mods
        // cannot be channeled.
        if (genome.m_128456_() || !ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(id))) { tell(player, "Scan this mob first; its mod must still be installed."); return 0; }
        // An active Beast Boy form is reverted first, and channeling aborts if that revert reports
        // 0.
        if (!BeastBoyService.form(player).m_128456_() && BeastBoyService.revert(player, false) == 0) return 0;
        // selected is saved so the tick can rebuild the form after FORMS is cleared on logout or
        // server stop.
        data(player).m_128359_("selected", id); FORMS.put(player.m_20148_(), genome.m_6426_()); applyStats(player, genome);
        data(player).m_128356_("morph_at", now(player) + MutationService.cooldown(player, trained(player, "quickshift") ? 20 : 60)); sync(player); fx(player);
        tell(player, genome.m_128461_("name") + " // Native instinct: " + genome.m_128461_("move")); return 1;
    }
    public static int revert(ServerPlayer player, boolean silent) {
        if (!silent && !active(player)) return 0;
        // With silent set this also runs when the power is inactive, which the tick and respawn
        // rely on to strip stats. Applying an empty genome removes every modifier this class
        // added.
        data(player).m_128473_("selected"); FORMS.remove(player.m_20148_()); applyStats(player, new CompoundTag()); sync(player); if (!silent) fx(player); return 1;
    }
    static void applyStats(ServerPlayer player, CompoundTag genome) {
        // Keeps the health fraction across the change: at 10 of 20 health, a new maximum of 40
        // gives 20. The max(1, …) avoids dividing by zero.
        float ratio = player.m_21223_() / Math.max(1, player.m_21233_());
        for (int i=0;i<ATTRS.length;i++) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ATTRS[i]));
            AttributeInstance inst = attribute == null ? null : player.m_21051_(attribute); if (inst == null) continue; inst.m_22120_(uuid(ATTRS[i]));
            if (!genome.m_128456_()) {
                // the first six attributes take the mob's values, the rest follow its flight and water traits
                double value = i<6 ? genome.m_128459_(STATS[i]) : i==6 ? (genome.m_128471_("flight") ? 0.65 : 0) : i==7 ? (genome.m_128471_("flight") ? 0.18 : 0) : (genome.m_128471_("water") ? 1.6 : 1);
                // Modifiers are added to the base value, so the first six subtract it: mob health
                // 40 over a base of 20 gives +20. Swim speed subtracts 1, so a water genome adds
                // 0.6 and any other genome adds 0, which is skipped. Flight and hover speeds are
                // added whole.
                value -= i<6 ? inst.m_22115_() : i==8 ? 1 : 0;
                // A NaN or infinite value, or a zero difference, leaves the attribute without a
                // modifier.
                if (Double.isFinite(value) && value != 0) inst.m_22118_(new AttributeModifier(uuid(ATTRS[i]), "Animal channel", value, AttributeModifier.Operation.ADDITION));
            }
        }
        // The min keeps health at or below the new maximum.
        player.m_21153_(Math.min(player.m_21233_(), player.m_21233_() * ratio)); APPLIED.put(player.m_20148_(), genome.m_128461_("id"));
    }
    public static CompoundTag state(ServerPlayer player) { return form(player).m_6426_(); }
    /**
     * Sends a copy of the current form, or an empty tag after a revert, to the client side through
     * RiftNetwork.
     */
    public static void sync(ServerPlayer player) { RiftNetwork.animalForm(player, state(player)); }
    static void fx(ServerPlayer player) { player.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(0.2f,1,0.35f),1.2f),player.m_20185_(),player.m_20186_()+player.m_20206_()*0.5,player.m_20189_(),24,0.4,0.6,0.4,0.05); player.m_9236_().m_5594_(null,player.m_20183_(),SoundEvents.f_144243_,SoundSource.PLAYERS,0.6f,1.4f); }
    public static int instinct(ServerPlayer player) { return active(player) && trained(player, "instinct") ? BeastBoyService.instinct(player, form(player), data(player)) : 0; }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Retries the totem reward once per 20 ticks, so a full inventory only delays it.
        if (player.f_19797_ % 20 == 0) reward(player);
        CompoundTag applied = form(player);
        // Losing the power, for example through Dampening, strips a live or saved form silently.
        if (!active(player)) { if (!applied.m_128456_() || !data(player).m_128461_("selected").isEmpty()) revert(player, true); return; }
        // A saved selection with no live form, as after login, is re-applied. This happens only if
        // no Beast Boy form is active and the genome and entity type still exist; otherwise the
        // selection is dropped.
        if (applied.m_128456_() && !data(player).m_128461_("selected").isEmpty()) {
            String id = data(player).m_128461_("selected"); CompoundTag genome = data(player).m_128469_("genomes").m_128469_(id);
            if (BeastBoyService.form(player).m_128456_() && !genome.m_128456_() && ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(id))) { FORMS.put(player.m_20148_(), genome.m_6426_()); applyStats(player, genome); sync(player); applied = form(player); }
            else data(player).m_128473_("selected");
        }
        if (applied.m_128456_()) return;
        // Water forms keep air at its maximum every tick, so the player never drowns.
        if (applied.m_128471_("water")) player.m_20301_(player.m_6062_());
        // Against a wall, vertical speed is set to 0.2 to climb. hurtMarked pushes the new motion
        // to the client, and fall distance is reset so climbing builds no fall damage.
        if (applied.m_128471_("climb") && player.f_19862_ && !player.m_6144_()) { var m=player.m_20184_(); player.m_20334_(m.f_82479_,0.2,m.f_82481_); player.f_19864_=true; player.f_19789_=0; }
        if (applied.m_128471_("flight")) player.f_19789_=0;
    }
    /**
     * Flying forms ignore fall damage entirely; the tick also zeroes fall distance.
     */
    @SubscribeEvent public static void fall(LivingFallEvent event) { if (event.getEntity() instanceof ServerPlayer player && form(player).m_128471_("flight")) event.setCanceled(true); }
    /**
     * Fire forms cancel every attack whose damage type is tagged as fire.
     */
    @SubscribeEvent public static void fire(LivingAttackEvent event) { if (event.getEntity() instanceof ServerPlayer player && (form(player).m_128471_("fire") && event.getSource().m_269533_(DamageTypeTags.f_268745_))) event.setCanceled(true); }
    /**
     * A player who starts seeing another player receives that player's form directly.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer target) RiftNetwork.animalFormTo(watcher, target, state(target)); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }
    /**
     * Only the live maps are cleared; genomes and selected stay in the saved data for the next
     * login.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { FORMS.remove(event.getEntity().m_20148_()); APPLIED.remove(event.getEntity().m_20148_()); }
    /**
     * The new body copies the saved data without selected, so a death or dimension return does not
     * restore the old form. FORMS and APPLIED are cleared for that UUID.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { CompoundTag fixed=data(event.getOriginal()).m_6426_(); fixed.m_128473_("selected"); event.getEntity().getPersistentData().m_128365_("corvid_animal_channel",fixed); FORMS.remove(event.getEntity().m_20148_()); APPLIED.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) revert(player,true); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }
    /**
     * Also empties PENDING, so tames still waiting for the end of the tick are not counted.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { FORMS.clear(); APPLIED.clear(); PENDING.clear(); }
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // The bare command opens the database view, and each subcommand returns its service
        // method's 0 or 1 result.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("animalchannel")
            .executes(ctx -> { ServerPlayer p=ctx.getSource().m_81375_(); if(!active(p)) return 0; RiftNetwork.animalDatabase(p); return 1; })
            .then(Commands.m_82127_("scan").executes(ctx -> scan(ctx.getSource().m_81375_())))
            .then(Commands.m_82127_("release").executes(ctx -> revert(ctx.getSource().m_81375_(),false)))
            .then(Commands.m_82127_("instinct").executes(ctx -> instinct(ctx.getSource().m_81375_())))
            .then(Commands.m_82127_("channel").then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_()).executes(ctx -> morph(ctx.getSource().m_81375_(),ResourceLocationArgument.m_107011_(ctx,"id").toString()))))
            .then(Commands.m_82127_("forget").then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_()).executes(ctx -> {
                ServerPlayer p=ctx.getSource().m_81375_(); if(!active(p)) return 0; String id=ResourceLocationArgument.m_107011_(ctx,"id").toString();
                // Forgetting the selected genome reverts first, and leaves the entry in place if
                // that revert fails.
                if(data(p).m_128461_("selected").equals(id) && revert(p, false)==0) return 0; data(p).m_128469_("genomes").m_128473_(id); RiftNetwork.animalDatabase(p); return 1; })));
        // progress shows the wolf count, then either the totem notice or, at 100 without a reward
        // yet, the hint to free an inventory slot.
        event.getDispatcher().register(root.then(Commands.m_82127_("progress").executes(ctx -> { ServerPlayer p=ctx.getSource().m_81375_(); tell(p,"Wolves befriended: " + data(p).m_128451_("wolves") + " / 100" + (data(p).m_128471_("rewarded") ? " // Totem earned." : data(p).m_128451_("wolves")>=100 ? " // Make room in your inventory to receive your totem." : "")); return 1; })));
    }
    record Pending(AnimalTameEvent event, Wolf wolf, ServerPlayer player) {}
    // tames are counted at the end of the server tick, once no listener can cancel them anymore
    static final List<Pending> PENDING = new ArrayList<>();

    /**
     * LOWEST priority runs after other listeners, and wolves that are already tame are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tame(AnimalTameEvent event) {
        if (event.isCanceled() || !(event.getAnimal() instanceof Wolf wolf) || wolf.m_21824_()) return;
        if (!(event.getTamer() instanceof ServerPlayer player)) return;
        PENDING.add(new Pending(event, wolf, player));
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates a snapshot, then re-checks cancellation, since a listener may still have
        // canceled the event after this one ran.
        for (Pending pending : List.copyOf(PENDING)) if (!pending.event.isCanceled()) recordTame(pending.player, pending.wolf);
        PENDING.clear();
    }

    static boolean recordTame(ServerPlayer player, Wolf wolf) {
        // Counts the tame only if the wolf still exists, is tame and belongs to this player.
        if (wolf.m_213877_() || !wolf.m_21824_() || !player.m_20148_().equals(wolf.m_21805_())) return false;
        // The flag saved on the wolf means each wolf counts at most once, even if it is tamed
        // again.
        if (wolf.getPersistentData().m_128471_("sbs_animal_channel_counted")) return false;
        wolf.getPersistentData().m_128379_("sbs_animal_channel_counted", true);
        CompoundTag data = data(player);
        // The count stops at 100, and a message is shown at 1 and at every multiple of 10.
        int count = Math.min(100, data.m_128451_("wolves") + 1);
        data.m_128405_("wolves", count);
        if (count % 10 == 0 || count == 1) tell(player, "Wolves befriended: " + count + " / 100");
        reward(player);
        return true;
    }

    static void reward(ServerPlayer player) {
        CompoundTag data = data(player);
        // Gives the totem once, at 100 wolves, to a living player who is present.
        if (data.m_128451_("wolves") < 100 || data.m_128471_("rewarded") || player.m_213877_() || !player.m_6084_()) return;
        ItemStack totem = new ItemStack(SidewaysMod.ANIMAL_TOTEM.get());
        // If the inventory cannot take the totem, nothing is marked, and the once-a-second retry
        // tries again.
        if (!player.m_150109_().m_36054_(totem)) return;
        data.m_128379_("rewarded", true);
        player.m_213846_(Component.m_237113_("Your bond with 100 wolves has awakened an Animal Totem. Use it to unlock Animal Channeling."));
    }
}
