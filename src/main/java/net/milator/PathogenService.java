/*
 * Runs a contagious disease mechanic and the abilities of the pathogen power from Forge event
 * handlers. Each infected living entity has an Infection record: players keep theirs in
 * PathogenHistory, and mobs keep theirs in the static cache, backed by the entity's persistent
 * data. record() loads a record, ensure() creates one and persist() saves it. The tick handlers
 * call advance(), which ages a record through its stages with fatigue, scheduled damage and
 * contact spread, then cures it into a timed immunity that ends by deleting the record. The hurt,
 * death, milk and jump handlers add transmission and symptoms, and cast() spends Virulence on the
 * abilities reached through /pathogen.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.milator.PathogenHistory.Infection;
import net.milator.client.PathogenClient;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class PathogenService {
    /**
     * Key of the superpower whose holders cast the abilities, are intrinsically immune and regain
     * Virulence.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "pathogen");
    /**
     * Stage boundaries in ticks at 20 per second: 3600 (3 min), 8400 (7 min), 14400 (12 min) and
     * 21600 (18 min), all measured on the infection's age counter.
     */
    public static final int INCUBATION = 20 * 60 * 3;
    public static final int FEVER = 20 * 60 * 7;
    public static final int NECROSIS = 20 * 60 * 12;
    public static final int RECOVERY = 20 * 60 * 18;
    /**
     * Damage type used for the scheduled damage in advance(); hurt() and the contact check exclude
     * it so the disease does not amplify or spread through its own damage.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("sbs", "pathogen"));
    /**
     * Entity-type tag checked in biological(); entities matching it can never be exposed.
     */
    static final TagKey<EntityType<?>> IMMUNE = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("sbs", "pathogen_immune"));
    /**
     * Fixed modifier id, so attributes() can find, compare and replace its own speed modifier
     * without stacking copies.
     */
    static final UUID FATIGUE = UUID.fromString("2b7e711b-185f-4b2c-8e28-399126fb7358");
    /**
     * Cache of non-player records keyed by entity UUID; leave() flushes entries to persistent data
     * and stop() empties it.
     */
    static final Map<UUID, Infection> mobs = new HashMap<>();

    /**
     * Maps age to stage: any negative age (the immune marker) and ages below 3600 give 0, below
     * 8400 give 1, below 14400 give 2, otherwise 3. For example, age 10000 gives stage 2.
     */
    public static int stage(int age) {
        return age < 0 ? 0 : age < INCUBATION ? 0 : age < FEVER ? 1 : age < NECROSIS ? 2 : 3;
    }

    /**
     * Ramps from 0 at incubation's end to 1 after another 2400 ticks, then caps at 1. Age 4800
     * gives 0.5, or 0.275 with relief, since relief multiplies by 0.55.
     */
    public static float fatigue(int age, boolean relieved) {
        return age < INCUBATION ? 0f : Math.min(1f, (age - INCUBATION) / 2400f) * (relieved ? .55f : 1f);
    }

    /**
     * Returns null when Dampening blocks the power or the player has no holder for POWER, so
     * callers treat null as "cannot use the power".
     */
    public static IPowerHolder holder(ServerPlayer player) {
        return Dampening.blocked(player, POWER) ? null : PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
    }

    public static boolean ready(ServerPlayer player) {
        return GlideService.free(player) && holder(player) != null;
    }

    /**
     * True only if the player has a usable holder and the named ability exists there and is
     * unlocked.
     */
    static boolean trained(ServerPlayer player, String ability) {
        IPowerHolder h = holder(player);
        AbilityInstance a = h == null ? null : h.getAbilities().get(ability);
        return a != null && a.isUnlocked();
    }

    /**
     * Creates the "sbs_pathogen_power" compound on first use, so callers can always read from and
     * write to the returned tag; it holds the "initialized" flag and the per-ability "_at"
     * cooldown times.
     */
    static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("sbs_pathogen_power"))
            root.m_128365_("sbs_pathogen_power", new CompoundTag());
        return root.m_128469_("sbs_pathogen_power");
    }

    /**
     * Decides who can carry the disease at all. Entities that fail the first checks, including the
     * IMMUNE tag and the MobType comparison, are excluded. Players also must not be in any Deadman
     * or NegativeMan state, and any other entity qualifies only if it is a Mob.
     */
    public static boolean biological(LivingEntity entity) {
        if (!entity.m_6084_() || entity.m_5833_() || entity.m_6095_().m_204039_(IMMUNE) || entity.m_6336_() == MobType.f_21641_)
            return false;
        if (entity instanceof ServerPlayer player)
            return !player.m_7500_() && !DeadmanGhost.active(player) && !DeadmanService.possessing(player)
                    && !NegativeManService.projecting(player);
        return entity instanceof Mob;
    }

    /**
     * Players who hold the pathogen power never get a record through expose(), and advance() cures
     * them if they have one.
     */
    static boolean intrinsicImmune(LivingEntity entity) {
        return entity instanceof ServerPlayer player && SuperpowerUtil.hasSuperpower(player, POWER);
    }

    /**
     * Returns null on the client side. Mob records are loaded lazily from "sbs_pathogen_patient"
     * on first access and cached, so later calls share and mutate the same object.
     */
    public static Infection record(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return null;
        if (entity instanceof ServerPlayer player)
            return PathogenHistory.get(player.f_8924_).patients.get(player.m_20148_());
        Infection infection = mobs.get(entity.m_20148_());
        if (infection == null && entity.getPersistentData().m_128441_("sbs_pathogen_patient")) {
            infection = Infection.load(entity.getPersistentData().m_128469_("sbs_pathogen_patient"));
            mobs.put(entity.m_20148_(), infection);
        }
        return infection;
    }

    /**
     * Returns the existing record or registers a new one in the player history or the mob cache;
     * the new record's initial field values come from Infection and are overwritten by expose() or
     * cure().
     */
    static Infection ensure(LivingEntity entity) {
        Infection infection = record(entity);
        if (infection != null) return infection;
        infection = new Infection();
        if (entity instanceof ServerPlayer player)
            PathogenHistory.get(player.f_8924_).patients.put(player.m_20148_(), infection);
        else mobs.put(entity.m_20148_(), infection);
        return infection;
    }

    /**
     * Players only flag the shared history through its method, while mobs write a fresh serialized
     * copy into their persistent data each call.
     */
    static void persist(LivingEntity entity, Infection infection) {
        if (entity instanceof ServerPlayer player)
            PathogenHistory.get(player.f_8924_).m_77762_();
        else entity.getPersistentData().m_128365_("sbs_pathogen_patient", infection.save());
    }

    /**
     * Starts a new infection and reports whether it took. It refuses anyone not biological,
     * intrinsically immune, a player when the server check or the PLAYER_INFECTION setting fails,
     * or anyone already infected (age 0 or more) or still immune. The seed XORs both UUID halves
     * with a level value, so each exposure yields a different seed for the symptom packet.
     */
    public static boolean expose(LivingEntity entity, UUID origin) {
        if (!biological(entity) || intrinsicImmune(entity) ||
                (entity instanceof ServerPlayer player &&
                        (!player.f_8924_.m_129799_() || !ServerConfig.on(ServerConfig.PLAYER_INFECTION))))
            return false;
        Infection record = record(entity);
        if (record != null && (record.age >= 0 || record.immunity > 0)) return false;
        Infection infection = ensure(entity);
        infection.origin = origin;
        infection.age = 0;
        infection.relief = 0;
        infection.nextDamage = 0;
        infection.seed = entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits()
                ^ entity.m_9236_().m_46467_();
        infection.contact.clear();
        persist(entity, infection);
        return true;
    }

    /**
     * Ray-traces block colliders while ignoring fluids; true only when nothing is hit between the
     * two points.
     */
    public static boolean sight(ServerLevel level, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Only players get a symptom packet; mob records change silently.
     */
    static void sync(LivingEntity entity, Infection infection) {
        if (entity instanceof ServerPlayer player)
            PathogenNetwork.sync(player, new PathogenNetwork.Symptom(player.m_20148_(), infection.age, infection.seed, infection.relief > 0));
    }

    /**
     * Sets the speed modifier to -0.15 × fatigue as a total multiplier; full fatigue gives -15%,
     * or -8.25% with relief. It returns early when nothing changes (no modifier and zero target,
     * or an existing value within 0.0001). A zero target removes the modifier without adding a new
     * one, which is how cure() clears the slowdown.
     */
    static void attributes(LivingEntity entity, Infection infection) {
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        double target = -0.15 * fatigue(infection.age, infection.relief > 0);
        AttributeModifier current = speed.m_22111_(FATIGUE);
        if (current == null && target == 0) return;
        if (current != null && Math.abs(current.m_22218_() - target) < .0001) return;
        speed.m_22120_(FATIGUE);
        if (target < 0) speed.m_22118_(new AttributeModifier(FATIGUE, "Pathogen fatigue", target,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Puts players and mobs into the immune state (age -1) for the given number of ticks, clearing
     * relief, damage schedule and contacts. It then updates attributes, storage and the client in
     * that order, so the cleared fatigue is saved and sent.
     */
    public static void cure(LivingEntity entity, int immunity, boolean particles) {
        if (!(entity instanceof ServerPlayer) && !(entity instanceof Mob) || entity.m_9236_().f_46443_) return;
        // 600 is replaced by the configured immunity length
        if (immunity == 600) immunity = 20 * ServerConfig.i(ServerConfig.PATHOGEN_IMMUNITY);
        Infection infection = ensure(entity);
        infection.age = -1;
        infection.immunity = immunity;
        infection.relief = 0;
        infection.nextDamage = 0;
        infection.contact.clear();
        attributes(entity, infection);
        persist(entity, infection);
        sync(entity, infection);
        if (particles && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new DustParticleOptions(new Vector3f(.45f, 1f, .8f), .75f),
                    entity.m_20185_(), entity.m_20186_() + .7, entity.m_20189_(), 12, .32, .45, .32, .025);
            level.m_5594_(null, entity.m_20183_(), net.minecraft.sounds.SoundEvents.f_144243_,
                    net.minecraft.sounds.SoundSource.PLAYERS, .35f, 1.55f);
        }
    }

    /**
     * Gap in ticks between damage hits. Stage 2 uses a flat 800. Later, the gap shrinks from 300
     * at NECROSIS to 160 once 4800 ticks have passed; at age 16800 the ramp is 0.5, giving 230.
     */
    static int interval(Infection infection) {
        if (stage(infection.age) == 2) return 20 * 40;
        float ramp = Math.min(1f, (infection.age - NECROSIS) / 4800f);
        return Math.round(15f * 20f - 7f * 20f * ramp);
    }

    /**
     * Stage 2 deals 0.5 per hit. Later, the base grows from 1 to 3 over 4800 ticks, so age 16800
     * gives 2. Relief multiplies it by 0.6 (2 becomes 1.2), and the PATHOGEN_DAMAGE setting scales
     * the result.
     */
    static float dot(Infection infection) {
        float base = stage(infection.age) == 2 ? .5f
                : 1f + 2f * Math.min(1f, (infection.age - NECROSIS) / 4800f);
        if (infection.relief > 0) base *= .6f;
        return (float) (base * ServerConfig.d(ServerConfig.PATHOGEN_DAMAGE));
    }

    /**
     * Called every 20 ticks once the carrier is 600 ticks in. It checks at most 16 nearby
     * biological entities and adds 20 to each eligible one's contact total. The threshold is 40 in
     * the shared case, 60 from stage 2 and 100 otherwise, so this takes 2, 3 or 5 consecutive
     * passes.
     */
    static void spread(LivingEntity carrier, Infection infection) {
        if (!ServerConfig.on(ServerConfig.PATHOGEN_SPREAD) || infection.age < 600) return;
        Set<UUID> near = new HashSet<>();
        for (LivingEntity target : carrier.m_9236_().m_6443_(LivingEntity.class,
                        carrier.m_20191_().m_82400_(2.2), PathogenService::biological).stream()
                .limit(16).toList()) {
            if (target == carrier || intrinsicImmune(target)) continue;
            Infection victim = record(target);
            if (victim != null && (victim.age >= 0 || victim.immunity > 0)) continue;
            if (!sight((ServerLevel) carrier.m_9236_(), carrier.m_20191_().m_82399_(),
                    target.m_20191_().m_82399_())) continue;
            near.add(target.m_20148_());
            boolean shared = carrier.m_20159_() && target.m_20159_() &&
                    carrier.m_20201_() == target.m_20201_();
            int needed = shared ? 40 : stage(infection.age) >= 2 ? 60 : 100;
            int contact = infection.contact.getOrDefault(target.m_20148_(), 0) + 20;
            infection.contact.put(target.m_20148_(), contact);
            if (contact >= needed) {
                expose(target, infection.origin);
                infection.contact.remove(target.m_20148_());
            }
        }
        // Anyone not seen this pass loses their accumulated contact, so exposure must be
        // continuous.
        infection.contact.keySet().removeIf(uuid -> !near.contains(uuid));
    }

    /**
     * One tick of disease progress, called for players and for mobs. Immune records count down
     * their immunity and are deleted at zero. Active records are cured if the carrier has become
     * ineligible, stay frozen while the entity is not biological, and otherwise age by one tick.
     */
    public static void advance(LivingEntity entity) {
        if (!entity.m_6084_() || entity.m_213877_()) return;
        Infection infection = record(entity);
        if (infection == null) return;
        if (infection.immunity > 0) infection.immunity--;
        if (infection.age < 0) {
            // While immune, the remaining time is saved once per second so it survives a reload.
            if (infection.immunity > 0 && infection.immunity % 20 == 0) persist(entity, infection);
            if (infection.immunity == 0) {
                if (entity instanceof ServerPlayer player) {
                    PathogenHistory.get(player.f_8924_).patients.remove(player.m_20148_());
                    PathogenHistory.get(player.f_8924_).m_77762_();
                } else {
                    mobs.remove(entity.m_20148_());
                    entity.getPersistentData().m_128473_("sbs_pathogen_patient");
                }
            }
            return;
        }
        // Intrinsic holders, and players the server or config no longer allow to be infected, are
        // switched straight to immunity.
        if (intrinsicImmune(entity) || entity instanceof ServerPlayer player &&
                (player.m_7500_() || !player.f_8924_.m_129799_() || !ServerConfig.on(ServerConfig.PLAYER_INFECTION))) {
            cure(entity, 600, false);
            return;
        }
        if (!biological(entity)) return;
        int before = stage(infection.age);
        infection.age++;
        if (infection.relief > 0) infection.relief--;
        int stage = stage(infection.age);
        // Reaching 21600 ticks (18 minutes) ends the disease with the configured immunity and
        // visible particles.
        if (infection.age >= RECOVERY) {
            cure(entity, 600, true);
            return;
        }
        // On entering stage 2 at age 8400 the first hit is scheduled for 9200; on entering stage 3
        // at 14400 it is scheduled for 14700.
        if (stage != before) {
            if (stage >= 2) infection.nextDamage = infection.age + interval(infection);
            attributes(entity, infection);
            sync(entity, infection);
        }
        // Once per second: refresh fatigue, save, and try to spread.
        if (infection.age % 20 == 0) {
            attributes(entity, infection);
            persist(entity, infection);
            spread(entity, infection);
        }
        // Symptomatic players are resynced every 100 ticks so clients stay in step with the
        // server-side age.
        if (stage > 0 && infection.age % 100 == 0) sync(entity, infection);
        // Each hit schedules the next one from the current interval, so the damage speeds up as
        // stage 3 progresses.
        if (stage >= 2 && infection.age >= infection.nextDamage) {
            infection.nextDamage = infection.age + interval(infection);
            ServerLevel level = (ServerLevel) entity.m_9236_();
            entity.m_6469_(new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(DAMAGE)), dot(infection));
        }
        // Every 400 ticks in stage 2 or 3 the player hears a sound, played lower in stage 3.
        if (stage >= 2 && infection.age % 400 == 0 && entity instanceof ServerPlayer player)
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_215762_,
                    net.minecraft.sounds.SoundSource.PLAYERS, .15f, stage == 3 ? .8f : 1.1f);
    }

    /**
     * Fills Virulence to 100 once per player. The flag is set only when the bar exists, so the
     * player tick retries until it does, and clone() carries the flag across respawns.
     */
    static void setup(ServerPlayer player) {
        IPowerHolder holder = holder(player);
        if (holder == null || data(player).m_128471_("initialized")) return;
        EnergyBar bar = holder.getEnergyBars().get("virulence");
        if (bar != null) {
            bar.set(100);
            data(player).m_128379_("initialized", true);
        }
    }

    /**
     * Shows the message to the player and returns 0 as the command result.
     */
    static int fail(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
        return 0;
    }

    /**
     * Runs an ability and returns 1 on success, 0 otherwise. It checks the power, the unlock and a
     * cooldown time stored under "<ability>_at", then checks the cost against Virulence. Energy is
     * spent and the cooldown set only after the ability branch succeeds, so any early return
     * leaves both untouched. Cooldowns start at 20 ticks and pass through
     * MutationService.cooldown.
     */
    public static int cast(ServerPlayer player, String ability) {
        setup(player);
        if (!ready(player) || !trained(player, ability)) return 0;
        CompoundTag state = data(player);
        long now = player.f_8924_.m_129783_().m_46467_();
        if (state.m_128454_(ability + "_at") > now) return fail(player, "That ability is recovering.");
        // Unlocked upgrades lower costs: exhale 50 to 40 with "airborne", distill 35 to 25 with
        // "brewer"; withdraw costs nothing.
        int cost = switch (ability) {
            case "exhale" -> trained(player, "airborne") ? 40 : 50;
            case "smear" -> 20;
            case "scan" -> 10;
            case "distill" -> trained(player, "brewer") ? 25 : 35;
            default -> 0;
        };
        EnergyBar energy = holder(player).getEnergyBars().get("virulence");
        if (energy == null || energy.get() < cost) return fail(player, "Not enough Virulence.");
        ServerLevel level = player.m_284548_();
        int cooldown = 20;
        switch (ability) {
            case "exhale" -> {
                // Exhale and smear share a limit of six live reservoirs, counted by sources().
                if (sources(player).size() >= 6) return fail(player, "Withdraw a reservoir first (maximum six).");
                // The cloud point is derived from the player's position and facing with the 1.5
                // and 0.9 offsets, and it must pass sight from the player.
                Vec3 at = player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1)
                        .m_82541_().m_82490_(1.5)).m_82520_(0, .9, 0);
                if (!sight(level, player.m_146892_(), at)) return fail(player, "That space is blocked.");
                // Mode 0; "airborne" raises the radius from 3 to 4.5 and the lifetime from 1200 to
                // 1800 ticks. A null spawn aborts without cost.
                if (PathogenSource.spawn(level, player.m_20148_(), at, 0,
                        trained(player, "airborne") ? 4.5f : 3f,
                        trained(player, "airborne") ? 20 * 90 : 20 * 60, null) == null) return 0;
                cooldown = 20 * 30;
            }
            case "smear" -> {
                if (sources(player).size() >= 6) return fail(player, "Withdraw a reservoir first (maximum six).");
                BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(),
                        player.m_146892_().m_82549_(player.m_20154_().m_82490_(8)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.m_6662_() != HitResult.Type.BLOCK) return fail(player, "Look at a solid surface within eight blocks.");
                // The point is nudged 0.08 along the hit's direction vector so the mode-1
                // reservoir sits just off the surface, with a 6000-tick lifetime.
                Vec3 at = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(.08));
                if (PathogenSource.spawn(level, player.m_20148_(), at, 1, .8f, 20 * 300, hit) == null) return 0;
                cooldown = 20 * 20;
            }
            case "scan" -> {
                List<Integer> ids = new ArrayList<>();
                List<Integer> stages = new ArrayList<>();
                // Up to 32 candidates within a box widened by 24, also within squared distance 576
                // (24 blocks) and passing the last check. Only active infections are reported, and
                // the packet is sent even when both lists are empty.
                for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(24),
                                candidate -> candidate != player && candidate.m_6084_() &&
                                        player.m_20280_(candidate) <= 576 && player.m_142582_(candidate)).stream()
                        .limit(32).toList()) {
                    Infection record = record(target);
                    if (record != null && record.age >= 0) {
                        ids.add(target.m_19879_());
                        stages.add(stage(record.age));
                    }
                }
                PathogenNetwork.scan(player, new PathogenNetwork.Scan(ids, stages));
                cooldown = 20 * 15;
            }
            case "distill" -> {
                int bottle = -1;
                // Uses the first inventory slot holding the item that matches the empty-bottle
                // check.
                for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                    if (player.m_150109_().m_8020_(i).m_150930_(Items.f_42590_)) {
                        bottle = i;
                        break;
                    }
                if (bottle < 0) return fail(player, "Carry an empty glass bottle to distill an antidote.");
                player.m_150109_().m_8020_(bottle).m_41774_(1);
                ItemStack antidote = new ItemStack(PathogenContent.ANTIDOTE.get());
                // If the inventory cannot take the antidote, the fallback call is used instead.
                if (!player.m_150109_().m_36054_(antidote)) player.m_36176_(antidote, false);
                level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_11772_,
                        net.minecraft.sounds.SoundSource.PLAYERS, .5f, 1.2f);
                cooldown = trained(player, "brewer") ? 20 * 40 : 20 * 60;
            }
            case "withdraw" -> {
                // Removes every counted reservoir; mode-2 death clouds are not counted and stay.
                for (PathogenSource source : sources(player)) source.m_146870_();
            }
            default -> {
                return 0;
            }
        }
        energy.add(-cost);
        state.m_128356_(ability + "_at", now + MutationService.cooldown(player, cooldown));
        return 1;
    }

    /**
     * Collects the player's live reservoirs in the player's level, skipping mode 2 so death bursts
     * do not count toward the six-reservoir limit.
     */
    static List<PathogenSource> sources(ServerPlayer player) {
        List<PathogenSource> found = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_())
            if (entity instanceof PathogenSource source && !source.m_213877_() &&
                    source.mode() != 2 && player.m_20148_().equals(source.ownerId()))
                found.add(source);
        return found;
    }

    @SubscribeEvent
    public static void player(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        setup(player);
        advance(player);
        IPowerHolder holder = holder(player);
        if (holder != null && player.f_19797_ % 10 == 0) {
            EnergyBar bar = holder.getEnergyBars().get("virulence");
            if (bar != null) bar.add(1);
        }
    }

    @SubscribeEvent
    public static void mob(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity() instanceof Mob)
            advance(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        Infection victim = record(event.getEntity());
        if (victim != null && stage(victim.age) >= 2 && !event.getSource().m_276093_(DAMAGE) &&
                !event.getSource().m_276093_(DamageTypes.f_268441_) &&
                !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            float amp = .25f * Math.min(1f, (victim.age - FEVER) / 2400f);
            if (victim.relief > 0) amp *= .55f;
            event.setAmount(event.getAmount() * (1 + amp));
        }
        // Hits from a living source within squared distance 9 (3 blocks) can transmit both ways
        // once the infected side is at least 600 ticks in; expose() still rejects ineligible or
        // already-infected targets.
        if (event.getSource().m_7640_() instanceof LivingEntity attacker &&
                event.getEntity().m_20280_(attacker) <= 9 && !event.getSource().m_276093_(DAMAGE) &&
                !event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            Infection attackerRecord = record(attacker);
            if (attackerRecord != null && attackerRecord.age >= 600)
                expose(event.getEntity(), attackerRecord.origin);
            if (victim != null && victim.age >= 600) expose(attacker, victim.origin);
        }
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        float fatigue = 0f;
        if (entity.m_9236_().f_46443_)
            fatigue = DistExecutor.unsafeRunForDist(() -> () -> PathogenClient.fatigue(entity.m_20148_()),
                    () -> () -> 0f);
        else {
            Infection infection = record(entity);
            if (infection != null) fatigue = fatigue(infection.age, infection.relief > 0);
        }
        if (fatigue > 0)
            entity.m_20256_(entity.m_20184_().m_82542_(1, 1 - .12 * fatigue, 1));
    }

    @SubscribeEvent
    public static void milk(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().m_9236_().f_46443_ || !event.getItem().m_150930_(Items.f_42455_)) return;
        Infection infection = record(event.getEntity());
        if (infection != null && stage(infection.age) > 0) {
            infection.relief = 20 * 45;
            attributes(event.getEntity(), infection);
            persist(event.getEntity(), infection);
            sync(event.getEntity(), infection);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        Infection infection = record(entity);
        if (infection == null) return;
        if (stage(infection.age) == 3) {
            ServerLevel level = (ServerLevel) entity.m_9236_();
            PathogenSource.spawn(level, infection.origin, entity.m_20182_().m_82520_(0, .7, 0),
                    2, 4f, 20 * 20, null);
            level.m_8767_(ParticleTypes.f_123783_, entity.m_20185_(), entity.m_20186_() + .9,
                    entity.m_20189_(), 65, .75, .65, .75, .08);
            level.m_5594_(null, entity.m_20183_(), net.minecraft.sounds.SoundEvents.f_11937_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, .65f);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(4),
                    PathogenService::biological))
                if (target != entity && entity.m_20280_(target) <= 16 &&
                        sight(level, entity.m_20191_().m_82399_(), target.m_20191_().m_82399_()))
                    expose(target, infection.origin);
        }
        cure(entity, 600, false);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Infection infection = record(player);
            if (infection != null && stage(infection.age) > 0) {
                attributes(player, infection);
                sync(player, infection);
            }
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Infection infection = record(player);
            if (infection != null && stage(infection.age) > 0) {
                attributes(player, infection);
                sync(player, infection);
            }
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Infection infection = record(player);
            if (infection != null) {
                attributes(player, infection);
                sync(player, infection);
            }
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        event.getEntity().getPersistentData().m_128365_("sbs_pathogen_power",
                event.getOriginal().getPersistentData().m_128469_("sbs_pathogen_power").m_6426_());
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer watcher &&
                event.getTarget() instanceof ServerPlayer patient) {
            Infection infection = record(patient);
            if (infection != null && stage(infection.age) > 0)
                PathogenNetwork.to(watcher, new PathogenNetwork.Symptom(patient.m_20148_(),
                        infection.age, infection.seed, infection.relief > 0));
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)) return;
        Infection infection = mobs.remove(mob.m_20148_());
        if (infection != null)
            mob.getPersistentData().m_128365_("sbs_pathogen_patient", infection.save());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        mobs.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("pathogen").executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_("Pathogen: bind Exhale, Contaminate Surface, Carrier Sight, Distill Antidote and Withdraw Reservoirs in Palladium. Antidote vials are thrown; sneak-use drinks one. Disease progresses over 18 minutes of online play. /pathogen cast <ability>; operators: inspect or cure <targets>."), false);
            return 1;
        });
        LiteralArgumentBuilder<CommandSourceStack> cast = Commands.m_82127_("cast");
        for (String ability : List.of("exhale", "smear", "scan", "distill", "withdraw"))
            cast.then(Commands.m_82127_(ability).executes(c -> cast(c.getSource().m_81375_(), ability)));
        event.getDispatcher().register(root
                .then(cast)
                .then(Commands.m_82127_("inspect").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> {
                            int count = 0;
                            for (Entity entity : EntityArgument.m_91461_(c, "targets"))
                                if (entity instanceof LivingEntity living) {
                                    Infection infection = record(living);
                                    // Ages are shown as whole minutes (age / 1200) and immunity as
                                    // whole seconds; age 9000 prints "infection 7m, stage 2".
                                    c.getSource().m_288197_(() -> Component.m_237113_(living.m_7755_().getString() + ": " + (infection == null ? "clear" :
                                            infection.age < 0 ? "immune for " + infection.immunity / 20 + "s" :
                                                    "infection " + infection.age / 1200 + "m, stage " + stage(infection.age))), false);
                                    count++;
                                }
                            return count;
                        })))
                .then(Commands.m_82127_("cure").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> {
                            int count = 0;
                            for (Entity entity : EntityArgument.m_91461_(c, "targets"))
                                if (entity instanceof LivingEntity living) {
                                    // The sentinel 600 gives the configured immunity length, with
                                    // particles; the result counts the living targets.
                                    cure(living, 600, true);
                                    count++;
                                }
                            return count;
                        }))));
    }
}
