// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Block): only what is called.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();
    private static final Map<BlockState, Integer> STATE_IDS = new ConcurrentHashMap<>();
    /** Block → its item, filled when a BlockItem for it is made known through {@link #bindItem}. */
    private static final Map<Block, Item> ITEMS = new ConcurrentHashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    public static synchronized void registerStateId(BlockState state) {
        STATE_IDS.put(state, BLOCK_STATE_REGISTRY.size());
        BLOCK_STATE_REGISTRY.add(state);
    }
    /**
     * An unregistered state gives -1 here, where Minecraft's getId falls back to 0.
     */
    public static int m_49956_(BlockState state) {
        if (state == null) return 0;
        Integer id = STATE_IDS.get(state);
        return id == null ? -1 : id;
    }
    public static synchronized BlockState m_49803_(int id) {
        return id >= 0 && id < BLOCK_STATE_REGISTRY.size() ? BLOCK_STATE_REGISTRY.get(id) : Blocks.f_50016_.m_49966_();
    }
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }
    /**
     * Only the bounding box is checked, so a shape with gaps whose bounds fill the cube counts as
     * full here, while Minecraft compares the whole shape with a full cube.
     */
    public static boolean m_49916_(VoxelShape shape) {
        if (shape.m_83281_()) return false;
        AABB b = shape.m_83215_();
        return b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1;
    }
    /**
     * Drops at the exact block centre with no motion, skipping the random offset and the
     * doTileDrops game-rule check that Minecraft applies.
     */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack);
        level.m_7967_(item);
    }
    public static void bindItem(Block block, Item item) { ITEMS.put(block, item); }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void m_49959_(BlockState state) { this.defaultBlockState = state; }
    public final BlockState m_49966_() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }
    public float m_7325_() { return f_60444_; }
    /** getFriction: how much motion a block under an entity keeps (0.6 for ordinary blocks). */
    public float m_49958_() { return f_60447_; }
    public String m_7705_() {
        var id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }
    @Override public Item m_5456_() { return ITEMS.getOrDefault(this, Items.f_41852_); }

    /** Forge IForgeBlock. */
    public PushReaction getPistonPushReaction(BlockState state) { return properties().pushReaction(); }

    public BlockBehaviour.Properties properties() { return f_60439_; }
    public FluidState fluidState(BlockState state) { return FluidState.EMPTY; }

    @Override public String toString() {
        var id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
