// Stand-in for Forge 47 (net.minecraftforge.event.PlayLevelSoundEvent): only what is called.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final float originalVolume;
    private final float originalPitch;
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume;
    private float newPitch;

    public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.originalVolume = this.newVolume = volume;
        this.originalPitch = this.newPitch = pitch;
    }

    public Level getLevel() { return level; }

    public Holder<SoundEvent> getSound() { return sound; }

    public void setSound(Holder<SoundEvent> sound) { this.sound = sound; }

    public SoundSource getSource() { return source; }

    public void setSource(SoundSource source) { this.source = source; }

    public float getOriginalVolume() { return originalVolume; }

    public float getOriginalPitch() { return originalPitch; }

    public float getNewVolume() { return newVolume; }

    public void setNewVolume(float newVolume) { this.newVolume = newVolume; }

    public float getNewPitch() { return newPitch; }

    public void setNewPitch(float newPitch) { this.newPitch = newPitch; }

    @Cancelable
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(entity.m_9236_(), sound, source, volume, pitch);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }

    @Cancelable
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
