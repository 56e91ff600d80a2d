// Stand-in for Minecraft 1.20.1 (net.minecraft.util.profiling.ProfilerFiller): only what is called.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller f_18574_ = new ProfilerFiller() {};
}
