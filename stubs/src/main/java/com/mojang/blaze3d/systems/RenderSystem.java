// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.systems.RenderSystem): only what is called. Holds state, draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static final PoseStack modelViewStack = new PoseStack();
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static final Vector3f[] shaderLightDirections = { new Vector3f(), new Vector3f() };
    private static boolean depthMask = true;
    private static boolean depthTest;
    private static int boundTexture;

    private RenderSystem() {
    }

    /**
     * Empty here; the real method copies the top pose of the model-view stack into the shader's
     * model-view matrix.
     */
    public static void applyModelViewMatrix() {
    }

    public static void bindTexture(int texture) {
        boundTexture = texture;
    }

    /**
     * Unlike the real class, nothing here issues GL calls or checks for the render thread.
     */
    public static void clear(int mask, boolean checkError) {
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static void setShaderLights(Vector3f first, Vector3f second) {
        shaderLightDirections[0] = first;
        shaderLightDirections[1] = second;
    }

    public static void viewport(int x, int y, int width, int height) {
    }
}
