// Stand-in for Minecraft 1.20.1 (net.minecraft.advancements.AdvancementProgress): only what is called.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    /**
     * Takes the advancement itself here; Minecraft's update takes its criteria map and requirement
     * groups.
     */
    public void m_8198_(Advancement advancement) {
        for (String name : advancement.criteriaNames()) criteria.putIfAbsent(name, false);
    }

    /**
     * Every criterion must be done here; Minecraft instead needs one done criterion in each
     * requirement group.
     */
    public boolean m_8193_() {
        if (criteria.isEmpty()) return false;
        for (boolean done : criteria.values()) if (!done) return false;
        return true;
    }

    public boolean m_8196_(String criterion) {
        if (!criteria.containsKey(criterion) || criteria.get(criterion)) return false;
        criteria.put(criterion, true);
        return true;
    }

    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>();
        criteria.forEach((name, done) -> { if (!done) remaining.add(name); });
        return remaining;
    }
}
