/*
 * Declares the Looking Glass realm's blocks, the return mirror's block entity type and the realm's
 * chunk generator codec in three deferred registers under the sbs namespace. None of them take
 * effect until register(bus) attaches all three registers to the given event bus. The four panel
 * blocks share one property set and differ only in the light value they return.
 */
package net.milator;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MirrorRealmContent {
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "sbs");
    /**
     * Light values are STONE and TILE 0, GLASS 3 and LAMP 12, the same for every state.
     */
    public static final RegistryObject<Block> STONE = panel("looking_glass_stone", 0);
    public static final RegistryObject<Block> TILE = panel("looking_glass_tile", 0);
    public static final RegistryObject<Block> GLASS = panel("looking_glass_panel", 3);
    public static final RegistryObject<Block> LAMP = panel("looking_glass_light", 12);

    /**
     * The lambda captures light, so each block returns its own constant whatever its state.
     */
    static RegistryObject<Block> panel(String id, int light) {
        return BLOCKS.register(id, () -> new Block(BlockBehaviour.Properties.m_284310_()
            .m_60913_(-1.0F, 3_600_000.0F).m_222994_().m_60918_(SoundType.f_154679_)
            .m_60953_(state -> light)));
    }

    /**
     * Uses the same m_60913_ values as the panels, adds m_60955_, and returns light 10.
     */
    public static final RegistryObject<MirrorReturnBlock> RETURN =
        BLOCKS.register("return_mirror", () -> new MirrorReturnBlock(BlockBehaviour.Properties.m_284310_()
            .m_60913_(-1.0F, 3_600_000.0F).m_222994_().m_60955_()
            .m_60953_(state -> 10)));

    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sbs");
    public static final RegistryObject<BlockEntityType<MirrorReturnEntity>> RETURN_ENTITY=
        ENTITIES.register("return_mirror", () -> BlockEntityType.Builder.m_155273_(
            MirrorReturnEntity::new, RETURN.get()).m_58966_(null));

    public static final DeferredRegister<Codec<? extends ChunkGenerator>> GENERATORS =
        DeferredRegister.create(Registries.f_256783_, "sbs");
    public static final RegistryObject<Codec<MirrorRealmGenerator>> GENERATOR =
        GENERATORS.register("looking_glass", () -> MirrorRealmGenerator.CODEC);

    /**
     * Each register must be attached here for its entries to appear.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus); ENTITIES.register(bus); GENERATORS.register(bus);
    }
}
