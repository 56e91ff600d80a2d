// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource.DamageSources): only what is called.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    // Damage types are data in 1.20.1: a type is read from data/<ns>/damage_type/<path>.json on the class path;
    // the vanilla ones, which the stand-in ships no data for, are bound here (null: no such type).
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> MSG_IDS = Map.ofEntries(
            Map.entry("player_attack", "player"), Map.entry("mob_attack", "mob"), Map.entry("mob_attack_no_aggro", "mob"),
            Map.entry("mob_projectile", "mob"), Map.entry("indirect_magic", "indirectMagic"), Map.entry("generic_kill", "genericKill"),
            Map.entry("fell_out_of_world", "outOfWorld"), Map.entry("in_wall", "inWall"), Map.entry("fly_into_wall", "flyIntoWall"),
            Map.entry("falling_block", "fallingBlock"), Map.entry("falling_anvil", "anvil"), Map.entry("falling_stalactite", "fallingStalactite"),
            Map.entry("sweet_berry_bush", "sweetBerryBush"), Map.entry("player_explosion", "explosion.player"), Map.entry("dragon_breath", "dragonBreath"), Map.entry("lightning_bolt", "lightningBolt"));

    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return TYPES.computeIfAbsent(key, k -> {
            String path = k.m_135782_().m_135815_();
            String file = "data/" + k.m_135782_().m_135827_() + "/damage_type/" + path + ".json";
            try (InputStream in = DamageSources.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    // Only message_id and exhaustion are read, so the scaling, effects and death
                    // message type that the game's damage types also carry are dropped.
                    return new Holder.Reference<>(k, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Couldn't read " + file, e);
            }
            if (!k.m_135782_().m_135827_().equals("minecraft")) return null;
            // Every fallback type gets exhaustion 0.1, though the game gives several types, such
            // as fall, magic and starve, 0.0.
            return new Holder.Reference<>(k, new DamageType(MSG_IDS.getOrDefault(path, path), 0.1F));
        });
    }

    public DamageSource m_268998_(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource m_269079_(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource m_268990_(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    /**
     * This and the other fixed-type getters make a new source on each call, where the game returns
     * one source built once for each of them.
     */
    public DamageSource m_269264_() { return m_268998_(DamageTypes.f_268433_); }
    public DamageSource m_269341_() { return m_268998_(DamageTypes.f_268724_); }
    public DamageSource m_287172_() { return m_268998_(DamageTypes.f_286979_); }
    public DamageSource m_269425_() { return m_268998_(DamageTypes.f_268515_); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return m_268990_(DamageTypes.f_268530_, direct, causing); }
    public DamageSource m_269075_(Player player) { return m_269079_(DamageTypes.f_268464_, player); }
    public DamageSource m_269333_(LivingEntity mob) { return m_269079_(DamageTypes.f_268566_, mob); }
    public DamageSource m_269374_(Entity entity) { return m_269079_(DamageTypes.f_268440_, entity); }
    public DamageSource m_269390_(Entity projectile, LivingEntity owner) { return m_268990_(DamageTypes.f_268425_, projectile, owner); }
    public DamageSource m_269525_(Entity trident, Entity owner) { return m_268990_(DamageTypes.f_268714_, trident, owner); }
    /** explosion: a player_explosion when it has both a source and an attacker, else a plain explosion. */
    public DamageSource m_269036_(Entity source, Entity attacker) {
        return m_268990_(source != null && attacker != null ? DamageTypes.f_268448_ : DamageTypes.f_268565_, source, attacker);
    }
}
