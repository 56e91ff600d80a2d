// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.goal.GoalSelector): only what is called.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /** Starts usable goals, stops finished ones and ticks the running ones (flag conflicts are not arbitrated). */
    public void m_25373_() {
        for (Entry e : goals) {
            if (e.running && !e.goal.m_8045_()) { e.running = false; e.goal.m_8041_(); }
            else if (!e.running && e.goal.m_8036_()) { e.running = true; e.goal.m_8056_(); }
        }
        for (Entry e : goals) if (e.running) e.goal.m_8037_();
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;
        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }
}
