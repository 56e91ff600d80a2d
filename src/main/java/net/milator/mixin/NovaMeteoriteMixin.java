/*
 * Adds a meteorite site to world generation and answers structure-locate queries for it. After
 * vanilla createStructures finishes for a chunk, NovaMeteorites.generate gets the same registry
 * access, generator, structure state, chunk and template manager. When onlyMeteorite accepts the
 * requested set in findNearestMapStructure, the answer comes from NovaMeteorites.site and the
 * vanilla search is skipped.
 */
package net.milator.mixin;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.milator.NovaMeteorites;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChunkGenerator.class, remap = false)
public abstract class NovaMeteoriteMixin {

    /**
     * TAIL placement means vanilla structure starts for the chunk are already created when
     * generate runs.
     */
    @Inject(method = {"createStructures", "m_255037_"}, at = @At("TAIL"), remap = false)
    private void skipzMeteoriteStart(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager, CallbackInfo ci) {
        NovaMeteorites.generate(registryAccess, (ChunkGenerator) (Object) this, structureState, chunk, templateManager);
    }

    @Inject(method = {"findNearestMapStructure", "m_223037_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzMeteoriteLocate(ServerLevel level, HolderSet<Structure> structures, BlockPos center, int radius, boolean skipKnownStructures, CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> cir) {
        // When onlyMeteorite is false, the vanilla search runs unchanged.
        if (!NovaMeteorites.onlyMeteorite(structures)) return;
        // Center, radius and skipKnownStructures are not consulted, so the level's one site is
        // returned wherever the search starts.
        NovaMeteorites.Site site = NovaMeteorites.site(level);
        // With no site, setting null cancels the search and reports nothing found rather than
        // falling back to vanilla.
        if (site == null) {
            cir.setReturnValue(null);
            return;
        }
        // The holder is looked up in the level's structure registry by NovaMeteorites.ID, so the
        // returned pair names the registered meteorite structure.
        Holder.Reference<Structure> meteorite = level.m_9598_().m_175515_(Registries.f_256944_).m_246971_(ResourceKey.m_135785_(Registries.f_256944_, NovaMeteorites.ID));
        cir.setReturnValue(Pair.of(site.position(), meteorite));
    }
}
