// Stand-in for Minecraft 1.20.1 (net.minecraft.advancements.Advancement): only what is called.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;

    public Advancement(ResourceLocation id, Set<String> criteria) {
        this.id = id;
        this.criteria = Set.copyOf(criteria);
    }

    public Set<String> criteriaNames() { return criteria; }
}
