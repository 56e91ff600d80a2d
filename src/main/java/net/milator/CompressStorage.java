/*
 * Keeps stored mob tags in saved data named sbs_compress on the level that CompressService.now
 * reads, with one entry per random token string inside an entries compound. get() loads or creates
 * it, and put and remove call m_77762_ after every change.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CompressStorage extends SavedData {
    final CompoundTag entries = new CompoundTag();

    public static CompressStorage get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                CompressStorage::load, CompressStorage::new, "sbs_compress");
    }

    static CompressStorage load(CompoundTag tag) {
        CompressStorage storage = new CompressStorage();
        storage.entries.m_128391_(tag.m_128469_("entries"));
        return storage;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("entries", entries.m_6426_());
        return tag;
    }

    UUID put(CompoundTag mob) {
        UUID token = UUID.randomUUID();
        entries.m_128365_(token.toString(), mob.m_6426_());
        m_77762_();
        return token;
    }

    /**
     * release() treats an empty result as a marble that has already been released.
     */
    CompoundTag get(UUID token) { return entries.m_128469_(token.toString()); }

    void remove(UUID token) {
        entries.m_128473_(token.toString());
        m_77762_();
    }
}
