// Stand-in for Palladium (net.threetag.palladium.power.ability.CommandAbility): runs its commands as its entity.
package net.threetag.palladium.power.ability;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;

public class CommandAbility extends Ability {
    @Override
    public void firstTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (enabled) run(entity, entry, "first_tick_commands");
    }

    @Override
    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (enabled) run(entity, entry, "commands");
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        run(entity, entry, "last_tick_commands");
    }

    private static void run(LivingEntity entity, AbilityInstance entry, String key) {
        if (entity.m_9236_().f_46443_) return;
        var server = entity.m_9236_().m_7654_();
        if (server == null) return;
        for (String command : commands(entry, key)) server.m_129892_().m_230957_(entity.m_20203_(), command);
    }

    private static List<String> commands(AbilityInstance entry, String key) {
        var json = entry.getConfiguration().getJson();
        List<String> list = new ArrayList<>();
        if (!json.has(key)) {
            if (key.equals("commands")) list.add("say Hello World");
            return list;
        }
        var element = json.get(key);
        if (element.isJsonArray()) for (var e : element.getAsJsonArray()) list.add(e.getAsString());
        else list.add(element.getAsString());
        return list;
    }
}
