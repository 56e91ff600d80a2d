// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource.DamageType): only what is called.
package net.minecraft.world.damagesource;

public class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    public String msgId() { return msgId; }
    public float exhaustion() { return exhaustion; }

    /**
     * Shows only the message id, where the game's DamageType record lists every component by name.
     */
    @Override public String toString() { return "DamageType[" + msgId + "]"; }
}
