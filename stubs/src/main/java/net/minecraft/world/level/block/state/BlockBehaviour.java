// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.BlockBehaviour): only what is called.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final SoundType f_60446_;
    protected final float f_60447_;
    protected final BlockBehaviour.Properties f_60439_;

    public BlockBehaviour(BlockBehaviour.Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
        this.f_60446_ = properties.soundType;
        this.f_60447_ = properties.friction;
    }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        if (state.m_155947_() && !state.m_60713_(replacement.m_60734_())) level.m_46747_(pos);
    }
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    /** getDestroyProgress: what one tick of digging takes off the block, the player's dig speed over its hardness, a
     *  thirtieth of that with the right tool and a hundredth without; a hardness of -1 never breaks. */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        if (hardness == -1.0F) return 0.0F;
        return player.m_36281_(state) / hardness / (player.m_36298_(state) ? 30 : 100);
    }
    /** attack: a player's hit on the block. */
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {}
    /** triggerEvent: a block event the level passes on (Level.blockEvent). */
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean air;
        boolean replaceable;
        boolean requiresCorrectToolForDrops;
        boolean noLootTable;
        float friction = 0.6F;
        SoundType soundType = SoundType.f_56742_;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {}

        public static BlockBehaviour.Properties m_284310_() { return new BlockBehaviour.Properties(); }

        public BlockBehaviour.Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
        public BlockBehaviour.Properties m_60955_() { canOcclude = false; return this; }
        public BlockBehaviour.Properties m_60911_(float friction) { this.friction = friction; return this; }
        public BlockBehaviour.Properties m_60918_(SoundType sound) { this.soundType = sound; return this; }
        public BlockBehaviour.Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public BlockBehaviour.Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0.0F, resistance); return this; }
        public BlockBehaviour.Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public BlockBehaviour.Properties m_222994_() { noLootTable = true; return this; }
        public BlockBehaviour.Properties m_278166_(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public BlockBehaviour.Properties m_280170_() { replaceable = true; return this; }
        public BlockBehaviour.Properties m_60999_() { requiresCorrectToolForDrops = true; return this; }
        public PushReaction pushReaction() { return pushReaction; }
        public boolean noLootTable() { return noLootTable; }
        /** Marks air blocks (used for the stand-in's vanilla air blocks). */
        public BlockBehaviour.Properties air() { air = true; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState m_7160_();

        public Block m_60734_() { return f_61112_; }
        public boolean m_60713_(Block block) { return f_61112_ == block; }
        public boolean m_204336_(TagKey<Block> tag) {
            var id = BuiltInRegistries.f_256975_.m_7981_(f_61112_);
            return id != null && TagKey.contains(tag, id);
        }
        public boolean m_60795_() { return f_61112_.properties().air; }
        public boolean m_60815_() { return f_61112_.properties().canOcclude; }
        public int m_60791_() { return f_61112_.properties().lightEmission.applyAsInt(m_7160_()); }
        public float m_60800_(BlockGetter level, BlockPos pos) { return f_61112_.properties().destroyTime; }
        public boolean m_60834_() { return f_61112_.properties().requiresCorrectToolForDrops; }
        public boolean m_247087_() { return f_61112_.properties().replaceable; }
        public float m_60625_(Player player, BlockGetter level, BlockPos pos) { return f_61112_.m_5880_(m_7160_(), player, level, pos); }
        public FluidState m_60819_() { return f_61112_.fluidState(m_7160_()); }
        public boolean m_155947_() { return f_61112_ instanceof net.minecraft.world.level.block.EntityBlock; }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return f_61112_.m_5939_(m_7160_(), level, pos, CollisionContext.m_82749_()); }
        public boolean m_280296_() { return f_61112_.properties().hasCollision && !m_60795_(); }
        public boolean m_278721_() { return !m_60819_().m_76178_(); }
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return f_61112_.properties().canOcclude && m_60804_(level, pos); }
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return Block.m_49916_(m_60812_(level, pos)); }
        /**
         * The face argument is ignored: true only when the whole collision shape is a full block,
         * whereas Minecraft checks just the given face of the block's support shape.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return Block.m_49916_(m_60812_(level, pos)); }
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return f_61112_.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }
        public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) { f_61112_.m_213897_(m_7160_(), level, pos, random); }
        public void m_60696_(Level level, BlockPos pos, BlockState old, boolean moved) { f_61112_.m_6807_(m_7160_(), level, pos, old, moved); }
        public void m_60753_(Level level, BlockPos pos, BlockState replacement, boolean moved) { f_61112_.m_6810_(m_7160_(), level, pos, replacement, moved); }
        public void m_60686_(Level level, BlockPos pos, Player player) { f_61112_.m_6256_(m_7160_(), level, pos, player); }
        public boolean m_60677_(Level level, BlockPos pos, int id, int param) { return f_61112_.m_8133_(m_7160_(), level, pos, id, param); }
    }
}
