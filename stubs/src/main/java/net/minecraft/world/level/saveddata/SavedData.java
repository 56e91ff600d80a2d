// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.saveddata.SavedData): only what is called.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { m_77760_(true); }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }
    public boolean m_77764_() { return dirty; }

    /** Writes {data: ..., DataVersion: 3465} compressed to the file when dirty, then clears the flag. */
    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            // A failed write throws here and leaves the data dirty; the game logs the error and
            // still clears the flag.
            throw new java.io.UncheckedIOException("Could not save data " + this, e);
        }
        m_77760_(false);
    }
}
