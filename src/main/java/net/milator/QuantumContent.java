/*
 * Declares the mod's blocks, the door's block entity type and two chunk-generator codecs as
 * deferred entries under "sbs". register attaches the three registers to a bus, and only after
 * that can the RegistryObject fields be resolved.
 */
package net.milator;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class QuantumContent {
    /**
     * Static fields initialise in textual order, so each register must stay above the first entry
     * that uses it; moving BLOCKS below CASING would make panel call register on null.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sbs");
    public static final RegistryObject<Block> CASING = panel("quantum_casing", 0);
    public static final RegistryObject<Block> CYAN = panel("quantum_cyan_light", 12);
    public static final RegistryObject<Block> AMBER = panel("quantum_amber_light", 12);
    public static final RegistryObject<Block> FLOOR = panel("quantum_floor", 0);
    public static final RegistryObject<Block> CONDUIT = panel("quantum_conduit", 7);
    public static final RegistryObject<Block> CEILING = panel("quantum_ceiling", 15);

    /**
     * All panels share the same properties and differ only in a constant light level that the
     * captured light gives every state: 0 for casing and floor, 7 for conduit, 12 for both lights,
     * 15 for ceiling.
     */
    static RegistryObject<Block> panel(String name, int light) {
        return BLOCKS.register(name, () ->
                new Block(BlockBehaviour.Properties.m_284310_()
                        .m_60913_(5f, 30f).m_222994_().m_60953_(state -> light)));
    }

    public static final RegistryObject<QuantumDoorBlock> DOOR = BLOCKS.register("quantum_door", () ->
            new QuantumDoorBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1f, 3_600_000f).m_60955_().m_60910_()
                    .m_60953_(state -> 12)));
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sbs");
    /**
     * The supplier runs at registration time, after blocks have been registered, which DOOR.get()
     * needs.
     */
    public static final RegistryObject<BlockEntityType<QuantumDoorEntity>> DOOR_ENTITY = ENTITIES.register("quantum_door", () ->
            BlockEntityType.Builder.m_155273_(QuantumDoorEntity::new, DOOR.get()).m_58966_(null));

    public static final DeferredRegister<Codec<? extends ChunkGenerator>> GENERATORS = DeferredRegister.create(Registries.f_256783_, "sbs");
    public static final RegistryObject<Codec<QuantumMazeGenerator>> MAZE = GENERATORS.register("quantum_maze", () -> QuantumMazeGenerator.CODEC);
    public static final RegistryObject<Codec<TrigonHellGenerator>> HELL = GENERATORS.register("trigon_hell", () -> TrigonHellGenerator.CODEC);

    /**
     * Without this call none of the entries are registered and any get() on them fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        GENERATORS.register(bus);
    }
}
