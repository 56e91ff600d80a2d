// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.sounds.SoundInstance): only what is called.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();

    SoundSource m_8070_();

    boolean m_7775_();

    default boolean m_7784_() {
        return false;
    }

    boolean m_7796_();

    int m_7766_();

    float m_7769_();

    float m_7783_();

    double m_7772_();

    double m_7780_();

    double m_7778_();
}
