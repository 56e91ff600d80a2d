// Stand-in for Minecraft 1.20.1 (net.minecraft.world.effect.MobEffectInstance): only what is called.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }

    /** Takes the stronger / longer of this and {@code other}; true if anything changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // No hidden effect is kept: a stronger, shorter effect replaces this one outright and a
        // weaker, longer one is dropped, where the game stores the other and resumes it later.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longer(other.duration, duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private static boolean longer(int a, int b) { return a == INFINITE_DURATION ? b != INFINITE_DURATION : b != INFINITE_DURATION && a > b; }

    /** Ticks the effect on {@code entity}; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onChange) {
        if (duration == INFINITE_DURATION || duration > 0) {
            if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (duration != INFINITE_DURATION) duration--;
        }
        return duration == INFINITE_DURATION || duration > 0;
    }


    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }
    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
