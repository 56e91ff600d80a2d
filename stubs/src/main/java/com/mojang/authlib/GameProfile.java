// Stand-in for authlib (com.mojang.authlib.GameProfile): only what is called.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public PropertyMap getProperties() { return properties; }
    public boolean isComplete() { return id != null && name != null && !name.isBlank(); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name));
    }
    @Override public int hashCode() { return Objects.hash(id, name); }
    /**
     * authlib's toString also lists the profile's properties; this one shows only id and name.
     */
    @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
