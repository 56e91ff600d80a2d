// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientLevel): only what is called.
// Entities are kept in Level's in-memory list; tickNonPassenger/tickPassenger keep the names and descriptors ClientTimeMixin injects into.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel() {
        super();
    }

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, true, false);
    }

    public Scoreboard m_6188_() {
        return scoreboard;
    }

    /** Would play the sound through the sound manager; the stand-in has no audio. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public Iterable<Entity> m_104735_() {
        return new ArrayList<>(entities);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof AbstractClientPlayer player && !player.m_213877_()) players.add(player);
        return players;
    }

    /** addPlayer: the player joins this level's entities under the id the server gave it, and ticks with them. */
    public void m_104630_(int id, AbstractClientPlayer player) {
        player.m_20234_(id);
        m_7967_(player);
    }

    public void m_104804_() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_() && entity.m_20202_() == null) m_104639_(entity);
        }
        entities.removeIf(Entity::m_213877_);
    }

    public void m_104639_(Entity entity) {
        entity.f_19797_++;
        entity.m_8119_();
        for (Entity passenger : entity.m_20197_()) m_104641_(entity, passenger);
    }

    private void m_104641_(Entity vehicle, Entity passenger) {
        if (passenger.m_213877_() || passenger.m_20202_() != vehicle) {
            passenger.m_8127_();
            return;
        }
        passenger.f_19797_++;
        passenger.m_8119_();
        for (Entity next : passenger.m_20197_()) m_104641_(passenger, next);
    }
}
