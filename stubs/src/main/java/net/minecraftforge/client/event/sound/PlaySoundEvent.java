// Stand-in for Forge 47 (net.minecraftforge.client.event.sound.PlaySoundEvent): only what is called.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
    private final String name;
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.originalSound = sound;
        this.name = sound == null ? null : sound.m_7904_().m_135815_();
        this.sound = sound;
    }

    public String getName() { return name; }

    public SoundInstance getOriginalSound() { return originalSound; }

    public SoundInstance getSound() { return sound; }

    public void setSound(SoundInstance newSound) { sound = newSound; }
}
