// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Options): only what is called.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /**
     * Always first person here, with no setter; Minecraft's option changes with the perspective
     * key.
     */
    public CameraType m_92176_() {
        return cameraType;
    }

    public OptionInstance<Double> m_231924_() {
        return screenEffectScale;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Double> m_231925_() {
        return fovEffectScale;
    }
}
