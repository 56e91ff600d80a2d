/*
 * Generated setters that write the packet listener's f_9736_ flag and f_9737_ counter, exposed as
 * floating state and floating ticks.
 */
package net.milator.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public interface ConnectionFloatingAccessor {
    @Accessor("f_9736_")
    void skipzSetFloating(boolean floating);
    @Accessor("f_9737_")
    void skipzSetFloatingTicks(int ticks);
}
