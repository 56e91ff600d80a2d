// Stand-in for Minecraft 1.20.1 (net.minecraft.network.syncher.EntityDataSerializers): only what is called.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * These serializers only copy values, where the game's serializers also write and read them on the
 * network.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple(v -> v);
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.simple(v -> v);
    public static final EntityDataSerializer<ItemStack> f_135033_ = EntityDataSerializer.simple(ItemStack::m_41777_);
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple(v -> v);
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.simple(v -> v);
    public static final EntityDataSerializer<CompoundTag> f_135042_ = EntityDataSerializer.simple(CompoundTag::m_6426_);
    public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.simple(v -> v);
    public static final EntityDataSerializer<Vector3f> f_268676_ = EntityDataSerializer.simple(Vector3f::new);
}
