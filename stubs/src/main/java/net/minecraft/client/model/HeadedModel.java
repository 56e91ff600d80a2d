// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.HeadedModel): only what is called.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart m_5585_();
}
