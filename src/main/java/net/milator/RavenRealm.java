/*
 * Builds a fixed arena in the KEY dimension once per save, moves players in and out of it, and
 * spawns a TrigonEntity at its centre. A SavedData record keeps whether the arena is built and
 * when the next summon is allowed. Entering stores the player's dimension and position in their
 * persistent data, and leaving reads that back. Right-clicks on the EXIT and RITUAL blocks are the
 * in-world triggers for travel and summon.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Trigon's realm: the arena, travel in and out, and the summoning ritual with its saved cooldown. */
@Mod.EventBusSubscriber(modid="sbs")
public final class RavenRealm {
    /**
     * Comparing the player's level key with this decides both travel direction and whether clicks
     * count.
     */
    public static final ResourceKey<Level> KEY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("sbs","trigon_hell"));
    /**
     * build places these blocks, and click requires a click on these exact positions.
     */
    public static final BlockPos EXIT = new BlockPos(0,66,30), RITUAL = new BlockPos(0,66,-24);
    /**
     * A fresh Record has built false and summonAfter 0, so the first summon is never on cooldown.
     */
    public static final class Record extends SavedData { boolean built; long summonAfter; static Record load(CompoundTag t){ Record r=new Record(); r.built=t.m_128471_("built"); r.summonAfter=t.m_128454_("summon_after"); return r; } public CompoundTag m_7176_(CompoundTag t){ t.m_128379_("built",built); t.m_128356_("summon_after",summonAfter); return t; } }
    /**
     * Loads the record with Record::load if it was saved under this name, otherwise creates one
     * with Record::new.
     */
    static Record record(ServerLevel level){ return level.m_8895_().m_164861_(Record::load, Record::new, "sbs_trigon_sanctum"); }
    /**
     * Every arena placement goes through here with flag 2.
     */
    static void place(ServerLevel l, BlockPos p, Block b){ l.m_7731_(p, b.m_49966_(), 2); }
    /** Builds the arena only once; the saved record remembers that it was built. */
    public static void build(ServerLevel level){
        // Returns early once built, so calling this from both travel and summon costs only a
        // lookup.
        Record r=record(level); if(r.built) return;
        // Fills a disc of radius 35 at y 64 and 65; surface blocks vary by distance. For example,
        // (19,0) with d=19 falls on the inner ring band, (10,10) with d≈14.1 on the diagonal
        // cross, and anything past d=33 on the rim.
        for(int x=-36;x<=36;x++) for(int z=-36;z<=36;z++) { double d=Math.sqrt(x*x+z*z); if(d<=35){ place(level,new BlockPos(x,64,z),Blocks.f_50137_); place(level,new BlockPos(x,65,z), d>33 ? Blocks.f_50735_ : (Math.abs(d-19)<.6 || Math.abs(d-8)<.6 ? Blocks.f_50723_ : (Math.abs(x)==Math.abs(z)&&d<25?Blocks.f_50737_:Blocks.f_50734_))); } }
        // Eight pillars sit 45 degrees apart at radius 29. Index 1 rounds 29·sin(π/4)≈20.5 to 21,
        // giving (21,21). They are 3×3 up to y 79 and a single column above, with a different
        // block every fifth level and two cap blocks on top.
        for(int i=0;i<8;i++){ double a=i*Math.PI/4; int x=(int)Math.round(Math.sin(a)*29), z=(int)Math.round(Math.cos(a)*29); for(int y=66;y<84;y++){ int rr=y>79?0:1; for(int dx=-rr;dx<=rr;dx++)for(int dz=-rr;dz<=rr;dz++) place(level,new BlockPos(x+dx,y,z+dz), y%5==0?Blocks.f_50737_:Blocks.f_50138_); } place(level,new BlockPos(x,83,z),Blocks.f_50135_); place(level,new BlockPos(x,84,z),Blocks.f_50084_); }
        // Height uses integer division: z=-34 gives only y 66, while z=-29 gives 5/2=2, so blocks
        // reach y 68.
        for(int x=-8;x<=8;x++) for(int z=-34;z<=-29;z++) for(int y=66;y<=66+((34+z)/2);y++) place(level,new BlockPos(x,y,z),Blocks.f_50735_);
        // Only the two side columns at x=±5 and the top row at y=79 are placed, leaving the frame
        // open.
        for(int x=-5;x<=5;x++) for(int y=68;y<80;y++) if(Math.abs(x)==5||y==79) place(level,new BlockPos(x,y,-33),Blocks.f_50197_);
        // click checks for these two block types, so changing them here also needs the checks
        // there changed.
        place(level,EXIT,Blocks.f_50723_); place(level,RITUAL,Blocks.f_50729_);
        for(int s:new int[]{-2,2}){ place(level,EXIT.m_7918_(s,0,0),Blocks.f_50737_); place(level,EXIT.m_7918_(s,1,0),Blocks.f_50682_); place(level,RITUAL.m_7918_(s,0,0),Blocks.f_50197_); place(level,RITUAL.m_7918_(s,1,0),Blocks.f_50682_); }
        // Marking the record dirty is what lets built=true reach the save, so build does not
        // rebuild.
        r.built=true; r.m_77762_();
    }
    /**
     * Returns the first fitting position near c, or null if there is none.
     */
    static Vec3 safe(ServerPlayer p, ServerLevel l, Vec3 c){
        // Searches the lowest height first, then squares growing outward to radius 6, up to 8
        // blocks above c.
        for(int dy=0;dy<=8;dy++)for(int rr=0;rr<=6;rr++)for(int dx=-rr;dx<=rr;dx++)for(int dz=-rr;dz<=rr;dz++){ Vec3 v=c.m_82520_(dx,dy,dz); BlockPos b=BlockPos.m_274446_(v);
            // Moves the player's current box by the offset to v, so the checks test the box at the
            // candidate spot.
            l.m_46865_(b); AABB aabb=p.m_20191_().m_82383_(v.m_82546_(p.m_20182_()));
            // Accepts v only if the box passes all three level checks and the block under b passes
            // m_60783_ for its UP face.
            if(l.m_6857_().m_61935_(aabb)&&l.m_45756_(p,aabb)&&!l.m_46855_(aabb)&&l.m_8055_(b.m_7495_()).m_60783_(l,b.m_7495_(),Direction.UP)) return v; } return null;
    }
    /**
     * Returns 1 after a teleport and 0 when refused.
     */
    public static int travel(ServerPlayer player){
        // Any of these states from other services blocks travel silently, with no message.
        if(player.m_20159_() || !player.m_6084_() || player.m_5833_() || DeadmanGhost.active(player) || DeadmanService.possessing(player) || DeadmanService.controlled(player) || NegativeManService.projecting(player) || CompressService.captured(player) || StatueService.active(player) || ManchesterService.locked(player) || CyborgService.autopilot(player)) return 0;
        // home means the player is leaving the realm; the return tag is read in either case.
        boolean home=player.m_9236_().m_46472_().equals(KEY); CompoundTag r=player.getPersistentData().m_128469_("sbs_raven_return"); ServerLevel level; Vec3 target;
        // Leaving falls back to the m_129783_ level if the saved dimension is missing, unknown or
        // the realm itself. If no spot is found, it tries that level's spawn and shows a message.
        // Entering builds the arena, lands near (0.5,66,27.5) just before EXIT, and saves the
        // current dimension and coordinates. If no spot is found there, it returns 0 silently.
        if(home){ level = r.m_128441_("dimension") ? player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(r.m_128461_("dimension")))) : player.f_8924_.m_129783_(); if(level==null || level.m_46472_().equals(KEY)) level=player.f_8924_.m_129783_(); target=safe(player,level,r.m_128441_("x")?new Vec3(r.m_128459_("x"),r.m_128459_("y"),r.m_128459_("z")):Vec3.m_82539_(level.m_220360_())); if(target==null){ level=player.f_8924_.m_129783_(); target=safe(player,level,Vec3.m_82539_(level.m_220360_())); } if(target==null){ player.m_5661_(Component.m_237113_("No clear return landing. Clear your origin or use another safe gateway."),true); return 0; } }
        else { level=player.f_8924_.m_129880_(KEY); if(level==null) { player.m_5661_(Component.m_237113_("Trigon's realm is unavailable. Check server dimension data."),true); return 0; } build(level); target=safe(player,level,new Vec3(.5,66,27.5)); if(target==null) return 0; CompoundTag rr=new CompoundTag(); rr.m_128359_("dimension",player.m_9236_().m_46472_().m_135782_().toString()); rr.m_128347_("x",player.m_20185_()); rr.m_128347_("y",player.m_20186_()); rr.m_128347_("z",player.m_20189_()); player.getPersistentData().m_128365_("sbs_raven_return",rr); }
        // The first fx call goes out in the old dimension and the second in the new one, because
        // effect reads the level at call time. Yaw faces 180 on entry. The return tag is removed
        // only on leaving, and re-entering overwrites it.
        RavenService.fx(player,"realm",player.m_20182_(),player.m_20182_(),40); player.m_5810_(); player.m_8999_(level,target.f_82479_,target.f_82480_,target.f_82481_,home?player.m_146908_():180,0F); player.f_19789_=0; if(home) player.getPersistentData().m_128473_("sbs_raven_return"); RavenService.fx(player,"realm",target,target,40); player.m_5661_(Component.m_237113_(home?"The gateway lets you go.":"Trigon's dominion. Crying obsidian behind you: return. Lodestone beyond the rings: challenge."),true); return 1;
    }
    /**
     * Returns 1 only when a Trigon was added to the level.
     */
    public static int summon(ServerPlayer player){
        // Refuses when a Trigon is already in the 96×128×96 box or the cooldown has not passed.
        // Its message divides by 20, so 300 remaining shows as 15 seconds. The cooldown of 1200
        // (shown as 60 seconds) is set and saved only after m_7967_ succeeds, so a failed spawn
        // costs nothing.
        if(!player.m_9236_().m_46472_().equals(KEY) || player.m_5833_()||!player.m_6084_()) return 0; ServerLevel l=player.m_284548_(); build(l); Record rec=record(l); l.m_46865_(new BlockPos(0,66,0)); if(!l.m_45976_(TrigonEntity.class,new AABB(-48,0,-48,48,128,48)).isEmpty()){ player.m_5661_(Component.m_237113_("Trigon is already here."),true); return 0; } if(RavenService.now(player)<rec.summonAfter){ player.m_5661_(Component.m_237113_("The seal is recovering. Try again in "+(rec.summonAfter-RavenService.now(player))/20+" seconds."),true); return 0; } TrigonEntity t=SidewaysMod.TRIGON.get().m_20615_(l); t.m_6034_(.5,66,.5); if(!l.m_45756_(t,t.m_20191_())) { player.m_5661_(Component.m_237113_("Clear the centre of the arena first."),true); return 0; } t.m_21530_(); if(!l.m_7967_(t)) return 0; rec.summonAfter=RavenService.now(player)+1200; rec.m_77762_(); l.m_5594_(null,t.m_20183_(),SoundEvents.f_12563_,SoundSource.HOSTILE,1f,.55f); return 1;
    }
    /**
     * Cancelling the event stops the normal block interaction. The block check means a replaced
     * EXIT or RITUAL block no longer triggers anything.
     */
    @SubscribeEvent public static void click(PlayerInteractEvent.RightClickBlock event){ if(event.getEntity() instanceof ServerPlayer p && p.m_9236_().m_46472_().equals(KEY) && event.getHand()==InteractionHand.MAIN_HAND){ if(event.getPos().equals(EXIT)&&p.m_9236_().m_8055_(EXIT).m_60713_(Blocks.f_50723_)){ event.setCanceled(true); travel(p);} else if(event.getPos().equals(RITUAL)&&p.m_9236_().m_8055_(RITUAL).m_60713_(Blocks.f_50729_)){ event.setCanceled(true); summon(p);} } }
}
