// Stand-in for Forge 47 (net.minecraftforge.client.event.RegisterKeyMappingsEvent): only what is called.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) { this.mappings = mappings; }

    /**
     * Appends to the given list, whereas Forge appends the key to the game options' key mapping
     * array.
     */
    public void register(KeyMapping key) { mappings.add(key); }
}
