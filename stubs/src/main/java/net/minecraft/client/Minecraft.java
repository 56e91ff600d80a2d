// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Minecraft): only what is called. No window, no game loop.
package net.minecraft.client;

import java.util.concurrent.Executor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final MouseHandler f_91067_ = new MouseHandler(this);
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public Screen f_91080_;
    private Entity cameraEntity;
    private Overlay overlay;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ResourceManager resourceManager;
    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private boolean paused;
    private boolean running = true;
    private float frameTime;

    public Minecraft() {
        instance = this;
    }

    /**
     * Builds a client on the first call in this stub; Minecraft's getInstance only returns the one
     * made at startup.
     */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) new Minecraft();
        return instance;
    }

    /** There is no render thread here, so tasks run at once on the caller's thread. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * A null screen just closes the current one here; Minecraft opens its title screen when no
     * level is loaded, or the death screen for a dead player.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        if (screen != null) screenListener.accept(screen);
    }

    /** Stand-in helper: whoever runs the client is told of each screen that opens. */
    public static java.util.function.Consumer<Screen> screenListener = screen -> {};

    /** Stand-in helper: the single-player runtime joins its integrated server. */
    public void join(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        m_91152_(null);
        this.singleplayerServer = server;
        this.connection = connection;
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.cameraEntity = player;
        this.f_91072_ = new MultiPlayerGameMode(connection);
        player.f_108618_ = new KeyboardInput(f_91066_);
    }

    /** handleKeybinds, for the attack and use keys: each click since the last tick attacks or uses. Public so the runtime's tick can call it. */
    public void m_91279_() {
        while (f_91066_.f_92096_.m_90859_()) m_91277_();
        while (f_91066_.f_92095_.m_90859_()) m_91280_();
        m_91386_(f_91080_ == null && f_91066_.f_92096_.m_90857_());
    }

    /**
     * continueAttack: while the attack key is held on a block, Forge's InteractionKeyMappingTriggered each tick (a
     * cancel stops it), then the block goes on being dug; letting go or aiming at no block stops the digging.
     */
    private void m_91386_(boolean leftClick) {
        if (f_91074_ == null || f_91074_.m_6117_()) return;
        if (leftClick && f_91077_ instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK) {
            InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
            boolean canceled = MinecraftForge.EVENT_BUS.post(event);
            // No check here that the block is not air, and no cracking particles, unlike
            // Minecraft's continueAttack.
            if ((canceled || f_91072_.m_105283_(block.m_82425_(), block.m_82434_())) && event.shouldSwingHand()) f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        } else {
            f_91072_.m_105276_();
        }
    }

    /** startAttack: Forge's InteractionKeyMappingTriggered first (a cancel stops it), then the entity or block aimed at is hit. */
    private void m_91277_() {
        // No miss cooldown here, and aiming at nothing only swings; Minecraft also resets the
        // attack-strength ticker and posts Forge's empty left-click event.
        if (f_91077_ == null || f_91074_ == null) return;
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            if (f_91077_ instanceof EntityHitResult entity) f_91072_.m_105223_(f_91074_, entity.m_82443_());
            else if (f_91077_ instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK) f_91072_.m_105269_(block.m_82425_(), block.m_82434_());
        }
        if (event.shouldSwingHand()) f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * startUseItem: for each hand, Forge's InteractionKeyMappingTriggered first (a cancel stops it), then the entity or
     * block aimed at is used, then the held item; an empty hand aimed at nothing posts Forge's RightClickEmpty.
     */
    private void m_91280_() {
        if (f_91077_ == null || f_91074_ == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) f_91074_.m_6674_(hand);
                return;
            }
            ItemStack stack = f_91074_.m_21120_(hand);
            boolean block = f_91077_.m_6662_() == HitResult.Type.BLOCK;
            InteractionResult result = InteractionResult.PASS;
            // Only interact is tried on an entity here; Minecraft tries interactAt first and falls
            // back to interact.
            if (f_91077_ instanceof EntityHitResult entity) result = f_91072_.m_105226_(f_91074_, entity.m_82443_(), hand);
            else if (block) result = f_91072_.m_233732_(f_91074_, hand, (BlockHitResult) f_91077_);
            if (result.m_19077_()) {
                if (event.shouldSwingHand()) f_91074_.m_6674_(hand);
                return;
            }
            if (block && result == InteractionResult.FAIL) return;
            if (stack.m_41619_() && f_91077_.m_6662_() == HitResult.Type.MISS) MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(f_91074_, hand));
            // A consuming item use returns without a swing here; Minecraft swings the hand when
            // the result asks for it.
            if (!stack.m_41619_() && f_91072_.m_233721_(f_91074_, hand).m_19077_()) return;
        }
    }

    public Entity m_91288_() {
        // Falls back to the player here; Minecraft returns the camera entity field as it is.
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public boolean m_91104_() {
        // Always false here, since nothing sets it; Minecraft reports whether the game is paused.
        return paused;
    }

    public float m_91296_() {
        return frameTime;
    }

    /** isWindowActive: the stand-in has no window to lose focus, so it counts as active. */
    public boolean m_91302_() {
        return true;
    }

    public void m_91395_() {
        running = false;
    }

    public Overlay m_91265_() {
        return overlay;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public Window m_91268_() { return window; }
    public RenderTarget m_91385_() { return mainRenderTarget; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public TextureManager m_91097_() { return textureManager; }
    public SoundManager m_91106_() { return soundManager; }
    public SkinManager m_91109_() { return skinManager; }
    public ModelManager m_91304_() { return modelManager; }
    public EntityModelSet m_167973_() { return entityModels; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }
}
