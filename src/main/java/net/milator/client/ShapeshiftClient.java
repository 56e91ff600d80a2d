/*
 * Keeps per-player disguise appearance on the client. state drops any stored tag and Face for a
 * player UUID, stores new ones when the tag holds a profile with an id, starts a skin lookup whose
 * callback updates that Face, and refreshes the player's display name. face returns the stored
 * entry or null. The tick handler empties both maps whenever m_91403_ returns null, and smoke
 * checks five icon resources and that PlayerInfo picks up a registered Face.
 */
package net.milator.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.ShapeshiftService;

/** Client-only disguise state and Mojang texture loading. */
@Mod.EventBusSubscriber(
        modid = "sbs",
        value = Dist.CLIENT)
public final class ShapeshiftClient
{
    /**
     * Fields are mutable so the skin callback can swap the UUID default for the loaded texture.
     */
    public static final class Face
    {
        public ResourceLocation skin;
        public String model;

        /**
         * Starts from the default skin and model for the disguise profile's UUID, which stay in
         * place until a skin texture loads.
         */
        Face(final UUID uuid)
        {
            this.skin = DefaultPlayerSkin.m_118627_(uuid);
            this.model = DefaultPlayerSkin.m_118629_(uuid);
        }
    }

    /**
     * Keyed by the disguised player's UUID; each Face holds the appearance of the profile being
     * worn.
     */
    private static final Map<UUID,Face> FACES = new HashMap<>();

    public static Face face(final UUID uuid)
    {
        return FACES.get(uuid);
    }

    public static void state(final UUID uuid,final CompoundTag tag)
    {
        final Minecraft mc = Minecraft.m_91087_();
        // Old entries go first, so a null or empty tag, or a profile without an id, leaves the
        // player undisguised.
        FACES.remove(uuid);
        ShapeshiftService.CLIENT.remove(uuid);
        if(tag == null || tag.m_128456_()) {}
        else
        {
            final GameProfile profile = NbtUtils.m_129228_(tag);
            if(profile != null && profile.getId() != null)
            {
                ShapeshiftService.CLIENT.put(uuid,tag);
                final Face face = new Face(profile.getId());
                FACES.put(uuid,face);
                // The callback can fire later; the identity check drops results once a newer state
                // call has replaced or removed this Face, and the model becomes slim only when the
                // texture metadata says slim.
                mc.m_91109_().m_118817_(profile,(type,location,texture) -> {
                    if(type == MinecraftProfileTexture.Type.SKIN)
                        mc.execute(() -> {
                            if(FACES.get(uuid) == face)
                            {
                                face.skin = location;
                                face.model = "slim".equals(texture.getMetadata("model"))
                                        ? "slim" : "default";
                            }
                        });
                },true);
            }
        }

        // Skipped when f_91073_ is null or the player is not found in it.
        if(mc.f_91073_ != null)
        {
            final Player player = mc.f_91073_.m_46003_(uuid);
            if(player != null) player.refreshDisplayName();
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event)
    {
        // Clears all disguise state whenever m_91403_ returns null at the end of a tick, so
        // entries don't carry over.
        if(event.phase == TickEvent.Phase.END && Minecraft.m_91087_().m_91403_() == null)
        {
            FACES.clear();
            ShapeshiftService.CLIENT.clear();
        }
    }

    public static void smoke()
    {
        final Minecraft mc = Minecraft.m_91087_();
        for(final String icon : List.of("identity","remember","faces","revert","archive"))
            if(mc.m_91098_().m_213713_(new ResourceLocation("sbs",
                    "textures/icon/shapeshifter/"+icon+".png")).isEmpty())
                throw new IllegalStateException("Missing shapeshifter icon: "+icon);
        final UUID uuid = UUID.randomUUID();
        final Face face = new Face(uuid);
        // Skin and model are forced away from the UUID defaults, so the check below passes only if
        // PlayerInfo reads them from FACES.
        face.skin = new ResourceLocation("sbs","textures/entity/deadman_spirit.png");
        face.model = "slim".equals(face.model) ? "default" : "slim";
        FACES.put(uuid,face);
        try
        {
            final PlayerInfo info = new PlayerInfo(new GameProfile(uuid,"DisguiseTest"),false);
            if(!info.m_105337_().equals(face.skin) ||
                    !info.m_105336_().equals(face.model) || info.m_105338_() != null)
                throw new IllegalStateException("PlayerInfo disguise skin/model hooks failed");
        } finally {FACES.remove(uuid);}
        System.out.println("SKIPZ_SHAPESHIFTER_PASS: five icons and live skin/model/cape disguise hooks");
    }
}
