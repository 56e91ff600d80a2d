/*
 * Cleans saved and live player data of three retired powers and their three dimensions, and keeps
 * worlds loading after their blocks and generators are gone. rewritePlayer edits a raw player
 * save: it moves a player out of a retired dimension to a checked landing spot, resets a retired
 * respawn point, and strips power ids, saved data keys and attribute modifiers. It then sets a
 * notice flag in ForgeData. On login, clean reads that flag and the same keys, removes any retired
 * powers and modifiers still live, scales health to match, and clears all three keys. landing and
 * clear search for a spot to stand; missing remaps removed registry entries.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid="sbs")
public final class RetiredPowerMigration {
    /**
     * Full power ids as strings; strip and retiredPower match against these exact texts.
     */
    static final Set<String> POWERS=Set.of("sbs:galactus","sbs:galactus_herald","sbs:swamp_thing");
    static final Set<String> DIMENSIONS=Set.of("sbs:taa_ii","sbs:galactus_worlds","sbs:the_green");
    /**
     * SWAMP and DATA are the keys under which the retired powers kept per-player data; NOTICE
     * marks a player whose save was rewritten, so the next login runs the live cleanup.
     */
    static final String SWAMP="sbs_swamp", DATA="sbs_galactus", NOTICE="sbs_retired_cosmic_cleanup";
    static final List<String> ATTRIBUTES=List.of("minecraft:generic.max_health","minecraft:generic.armor","minecraft:generic.armor_toughness","minecraft:generic.attack_damage","minecraft:generic.knockback_resistance","palladium:flight_speed","palladium:levitation_speed");
    /**
     * Filled once from ATTRIBUTES with the same name-based UUIDs that modifier builds, so saved
     * modifiers can be matched by UUID without resolving any attribute.
     */
    static final Set<UUID> MODIFIERS=new HashSet<>(); static {for(String a:ATTRIBUTES)MODIFIERS.add(modifier(a));}

    /**
     * Keeps both retired generator codecs registered under their old ids, so dimensions saved with
     * them can still be decoded.
     */
    public static void init(){
      QuantumContent.GENERATORS.register("galactus_worlds",()->RetiredWorldGenerator.CODEC);
      QuantumContent.GENERATORS.register("the_green",()->RetiredWorldGenerator.GREEN_CODEC);
    }
    public static boolean retiredPower(ResourceLocation id){return id!=null&&POWERS.contains(id.toString());}
    public static boolean retiredDimension(ResourceKey<Level> key){return key!=null&&DIMENSIONS.contains(key.m_135782_().toString());}
    /**
     * Builds a name-based UUID from "sbs:galactus/" plus the attribute id; the same input always
     * gives the same UUID.
     */
    static UUID modifier(String name){return UUID.nameUUIDFromBytes(("sbs:galactus/"+name).getBytes(StandardCharsets.UTF_8));}
    static boolean retired(String text){return POWERS.contains(text);}
    // Recursively removes retired power entries and their saved data.
    static boolean strip(CompoundTag tag){
      boolean changed=false;
      // Iterates over a copy of the keys because matching entries are removed from the tag inside
      // the loop.
      for(String key:List.copyOf(tag.m_128431_())){
        Tag value=tag.m_128423_(key);
        // Drops the whole entry when its key is a retired power id or either data key, without
        // looking inside it.
        if(retired(key)||key.equals(DATA)||key.equals(SWAMP)){tag.m_128473_(key);changed=true;continue;}
        if(value instanceof CompoundTag child)changed|=strip(child);
        else if(value instanceof ListTag list)for(int i=list.size()-1;i>=0;i--){
          Tag entry=list.get(i);
          // Bare string entries count as power ids only inside lists keyed "superpowers" or "ids";
          // elsewhere the same text is kept.
          if(entry instanceof StringTag id&&(key.equals("superpowers")||key.equals("ids"))&&retired(id.m_7916_())){list.remove(i);changed=true;}
          else if(entry instanceof CompoundTag item){
            // Compound entries go when their "type" or "provider" is a retired id; if neither key
            // is present the text read is not in POWERS, so the entry is kept and searched.
            if(retired(item.m_128461_("type"))||retired(item.m_128461_("provider"))){list.remove(i);changed=true;}
            else changed|=strip(item);
          }
        }
      }
      return changed;
    }
    public static void rewritePlayer(ServerPlayer player,CompoundTag save){
      // Reads the saved "return" compound from SWAMP data when the save is in the_green and from
      // DATA otherwise, and copies it before strip can remove its parent.
      CompoundTag forge=save.m_128469_("ForgeData"),old=forge.m_128469_(save.m_128461_("Dimension").equals("sbs:the_green")?SWAMP:DATA).m_128469_("return").m_6426_();
      // marker is taken before strip runs, because strip deletes these keys.
      boolean marker=forge.m_128441_(DATA)||forge.m_128441_(SWAMP),travel=DIMENSIONS.contains(save.m_128461_("Dimension"));
      // A missing or retired return dimension falls back to the server's main level. A stored
      // position that is not finite, or more than 2.99E07 out on x or z, is swapped for that
      // level's spawn. If no landing is found, the main level's spawn is tried next, and the last
      // fallback is that spawn raised 2 blocks.
      if(travel){ResourceLocation dimension=ResourceLocation.m_135820_(old.m_128461_("dimension"));ServerLevel target=dimension==null?null:player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,dimension));if(target==null||retiredDimension(target.m_46472_()))target=player.f_8924_.m_129783_();Vec3 pos=old.m_128441_("x")?new Vec3(old.m_128459_("x"),old.m_128459_("y"),old.m_128459_("z")):Vec3.m_82539_(target.m_220360_());if(!Double.isFinite(pos.m_82556_())||Math.abs(pos.f_82479_)>2.99E07||Math.abs(pos.f_82481_)>2.99E07)pos=Vec3.m_82539_(target.m_220360_());Vec3 safe=landing(player,target,pos);if(safe==null){target=player.f_8924_.m_129783_();safe=landing(player,target,Vec3.m_82539_(target.m_220360_()));}if(safe==null)safe=Vec3.m_82539_(target.m_220360_().m_6630_(2));
        // Zeroing FallDistance and Motion stops the player from keeping a fall or velocity carried
        // over from the old dimension.
        save.m_128359_("Dimension",target.m_46472_().m_135782_().toString());var pos$=new ListTag();pos$.add(DoubleTag.m_128500_(safe.f_82479_));pos$.add(DoubleTag.m_128500_(safe.f_82480_));pos$.add(DoubleTag.m_128500_(safe.f_82481_));save.m_128365_("Pos",pos$);save.m_128350_("FallDistance",0);var motion=new ListTag();for(int i=0;i<3;i++)motion.add(DoubleTag.m_128500_(0));save.m_128365_("Motion",motion);
      }
      // A respawn point in a retired dimension moves to the overworld, and the stored coordinates,
      // angle and forced flag are dropped with it.
      if(DIMENSIONS.contains(save.m_128461_("SpawnDimension"))){save.m_128359_("SpawnDimension","minecraft:overworld");for(String key:List.of("SpawnX","SpawnY","SpawnZ","SpawnAngle","SpawnForced"))save.m_128473_(key);}
      // The single bar makes both strip calls run even when the first one already returns true.
      boolean stripped=strip(save.m_128469_("Palladium"))|strip(forge);
      // Removes only modifiers whose UUID is in MODIFIERS; other modifiers on the same attributes
      // stay.
      for(Tag value:save.m_128437_("Attributes",10))if(value instanceof CompoundTag attribute){ListTag modifiers=attribute.m_128437_("Modifiers",10);for(int i=modifiers.size()-1;i>=0;i--){CompoundTag modifier=modifiers.m_128728_(i);if(modifier.m_128403_("UUID")&&MODIFIERS.contains(modifier.m_128342_("UUID"))){modifiers.remove(i);stripped=true;}}}
      // ForgeData is put back into the save so the flag persists even if the compound read earlier
      // was not already stored there.
      if(marker||stripped||travel){forge.m_128379_(NOTICE,true);save.m_128365_("ForgeData",forge);}
    }
    /**
     * Tries the given position first, then square rings of radius 1 to 8 around it, visiting only
     * each ring's edge cells (8 at r=1, 16 at r=2). A column is skipped if it lies outside the
     * world border or if its surface height is at the build floor or within 2 of the top. Each
     * candidate is centred in its block.
     */
    static Vec3 landing(ServerPlayer player,ServerLevel level,Vec3 pos){if(clear(player,level,pos))return pos;for(int r=0;r<=8;r++)for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++)if(r>0&&Math.abs(x)!=r&&Math.abs(z)!=r)continue;else{int bx=(int)Math.floor(pos.f_82479_)+x,bz=(int)Math.floor(pos.f_82481_)+z;if(!level.m_6857_().m_61937_(new BlockPos(bx,64,bz)))continue;level.m_46865_(new BlockPos(bx,64,bz));int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,bx,bz);if(y<=level.m_141937_()||y+2>=level.m_151558_())continue;Vec3 candidate=new Vec3(bx+.5,y,bz+.5);if(clear(player,level,candidate))return candidate;}return null;}
    /**
     * Tests a box of 0.6 by 1.8 by 0.6 at the position. It needs no collision, no liquid inside
     * the box, and a block below with a sturdy top face or a fluid in the checked tag.
     */
    static boolean clear(ServerPlayer player,ServerLevel level,Vec3 pos){if(!Double.isFinite(pos.m_82556_())||pos.f_82480_<level.m_141937_()||pos.f_82480_+2>=level.m_151558_())return false;BlockPos block=BlockPos.m_274446_(pos);if(!level.m_6857_().m_61937_(block))return false;level.m_46865_(block);AABB box=new AABB(pos.f_82479_-.3,pos.f_82480_,pos.f_82481_-.3,pos.f_82479_+.3,pos.f_82480_+1.8,pos.f_82481_+.3);BlockPos below=block.m_7495_();return level.m_45756_(player,box)&&!level.m_46855_(box)&&(level.m_8055_(below).m_60783_(level,below,Direction.UP)||level.m_6425_(below).m_205070_(FluidTags.f_13131_));}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity() instanceof ServerPlayer player)clean(player);}
    /**
     * Health keeps its ratio to max health: 30 of 40 is 0.75, so if max health drops to 20, health
     * becomes 15. Math.max(1, before) avoids dividing by zero. A changed player also has fall
     * distance reset and gets two effects for 600 ticks, with amplifier 0 and both flags false.
     */
    static void clean(ServerPlayer player){CompoundTag data=player.getPersistentData();boolean changed=data.m_128471_(NOTICE)||data.m_128441_(DATA)||data.m_128441_(SWAMP);var powers=SuperpowerUtil.getSuperpowerIds(player);var kept=powers.stream().filter(id->!retiredPower(id)).toList();if(kept.size()!=powers.size()){SuperpowerUtil.setSuperpowerIds(player,kept);changed=true;}float before=player.m_21233_();float ratio=player.m_21223_()/Math.max(1,before);for(String name:ATTRIBUTES){Attribute attr=ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(name));AttributeInstance inst=attr==null?null:player.m_21051_(attr);if(inst==null||inst.m_22111_(modifier(name))==null)continue;inst.m_22120_(modifier(name));changed=true;}if(player.m_21233_()!=before)player.m_21153_(Math.min(player.m_21233_(),ratio*player.m_21233_()));data.m_128473_(DATA);data.m_128473_(SWAMP);data.m_128473_(NOTICE);if(changed){player.m_6210_();player.f_19789_=0;player.m_7292_(new MobEffectInstance(MobEffects.f_19591_,600,0,false,false));player.m_7292_(new MobEffectInstance(MobEffects.f_19608_,600,0,false,false));}}
    /**
     * Six removed sbs blocks are remapped to Blocks.f_50016_, and the removed elemental_converter
     * entity type is ignored.
     */
    @SubscribeEvent public static void missing(MissingMappingsEvent event){for(var mapping:event.getMappings(ForgeRegistries.Keys.BLOCKS,"sbs"))if(java.util.Set.of("cosmic_matter","living_growth","green_heartwood","green_canopy","green_bloom","green_gateway").contains(mapping.getKey().m_135815_()))mapping.remap(Blocks.f_50016_);for(var mapping:event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES,"sbs"))if(mapping.getKey().m_135815_().equals("elemental_converter"))mapping.ignore();}
}
