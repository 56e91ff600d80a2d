// Stand-in for Palladium (net.threetag.palladium.power.ability.AbilityInstance): only what is called.
package net.threetag.palladium.power.ability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityInstance {
    private final AbilityConfiguration abilityConfiguration;
    private final IPowerHolder holder;
    /** The ability's key inside its power. */
    public final String id;
    private final Map<PalladiumProperty<?>, Object> properties = new HashMap<>();
    private boolean unlocked;
    private boolean enabled;
    private boolean lastEnabled;
    public boolean keyPressed;
    public int maxCooldown;
    public int cooldown;

    public AbilityInstance(AbilityConfiguration abilityConfiguration, IPowerHolder holder) {
        this.abilityConfiguration = abilityConfiguration;
        this.holder = holder;
        this.id = abilityConfiguration.getId();
    }

    public AbilityConfiguration getConfiguration() {
        return this.abilityConfiguration;
    }

    public IPowerHolder getHolder() {
        return this.holder;
    }

    public boolean isUnlocked() {
        return this.unlocked;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(PalladiumProperty<T> property) {
        return (T) this.properties.get(property);
    }

    public <T> AbilityInstance setUniqueProperty(PalladiumProperty<T> property, T value) {
        this.properties.put(property, value);
        return this;
    }

    /** Conditions are evaluated on the server; a client copy keeps the state the server synced to it. */
    public void tick(LivingEntity entity, IPowerHolder holder) {
        if (!entity.m_9236_().f_46443_) {
            var context = DataContext.forAbility(entity, this);
            this.unlocked = this.evaluateConditions(this.abilityConfiguration.getUnlockingConditions(), context);
            this.enabled = this.unlocked && this.evaluateConditions(this.abilityConfiguration.getEnablingConditions(), context);
        }
        if (this.cooldown > 0) this.cooldown--;
        boolean wasEnabled = this.lastEnabled;
        this.lastEnabled = this.enabled;
        Ability ability = this.abilityConfiguration.getAbility();
        if (this.enabled && !wasEnabled) ability.firstTick(entity, this, holder, true);
        ability.tick(entity, this, holder, this.enabled);
        if (!this.enabled && wasEnabled) ability.lastTick(entity, this, holder, false);
    }

    private boolean evaluateConditions(List<Condition> conditions, DataContext context) {
        for (Condition condition : conditions) {
            if (!condition.active(context)) return false;
        }
        return true;
    }

    public void keyPressed(LivingEntity entity, boolean pressed) {
        if (!this.unlocked) return;
        this.keyPressed = pressed;
        for (Condition condition : this.abilityConfiguration.getEnablingConditions()) {
            if (condition.needsKey()) condition.onKeyPressed(entity, this, pressed);
        }
    }

    public void startCooldown(LivingEntity entity, int cooldown) {
        this.maxCooldown = cooldown;
        this.cooldown = cooldown;
    }

    public boolean isOnCooldown() {
        return this.cooldown > 0;
    }

    /**
     * Does nothing in this stub, so no ability state reaches clients through it, unlike Palladium,
     * where this call syncs the ability's state to them.
     */
    public void syncState(LivingEntity entity) {
    }

    public CompoundTag toNBT(boolean toDisk) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Unlocked", this.unlocked);
        tag.m_128379_("Enabled", this.enabled);
        tag.m_128405_("Cooldown", this.cooldown);
        tag.m_128405_("MaxCooldown", this.maxCooldown);
        CompoundTag props = new CompoundTag();
        for (var entry : this.properties.entrySet()) {
            if (entry.getValue() instanceof Boolean b) props.m_128379_(entry.getKey().getKey(), b);
        }
        tag.m_128365_("Properties", props);
        return tag;
    }

    public void fromNBT(CompoundTag tag) {
        this.unlocked = tag.m_128471_("Unlocked");
        this.enabled = tag.m_128471_("Enabled");
        this.cooldown = tag.m_128451_("Cooldown");
        this.maxCooldown = tag.m_128451_("MaxCooldown");
        CompoundTag props = tag.m_128469_("Properties");
        if (props.m_128441_(BuyableCondition.BOUGHT.getKey()))
            this.properties.put(BuyableCondition.BOUGHT, props.m_128471_(BuyableCondition.BOUGHT.getKey()));
    }
}
