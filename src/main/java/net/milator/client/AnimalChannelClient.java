/*
 * Client-side half of animal channeling: it stores form tags per player, draws a coloured ribbon
 * aura around players who carry a form, and opens a library screen that turns clicks into
 * "animalchannel" commands. form fills AnimalChannelService.CLIENT_FORMS, which the aura layer
 * reads back through AnimalChannelService.form on each render. color turns a form into an RGB
 * value once per id and visual tag, using dominant on the mob's texture, and ribbons draws it.
 * database stores the received tag in book before the screen reads it, and smoke checks icons, the
 * totem texture, the palette channel order and the mesh vertex count.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.milator.AnimalChannelService;
import net.milator.SidewaysMod;

@Mod.EventBusSubscriber(modid="sbs",value=Dist.CLIENT) public final class AnimalChannelClient {
    /**
     * book is the last library tag received; COLORS caches aura colours by form id plus visual tag
     * text; resources holds the resource manager seen last, so a different instance empties the
     * cache.
     */
    static CompoundTag book=new CompoundTag(); static final Map<String,Integer>COLORS=new HashMap<>(); static Object resources;
    /**
     * A null or empty tag removes the player's entry, so sending an empty tag clears that player's
     * form.
     */
    public static void form(UUID id,CompoundTag tag){if(tag==null||tag.m_128456_())AnimalChannelService.CLIENT_FORMS.remove(id);else AnimalChannelService.CLIENT_FORMS.put(id,tag);}
    /**
     * book must be set before the screen is built, because DatabaseScreen reads its initial
     * selection from book in a field initializer.
     */
    public static void database(CompoundTag tag){book=tag==null?new CompoundTag():tag;Minecraft.m_91087_().m_91152_(new DatabaseScreen());}
    /**
     * Clears forms and cached colours at the end of any tick where Minecraft's f_91073_ field is
     * null.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase==TickEvent.Phase.END&&Minecraft.m_91087_().f_91073_==null){AnimalChannelService.CLIENT_FORMS.clear();COLORS.clear();}}
    /**
     * Each player skin renderer gets its own AuraLayer; colours are cleared because renderers are
     * being rebuilt.
     */
    public static void layers(EntityRenderersEvent.AddLayers event){COLORS.clear();for(String skin:event.getSkins()){PlayerRenderer renderer=event.getSkin(skin);if(renderer!=null)renderer.m_115326_(new AuraLayer(renderer));}}
    /**
     * The key joins the id with the visual tag's text, so the same mob with different visual data
     * gets its own entry. An unregistered id returns 0xDDC88B before any lookup. Otherwise a spawn
     * egg's first colour replaces that fallback. A Mob is then built, its saved tag merged with
     * the visual tag and loaded back, so its renderer picks the matching texture. Any exception,
     * or a non-Mob, leaves the fallback, and that fallback is cached too.
     */
    static int color(AbstractClientPlayer player,CompoundTag form){Minecraft mc=Minecraft.m_91087_();if(resources!=mc.m_91098_()){resources=mc.m_91098_();COLORS.clear();}String key=form.m_128461_("id")+form.m_128469_("visual");return COLORS.computeIfAbsent(key,ignored->{EntityType<?>type=ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(form.m_128461_("id")));int fallback=0xDDC88B;if(!ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(form.m_128461_("id"))))return fallback;var egg=SpawnEggItem.m_43213_(type);if(egg!=null)fallback=egg.m_43211_(0);try{if(type.m_20615_(player.m_9236_()) instanceof Mob mob){CompoundTag exact=mob.m_20240_(new CompoundTag());exact.m_128391_(form.m_128469_("visual"));mob.m_20258_(exact);ResourceLocation texture=mc.m_91290_().m_114382_(mob).m_5478_(mob);var resource=mc.m_91098_().m_213713_(texture);if(resource.isPresent())try(var input=resource.get().m_215507_();NativeImage image=NativeImage.m_85058_(input))
                // NativeImage pixels are ABGR, so red is the low byte.
                {return dominant(image,fallback);}}}catch(Exception ignored2){}return fallback;}).intValue();}
    /**
     * Samples about 128 pixels along the longer side: a 512x256 image gives step 4, a 64x64 image
     * gives step 1. Pixels with alpha below 128 or every channel below 24 are skipped. Each
     * channel's top 3 bits choose one of 512 bins (r*64+g*8+b). best moves only when a bin's count
     * strictly exceeds it, so ties keep the earlier bin. The result is that bin's average colour
     * as 0xRRGGBB with no alpha, or fallback if every pixel was skipped.
     */
    static int dominant(NativeImage image,int fallback){long[]red=new long[512],green=new long[512],blue=new long[512];int[]count=new int[512],best={-1};int step=Math.max(1,Math.max(image.m_84982_(),image.m_85084_())/128);for(int y=0;y<image.m_85084_();y+=step)for(int x=0;x<image.m_84982_();x+=step){int abgr=image.m_84985_(x,y),alpha=abgr>>>24,r=abgr&255,g=(abgr>>>8)&255,b=(abgr>>>16)&255;if(alpha<128||Math.max(r,Math.max(g,b))<24)continue;int bin=(r>>5)*64+(g>>5)*8+(b>>5);count[bin]++;red[bin]+=r;green[bin]+=g;blue[bin]+=b;if(best[0]<0||count[bin]>count[best[0]])best[0]=bin;}return best[0]<0?fallback:(int)(red[best[0]]/count[best[0]])<<16|(int)(green[best[0]]/count[best[0]])<<8|(int)(blue[best[0]]/count[best[0]]);}
    /**
     * Skips players with no form, players failing either of the two player checks, the case of no
     * local player, and squared distances over 48*48 = 2304. Body and four limbs each get a push,
     * the part's transform, ribbons and a pop, so every helix follows its part. The body uses
     * radius .37 and the limbs .19. The phase offset of part*7 keeps the parts from turning in
     * step.
     */
    static final class AuraLayer extends RenderLayer<AbstractClientPlayer,PlayerModel<AbstractClientPlayer>> { AuraLayer(PlayerRenderer parent){super(parent);} @Override public void m_6494_(PoseStack stack,MultiBufferSource source,int light,AbstractClientPlayer player,float walk,float walkSpeed,float partialTick,float age,float yaw,float pitch){CompoundTag form=AnimalChannelService.form(player);LocalPlayer local=Minecraft.m_91087_().f_91074_;if(form.m_128456_()||player.m_20145_()||player.m_5833_()||local==null||player.m_20280_(local)>48*48)return;int color=color(player,form);VertexConsumer vertices=source.m_6299_(RenderType.m_110502_());PlayerModel<?>model=(PlayerModel<?>)m_117386_();int part=0;for(ModelPart limb:new ModelPart[]{model.f_102810_,model.f_102812_,model.f_102811_,model.f_102814_,model.f_102813_}){stack.m_85836_();limb.m_104299_(stack);ribbons(stack,vertices,part==0?.37F:.19F,.77F,age+part*7,color);stack.m_85849_();part++;}}}
    /**
     * Each channel is held at 0.12 or more so very dark colours still show. Two strands, half a
     * turn apart, each make one full turn in 20 quads while climbing to height, giving 2*20*4 =
     * 160 vertices. Alpha follows a sine over height: about .017 at i=0 and about .219 at i=10.
     * Each quad's top edge sits .065 higher at a fifth of that alpha, so it fades upward.
     */
    static void ribbons(PoseStack stack,VertexConsumer vertices,float radius,float height,float phase,int color){float red=Math.max(.12F,((color>>16)&255)/255F),green=Math.max(.12F,((color>>8)&255)/255F),blue=Math.max(.12F,(color&255)/255F);for(int strand=0;strand<2;strand++)for(int i=0;i<20;i++){double u=i/20D,v=(i+1)/20D,a=u*Math.PI*2+phase*.055+strand*Math.PI,b=v*Math.PI*2+phase*.055+strand*Math.PI;float alpha=(float)(.22*Math.sin((u+.025)*Math.PI));float x1=(float)Math.cos(a)*radius,z1=(float)Math.sin(a)*radius,x2=(float)Math.cos(b)*radius,z2=(float)Math.sin(b)*radius;float y1=(float)u*height,y2=(float)v*height;var pose=stack.m_85850_().m_252922_();vertices.m_252986_(pose,x1,y1,z1).m_85950_(red,green,blue,alpha).m_5752_();vertices.m_252986_(pose,x2,y2,z2).m_85950_(red,green,blue,alpha).m_5752_();vertices.m_252986_(pose,x2,y2+.065F,z2).m_85950_(red,green,blue,alpha*.2F).m_5752_();vertices.m_252986_(pose,x1,y1+.065F,z1).m_85950_(red,green,blue,alpha*.2F).m_5752_();}}
    /**
     * A blank argument sends just "animalchannel"; otherwise a space and the argument are
     * appended. Nothing is sent without a local player.
     */
    static void command(String command){LocalPlayer player=Minecraft.m_91087_().f_91074_;if(player!=null)player.f_108617_.m_246623_("animalchannel"+(command.isBlank()?"":" "+command));}
    static final class DatabaseScreen extends Screen {String query="",selected=book.m_128461_("selected");int page;EditBox search;DatabaseScreen(){super(Component.m_237113_("Animal Channeling - Spirit Library"));}void button(int x,int y,int width,String label,Runnable action){m_142416_(Button.m_253074_(Component.m_237113_(label),b->action.run()).m_252987_(x,y,width,20).m_253136_());}
        /**
         * Every keystroke resets page and rebuilds the screen, and the new box gets query back
         * through m_94144_. Keys match when key plus name contains the query, ignoring case. A
         * height of 360 gives (360-175)/23 = 8 rows, and 17 matches then give 3 pages. page is
         * clamped because a narrower filter can leave it past the last page. At width 340 the four
         * lower buttons are 80 wide with 6 between them. Channel needs a selection and closes the
         * screen; Forget also needs one but keeps it open.
         */
        @Override protected void m_7856_(){final int width=Math.min(340,this.f_96543_-16),x=(this.f_96543_-width)/2,first=30;search=new EditBox(this.f_96547_,x,first,width,20,Component.m_237113_("Search mob name or mod ID"));search.m_94199_(80);search.m_94144_(query);search.m_94151_(value->{query=value;page=0;m_232761_();});m_142416_(search);m_264313_(search);CompoundTag genomes=book.m_128469_("genomes");List<String>keys=genomes.m_128431_().stream().filter(key->(key+" "+genomes.m_128469_(key).m_128461_("name")).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).sorted().toList();int rows=Math.max(1,(this.f_96544_-175)/23),pages=Math.max(1,(keys.size()+rows-1)/rows);page=Math.min(page,pages-1);for(int row=0;row<rows&&page*rows+row<keys.size();row++){String key=keys.get(page*rows+row);CompoundTag genome=genomes.m_128469_(key);String prefix=key.equals(selected)?"> ":"";button(x,first+28+row*23,width,this.f_96547_.m_92834_(prefix+genome.m_128461_("name")+"  ["+key+"]",width-15),()->{selected=key;m_232761_();});}int bottom=this.f_96544_-66,button=(width-18)/4,half=(width-6)/2;button(x,bottom,button,"Previous",()->{page=Math.max(0,page-1);m_232761_();});button(x+button+6,bottom,button,"Next",()->{page=Math.min(pages-1,page+1);m_232761_();});button(x+2*(button+6),bottom,button,"Channel",()->{if(!selected.isEmpty()){command("channel "+selected);m_7379_();}});button(x+3*(button+6),bottom,button,"Forget",()->{if(!selected.isEmpty())command("forget "+selected);});button(x,bottom+24,half,"Release spirit",()->{command("release");m_7379_();});button(x+half+6,bottom+24,half,"Scan aimed mob",()->{command("scan");m_7379_();});}
        /**
         * The header shows stored genomes over capacity. Stats and traits appear only when the
         * selected key has a non-empty genome.
         */
        @Override public void m_88315_(GuiGraphics g,int mx,int my,float t){m_280273_(g);g.m_280137_(this.f_96547_,"SPIRIT LIBRARY  "+book.m_128469_("genomes").m_128440_()+" / "+book.m_128451_("capacity"),this.f_96543_/2,12,0xFFD575);CompoundTag genome=book.m_128469_("genomes").m_128469_(selected);if(!genome.m_128456_()){String stats=String.format(Locale.ROOT,"HP %.0f | ATK %.1f | Armor %.1f | Speed %.2f",genome.m_128459_("health"),genome.m_128459_("attack"),genome.m_128459_("armor"),genome.m_128459_("speed"));g.m_280137_(this.f_96547_,stats,this.f_96543_/2,this.f_96544_-105,0xFFF0CF);String traits=(genome.m_128471_("flight")?"Flight  ":"")+(genome.m_128471_("water")?"Aquatic  ":"")+(genome.m_128471_("climb")?"Climb  ":"")+(genome.m_128471_("fire")?"Fireproof  ":"")+"Instinct: "+genome.m_128461_("move");g.m_280137_(this.f_96547_,traits,this.f_96543_/2,this.f_96544_-92,0xFFD575);}super.m_88315_(g,mx,my,t);}
        @Override public boolean m_7043_(){return false;}}
    /**
     * Throws IllegalStateException on the first failed check. A 4x4 image filled with 0xFF2266CC
     * must give 0xCC6622, proving red is read from the low byte. The ribbon mesh must hold exactly
     * 160 vertices, and the built buffer is then released.
     */
    public static void smoke(){Minecraft mc=Minecraft.m_91087_();for(String name:List.of("awakening","scan","database","revert","instinct","research","archive","quickshift"))if(mc.m_91098_().m_213713_(new ResourceLocation("sbs","textures/icon/animal_channel/"+name+".png")).isEmpty())throw new IllegalStateException("Animal Channel icon missing");if(mc.m_91291_().m_174264_(new ItemStack(SidewaysMod.ANIMAL_TOTEM.get()),null,null,0).m_6160_().m_245424_().m_246162_().toString().contains("missingno"))throw new IllegalStateException("Animal Totem texture missing");try(NativeImage image=new NativeImage(4,4,false)){for(int x=0;x<4;x++)for(int y=0;y<4;y++)image.m_84988_(x,y,0xFF2266CC);if(dominant(image,0)!=0xCC6622)throw new IllegalStateException("Aura palette channel order incorrect");}BufferBuilder buffer=new BufferBuilder(8192);buffer.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_);ribbons(new PoseStack(),buffer,.37F,.77F,20F,0xCC6622);var rendered=buffer.m_231175_();if(rendered.m_231198_().f_85734_()!=160)throw new IllegalStateException("Invalid aura mesh");rendered.m_231200_();System.out.println("SKIPZ_ANIMAL_CHANNEL_PASS: eight icons, totem, dominant texture palette and aura mesh");}
}
