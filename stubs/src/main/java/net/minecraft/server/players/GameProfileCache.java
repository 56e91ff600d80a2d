// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players.GameProfileCache): only what is called.
// Remembers the profiles of players seen by this server (no lookups against Mojang's services).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public void m_10991_(GameProfile profile) {
        if (profile.getName() != null) byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        if (profile.getId() != null) byId.put(profile.getId(), profile);
    }
    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
