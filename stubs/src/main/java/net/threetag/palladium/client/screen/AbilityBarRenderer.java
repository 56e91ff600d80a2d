// Stand-in for Palladium (net.threetag.palladium.client.screen.AbilityBarRenderer): only what is called; draws nothing.
package net.threetag.palladium.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

public class AbilityBarRenderer {
    public static int SELECTED = 0;

    /** The bar currently selected for the local player, built from its powers' unlocked key-bound abilities. */
    public static AbilityList getSelectedList() {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return null;
        List<AbilityList> lists = new ArrayList<>();
        PowerManager.getPowerHandler(player).ifPresent(handler -> {
            for (IPowerHolder holder : handler.getPowerHolders().values()) {
                List<AbilityInstance> bound = new ArrayList<>();
                for (AbilityInstance instance : holder.getAbilities().values()) {
                    if (instance.isUnlocked() && instance.getConfiguration().needsKey() && !Boolean.TRUE.equals(instance.getConfiguration().get(Ability.HIDDEN_IN_BAR)))
                        bound.add(instance);
                }
                bound.sort(Comparator.comparingInt(AbilityBarRenderer::listIndex));
                // A power with more key-bound abilities than keys fills several lists, one page of keys each.
                int keys = PalladiumKeyMappings.ABILITY_KEYS.length;
                for (int i = 0; i < bound.size(); i += keys)
                    lists.add(new AbilityList(holder, bound.subList(i, Math.min(bound.size(), i + keys))));
            }
        });
        if (lists.isEmpty()) return null;
        if (SELECTED < 0 || SELECTED >= lists.size()) SELECTED = 0;
        return lists.get(SELECTED);
    }

    private static int listIndex(AbilityInstance instance) {
        var json = instance.getConfiguration().getJson();
        return json.has("list_index") ? json.get("list_index").getAsInt() : Integer.MAX_VALUE;
    }

    public static class AbilityList {
        private final IPowerHolder holder;
        private final AbilityInstance[] abilities = new AbilityInstance[PalladiumKeyMappings.ABILITY_KEYS.length];

        public AbilityList(IPowerHolder holder, List<AbilityInstance> abilities) {
            this.holder = holder;
            for (int i = 0; i < Math.min(abilities.size(), this.abilities.length); i++) this.abilities[i] = abilities.get(i);
        }

        public IPowerHolder getPowerHolder() {
            return this.holder;
        }

        public AbilityInstance[] getDisplayedAbilities() {
            return this.abilities;
        }
    }
}
