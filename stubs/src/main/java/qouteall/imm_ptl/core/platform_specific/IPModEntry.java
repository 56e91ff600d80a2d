// Stand-in for Immersive Portals' Forge entry (qouteall.imm_ptl.core.platform_specific.IPModEntry): present in this
// game as mod "imm_ptl_core" with its entity types immersive_portals:portal and immersive_portals:mirror, and
// its server teleportation.
package qouteall.imm_ptl.core.platform_specific;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import qouteall.imm_ptl.core.portal.Mirror;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

public final class IPModEntry {
    static {
        ModList.get().addLoaded("imm_ptl_core");
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("immersive_portals", "portal"), Portal.ENTITY_TYPE);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("immersive_portals", "mirror"), Mirror.ENTITY_TYPE);
        MinecraftForge.EVENT_BUS.addListener(ServerTeleportationManager::tick);
    }

    private IPModEntry() {}
}
