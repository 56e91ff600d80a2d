/*
 * Builds a player model variant: the standard player mesh grown by scale, with its six outer
 * overlay parts replaced by empty ones, a thin box added under head and two flat plates added
 * under body. The constructor bakes that mesh and clears f_104207_ on six inherited parts. The
 * three texture locations name assets in the sbs namespace.
 */
package net.milator.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Player model with Negative's loose head wrap and lapels. */
public final class NegativeModel extends PlayerModel<AbstractClientPlayer> {
    public static final ResourceLocation WRAPS = new ResourceLocation("sbs","textures/entity/negative_wraps.png");
    public static final ResourceLocation SPIRIT = new ResourceLocation("sbs","textures/entity/negative_spirit.png");
    public static final ResourceLocation EDGE = new ResourceLocation("sbs","textures/entity/negative_edge.png");

    public NegativeModel(boolean slim, float scale) { super(mesh(slim, scale).m_171564_(), slim); f_102809_.f_104207_=false; f_103378_.f_104207_=false; f_103374_.f_104207_=false; f_103375_.f_104207_=false; f_103376_.f_104207_=false; f_103377_.f_104207_=false; }

    static LayerDefinition mesh(boolean slim, float scale) {
        MeshDefinition mesh = PlayerModel.m_170825_(new CubeDeformation(scale), slim);
        PartDefinition root = mesh.m_171576_();
        // Replace the outer overlay layers with empty parts.
        for (String n : new String[] {"hat","jacket","left_sleeve","right_sleeve","left_pants","right_pants"}) root.m_171599_(n, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // A 1×5×1 box at (3, -4, -4) in head space, textured from UV 0,0.
        root.m_171597_("head").m_171599_("loose_wrap", CubeListBuilder.m_171558_().m_171514_(0,0).m_171488_(3,-4,-4,1,5,1,new CubeDeformation(scale)), PartPose.f_171404_);
        // Two 2×8×1 plates at x -4 and 2, z -2.2, sharing UV 20,35.
        root.m_171597_("body").m_171599_("lapels", CubeListBuilder.m_171558_().m_171514_(20,35).m_171488_(-4,0,-2.2f,2,8,1,new CubeDeformation(scale)).m_171488_(2,0,-2.2f,2,8,1,new CubeDeformation(scale)), PartPose.f_171404_);
        // The UV offsets above assume this 64×64 texture size.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
