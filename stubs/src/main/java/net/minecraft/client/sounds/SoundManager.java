// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds.SoundManager): only what is called.
// No audio: playing keeps the instance in the active list, ticking advances tickable ones and drops stopped ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> playing = new ArrayList<>();

    public WeighedSoundEvents m_120384_(ResourceLocation location) {
        return registry.get(location);
    }

    public void register(ResourceLocation location, WeighedSoundEvents events) {
        registry.put(location, events);
    }

    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
    }

}
