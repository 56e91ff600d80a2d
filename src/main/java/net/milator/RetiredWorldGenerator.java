/*
 * Builds chunks with no content. The noise step returns the chunk untouched, the carving, surface
 * and mob spawn steps do nothing, every height query returns 0, and each column is filled with
 * Blocks.f_50016_. A green flag, fixed by whichever codec built the instance, selects the codec
 * used to save the generator and sets the generation depth to 160 instead of 192.
 */
package net.milator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class RetiredWorldGenerator extends ChunkGenerator{
 /**
  * Both codecs read and write only the biome source; the green flag is not stored and comes from
  * which codec decodes the data.
  */
 public static final Codec<RetiredWorldGenerator> CODEC=RecordCodecBuilder.create(i->i.group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g->g.f_62137_)).apply(i,RetiredWorldGenerator::new));
 public static final Codec<RetiredWorldGenerator> GREEN_CODEC=RecordCodecBuilder.create(i->i.group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g->g.f_62137_)).apply(i,s->new RetiredWorldGenerator(s,true)));
 private final boolean green;
 public RetiredWorldGenerator(BiomeSource source){this(source,false);}
 private RetiredWorldGenerator(BiomeSource source,boolean green){super(source);this.green=green;}
 /**
  * Returning the codec that matches green means a green dimension is saved again under the green
  * id.
  */
 @Override protected Codec<? extends ChunkGenerator> m_6909_(){return green?GREEN_CODEC:CODEC;}
  /**
   * Completes at once with the chunk as given, so no terrain is ever placed.
   */
  @Override public java.util.concurrent.CompletableFuture<ChunkAccess> m_213974_(java.util.concurrent.Executor executor,net.minecraft.world.level.levelgen.blending.Blender blender,RandomState state,StructureManager structures,ChunkAccess chunk){return java.util.concurrent.CompletableFuture.completedFuture(chunk);}
  @Override public void m_213679_(net.minecraft.server.level.WorldGenRegion region,long seed,RandomState state,net.minecraft.world.level.biome.BiomeManager biomes,StructureManager structures,ChunkAccess chunk,net.minecraft.world.level.levelgen.GenerationStep.Carving step){}
 @Override public void m_214194_(net.minecraft.server.level.WorldGenRegion region,StructureManager structures,RandomState state,ChunkAccess chunk){}
 @Override public void m_6929_(net.minecraft.server.level.WorldGenRegion region){}
   /**
    * Also sizes the column built for each x,z query: 160 entries for green, 192 otherwise.
    */
   @Override public int m_6331_(){return green?160:192;}
   @Override public int m_6337_(){return 0;}
   @Override public int m_142062_(){return 0;}
   @Override public int m_214096_(int x,int z,net.minecraft.world.level.levelgen.Heightmap.Types type,LevelHeightAccessor world,RandomState state){return 0;}
   /**
    * The column starts at y 0 and has one entry per unit of generation depth.
    */
   @Override public NoiseColumn m_214184_(int x,int z,LevelHeightAccessor world,RandomState state){BlockState[] states=new BlockState[m_6331_()];Arrays.fill(states,Blocks.f_50016_.m_49966_());return new NoiseColumn(0,states);}
  @Override public void m_213600_(List<String> info,RandomState state,BlockPos pos){}
}
