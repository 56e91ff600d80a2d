// Stand-in for Palladium (net.threetag.palladium.condition.CooldownType): only what sbs calls.
package net.threetag.palladium.condition;

public enum CooldownType {
    STATIC, DYNAMIC
}
