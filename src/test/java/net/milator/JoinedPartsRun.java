package net.milator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.PowerManager;
import net.milator.client.LoopClient;
import org.lwjgl.glfw.GLFW;
import standin.game.SinglePlayer;

/** Run-side helper of JoinedPartsTest. */
public final class JoinedPartsRun {
    private static Zombie zombie;

    /** Presses the client's ability key bound to Black Bolt's `voice`, and puts a zombie six blocks before Dev. */
    public static Object voiceOnBeforeZombie(SinglePlayer game) {
        game.tick();
        var bar = AbilityBarRenderer.getSelectedList().getDisplayedAbilities();
        for (int i = 0; i < bar.length; i++) {
            if (bar[i] == null || !bar[i].id.equals("voice")) continue;
            PalladiumKeyMappings.ABILITY_KEYS[i].m_7249_(true);
            game.tick();
            PalladiumKeyMappings.ABILITY_KEYS[i].m_7249_(false);
            game.tick();
        }
        ServerPlayer dev = game.player();
        dev.m_146922_(0F);
        zombie = new Zombie(EntityType.f_20501_, dev.m_9236_());
        zombie.m_6034_(0.5D, 64D, 6.5D);
        dev.m_9236_().m_7967_(zombie);
        return BlackBoltPower.active(dev);
    }

    /** Whether the zombie lives, and the sbs sounds played in Dev's level. */
    public static Object zombieAndSounds(SinglePlayer game) {
        var level = game.player().m_9236_();
        List<String> sounds = new ArrayList<>();
        synchronized (level.sounds) {
            for (var sound : level.sounds) if (sound.m_11660_().m_135827_().equals("sbs")) sounds.add(sound.m_11660_().toString());
        }
        return (zombie.m_6084_() ? "zombie alive " : "zombie dead ") + sounds;
    }

    /** Dev right-clicks the Hero Dial, then types H, E, R, O on the screen it opened; the lines Dev got meanwhile. */
    public static Object dialHero(SinglePlayer game) throws InterruptedException {
        int before = game.received.size();
        ServerPlayer dev = game.player();
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", "hero_dial"))));
        dev.f_8906_.m_5760_(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND, 0));
        game.tick();
        for (int key : new int[] {GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_O}) {
            // The dial turns back for 650 ms before it takes the next letter; the server wants 6 ticks between digits.
            Thread.sleep(700);
            Minecraft.m_91087_().f_91080_.m_7933_(key, 0, 0);
            for (int i = 0; i < 7; i++) game.tick();
        }
        return new ArrayList<>(game.received.subList(before, game.received.size()));
    }

    /** The Looking Glass blocks missing; Dev's powers while the mirror gun is in the hotbar; then Dev holds it before a wall. */
    public static Object mirrorGunBeforeWall(SinglePlayer game) {
        List<String> result = new ArrayList<>();
        for (String id : List.of("looking_glass_stone", "looking_glass_tile", "looking_glass_panel", "looking_glass_light", "return_mirror"))
            if (!ForgeRegistries.BLOCKS.containsKey(new ResourceLocation("sbs", id))) result.add("no block " + id);
        ServerPlayer dev = game.player();
        ItemStack gun = new ItemStack(SidewaysMod.MIRROR_GUN.get());
        dev.m_150109_().m_6836_(4, gun);
        game.tick();
        game.tick();
        PowerManager.getPowerHandler(dev).ifPresent(handler -> handler.getPowerHolders().keySet().forEach(id -> result.add(id.toString())));
        dev.m_150109_().m_6836_(4, ItemStack.f_41583_);
        dev.m_21008_(InteractionHand.MAIN_HAND, gun);
        for (int x = -2; x <= 3; x++)
            for (int y = 64; y <= 68; y++) dev.m_9236_().m_7731_(new BlockPos(x, y, 3), Blocks.f_50069_.m_49966_(), 3);
        dev.m_146922_(0F);
        dev.m_146926_(0F);
        game.tick();
        return result;
    }

    /** Dev walks through the wall where the Looking Glass opened; the level Dev is in after. */
    public static Object walkIntoTheWall(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_6034_(0.5D, 64D, 2.5D);
        game.tick();
        dev.m_6034_(0.5D, 64D, 3.3D);
        game.tick();
        return game.player().m_9236_().m_46472_().m_135782_().toString();
    }

    /** After a second of ticks: what the client holds for Dev's Time Loop, Metamorpho and Aerokenesis. */
    public static Object clientStates(SinglePlayer game) {
        for (int i = 0; i < 25; i++) game.tick();
        var id = game.player().m_20148_();
        return "loop recording " + LoopClient.state(id).m_128471_("recording") + ", metamorpho active "
                + MetamorphoService.CLIENT.get(id).m_128471_("active") + ", aerokenesis active "
                + AerokenesisService.CLIENT.get(id).m_128471_("active");
    }

    /** Which of the given sbs ids are not registered items. */
    public static Object missingRogueItems(SinglePlayer game) {
        List<String> missing = new ArrayList<>();
        for (String id : List.of("captains_boomerang", "heat_gun", "weather_wand", "tricksters_pop_gun"))
            if (!ForgeRegistries.ITEMS.containsKey(new ResourceLocation("sbs", id))) missing.add(id);
        return missing;
    }

    /** The mod's entity types without a client renderer, and the key mappings registered. */
    public static Object renderersAndKeys(SinglePlayer game) {
        List<String> result = new ArrayList<>();
        for (var id : ForgeRegistries.ENTITY_TYPES.getKeys())
            if (id.m_135827_().equals("sbs") && !Minecraft.m_91087_().m_91290_().f_114362_.containsKey(ForgeRegistries.ENTITY_TYPES.getValue(id))) result.add("no renderer " + id);
        for (var key : SinglePlayer.KEYS) result.add(key.m_90860_());
        return result;
    }
}
