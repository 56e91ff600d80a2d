// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.model.ModelManager): only what is called.
// No models are baked in the stand-in, so every lookup answers the missing model.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
        private final TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.f_118259_, MissingTextureAtlasSprite.m_246104_());

        // Has no quads, unlike the game's missing-texture cube, so it draws nothing.
        @Override public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public boolean m_7541_() { return true; }
        @Override public boolean m_7539_() { return false; }
        @Override public boolean m_7547_() { return true; }
        @Override public boolean m_7521_() { return false; }
        @Override public TextureAtlasSprite m_6160_() { return sprite; }
        @Override public ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }
    };

    public BakedModel m_119409_() {
        return missingModel;
    }

    /**
     * Any id gives the missing model; the game gives it only for ids with no baked model.
     */
    public BakedModel getModel(ResourceLocation location) {
        return missingModel;
    }
}
