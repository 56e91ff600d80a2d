// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): a
// structure file's size and blocks (palette states by name, default properties; block entities and entities are not
// stood in), placed unrotated.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    public Vec3i getSize() { return size; }

    /** load: "size", then each of "blocks" by its "pos" and its "state" index in "palette". */
    public void load(CompoundTag tag) {
        size = vector(tag.m_128437_("size", Tag.TAG_INT));
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        ListTag blocks = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            positions.add(new BlockPos(vector(block.m_128437_("pos", Tag.TAG_INT))));
            states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(block.m_128451_("state"))));
        }
    }

    private static Vec3i vector(ListTag list) {
        return list.size() < 3 ? new Vec3i(0, 0, 0) : new Vec3i(((NumericTag) list.get(0)).m_7047_(), ((NumericTag) list.get(1)).m_7047_(), ((NumericTag) list.get(2)).m_7047_());
    }

    /** placeInWorld: each block at the origin plus its position. */
    public void placeInWorld(WorldGenLevel level, BlockPos origin) {
        for (int i = 0; i < positions.size(); i++) {
            BlockPos at = positions.get(i);
            level.m_7731_(origin.m_7918_(at.m_123341_(), at.m_123342_(), at.m_123343_()), states.get(i), 2);
        }
    }
}
