// Stand-in for Palladium (net.threetag.palladium.condition.CooldownType): only what is called.
package net.threetag.palladium.condition;

public enum CooldownType {
    STATIC, DYNAMIC
}
