// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): a
// structure file's size, blocks (palette states by name, default properties) and entities, placed unrotated (block
// entities are not stood in).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();

    public Vec3i getSize() { return size; }

    /**
     * load: "size", then each of "blocks" by its "pos" and its "state" index in "palette", then each of "entities" that
     * has an "nbt", with its "pos" ("blockPos" serves only the game's bounds check, not stood in).
     */
    public void load(CompoundTag tag) {
        size = vector(tag.m_128437_("size", Tag.TAG_INT));
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        ListTag blocks = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            positions.add(new BlockPos(vector(block.m_128437_("pos", Tag.TAG_INT))));
            states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(block.m_128451_("state"))));
        }
        ListTag list = tag.m_128437_("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entity = list.m_128728_(i);
            ListTag pos = entity.m_128437_("pos", Tag.TAG_DOUBLE);
            if (entity.m_128441_("nbt")) entities.add(new StructureEntityInfo(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), entity.m_128469_("nbt")));
        }
    }

    /** An entity of the template: its position in the template and its nbt. */
    private record StructureEntityInfo(double x, double y, double z, CompoundTag nbt) {}

    private static Vec3i vector(ListTag list) {
        return list.size() < 3 ? new Vec3i(0, 0, 0) : new Vec3i(((NumericTag) list.get(0)).m_7047_(), ((NumericTag) list.get(1)).m_7047_(), ((NumericTag) list.get(2)).m_7047_());
    }

    /**
     * placeInWorld: each block at the origin plus its position, then (placeEntities) each entity made from its nbt by its
     * "id" (EntityType.create), at the origin plus its "pos", with no UUID (a new one), added to the level.
     */
    public void placeInWorld(WorldGenLevel level, BlockPos origin) {
        for (int i = 0; i < positions.size(); i++) {
            BlockPos at = positions.get(i);
            level.m_7731_(origin.m_7918_(at.m_123341_(), at.m_123342_(), at.m_123343_()), states.get(i), 2);
        }
        for (StructureEntityInfo entity : entities) {
            CompoundTag nbt = entity.nbt().m_6426_();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.m_128500_(origin.m_123341_() + entity.x()));
            pos.add(DoubleTag.m_128500_(origin.m_123342_() + entity.y()));
            pos.add(DoubleTag.m_128500_(origin.m_123343_() + entity.z()));
            nbt.m_128365_("Pos", pos);
            nbt.m_128473_("UUID");
            EntityType.m_20642_(nbt, level.m_6018_()).ifPresent(level::m_7967_);
        }
    }
}
