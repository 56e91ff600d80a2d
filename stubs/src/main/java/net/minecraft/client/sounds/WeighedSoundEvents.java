// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds.WeighedSoundEvents): only what is called.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
    private final String subtitle;

    public WeighedSoundEvents(String subtitle) {
        this.subtitle = subtitle;
    }

    public String subtitle() {
        return subtitle;
    }
}
