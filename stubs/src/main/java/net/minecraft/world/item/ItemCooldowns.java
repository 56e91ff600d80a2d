// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ItemCooldowns): only what is called.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>(); // {start, end}
    private int tickCount;

    public boolean m_41519_(Item item) { return cooldowns.containsKey(item); }

    public void m_41524_(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); }

    /** tick: advances the clock and drops finished cooldowns (called by the player's tick). */
    public void m_41518_() {
        tickCount++;
        for (Iterator<int[]> it = cooldowns.values().iterator(); it.hasNext(); ) if (it.next()[1] <= tickCount) it.remove();
    }
}
