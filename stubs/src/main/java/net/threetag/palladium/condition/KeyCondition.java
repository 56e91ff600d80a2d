// Stand-in for Palladium (net.threetag.palladium.condition.KeyCondition): base of the enabling conditions bound to an ability key.
package net.threetag.palladium.condition;

public abstract class KeyCondition extends Condition {
    protected final int cooldown;

    protected KeyCondition(int cooldown) {
        this.cooldown = cooldown;
    }

    @Override
    public ConditionSerializer getSerializer() {
        return null;
    }

    @Override
    public boolean needsKey() {
        return true;
    }
}
