/*
 * Holds a fixed catalogue of reactions and looks them up by atom composition, given as an int
 * array of alternating element id and count. canonical validates a composition and sorts it by id.
 * resolve compares that sorted form against the sorted form of each catalogue entry; if none
 * matches and the input is a single atom of one element, it builds an elemental entry on the spot.
 * formula and color turn a composition or a reaction into display text and a colour, and
 * defaultPhase maps a reaction's kind to a phase index. All members are static, and the only
 * shared data is the immutable BOOK list.
 */
package net.milator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Only static members, so the class is used without ever being instantiated.
 */
public final class MetamorphoChemistry {
  /**
   * Kind is the field that color and defaultPhase switch on. The atoms component is an array, so
   * record equals compares it by reference, not by content; lookups compare compositions with
   * Arrays.equals on canonical forms instead.
   */
  public record Reaction(String id, String title, String formula, String equation, String process, String description, int[] atoms, int kind, int cost, int heat, int damage, int cooldown, String terrain) {}
  /**
   * Takes the atoms last as varargs so each catalogue row can end with its id/count pairs, then
   * reorders the arguments into the record's component order.
   */
  static Reaction r(String id,String title,String formula,String equation,String process,String description,int kind,int cost,int heat,int damage,int cooldown,String terrain,int... atoms){ return new Reaction(id,title,formula,equation,process,description,atoms,kind,cost,heat,damage,cooldown,terrain); }
  /**
   * Entries need not list atoms in ascending id order, because resolve canonicalizes both sides
   * before comparing; bicarbonate's 11,1,1,1,6,1,8,3, for example, is sorted to 1,1,6,1,8,3,11,1.
   * resolve returns the first matching entry, so if two rows canonicalized to the same
   * composition, the earlier row would win.
   */
  public static final List<Reaction> BOOK = List.of(
    r("water","Water / Steam / Ice","H2O","2H2 + O2 -> 2H2O","Phase change","Liquid wets and extinguishes; solid freezes; gas expands as a pressure burst. Wet foes conduct electricity.",1,20,4,14,35,"Lava -> obsidian; water -> ice in solid state",1,2,8,1),
    r("peroxide","Peroxide Foam","H2O2","2H2O2 -> 2H2O + O2","Decomposition","Cleanse poison and extinguish yourself; an oxygen-rich foam pushes back nearby enemies. Not a real medical treatment.",8,36,8,6,160,"No terrain conversion",1,2,8,2),
    r("carbon_dioxide","Carbon Dioxide Blanket","CO2","C + O2 -> CO2","Combustion product","A heavy lingering cloud weakens enemies and smothers their flames. Neither an explosion nor a breathable air supply.",4,24,6,8,100,"No terrain conversion",6,1,8,2),
    r("nitrogen","Cold Nitrogen","N2","N2(g) -> N2(l)","Cryogenic phase change","Superpower-driven cooling chills targets and makes water into ice. Ordinary nitrogen gas is not inherently freezing.",2,26,6,12,65,"Source water -> ice",7,2),
    r("oxygen","Oxygen Rush","O2","O2 + fuel -> oxidation products","Oxidizer","A pale rushing jet; burning targets flare brighter. Oxygen itself is not a fuel.",12,24,10,16,55,"Mossy cobblestone -> clean cobblestone",8,2),
    r("methane","Combustion Front","CH4","CH4 + 2O2 -> CO2 + 2H2O","Exothermic oxidation","A shaped flame front, using surrounding air. Frozen foes suffer thermal shock. Leaves terrain intact.",3,34,24,30,90,"No terrain conversion",6,1,1,4),
    r("ammonia","Stinging Vapour","NH3","N2 + 3H2 -> 2NH3","Molecular synthesis","A short-lived alkaline haze that slows and weakens enemies. Range and cloud count are bounded.",4,26,10,10,100,"No terrain conversion",7,1,1,3),
    r("salt","Salt Crystallization","NaCl","2Na + Cl2 -> 2NaCl","Ionic lattice","A spray of cubic salt crystals hinders movement. The compound behaves differently from its reactive elements.",6,22,4,16,50,"Sand -> white terracotta",11,1,17,1),
    r("bicarbonate","Bicarbonate Bloom","NaHCO3","NaHCO3 + HCl -> NaCl + H2O + CO2","Acid-base neutralization","Expanding foam neutralizes an acid mark, douses fire and pushes enemies back. No lasting world liquid.",7,24,0,8,75,"No terrain conversion",11,1,1,1,6,1,8,3),
    r("limestone","Calcium Carbonate","CaCO3","CaO + CO2 -> CaCO3","Mineral formation","A chalky mineral strike and dense defensive body. Convert ordinary stone to calcite without generating ore.",0,24,6,24,60,"Ordinary stone -> calcite",20,1,6,1,8,3),
    r("silica","Silica Lattice","SiO2","Si + O2 -> SiO2","Covalent network","A fan of translucent glassy splinters. Sand vitrifies into glass, without manufacturing gemstones.",6,28,12,24,65,"Sand -> glass",14,1,8,2),
    r("rust","Hematite / Rust","Fe2O3","4Fe + 3O2 -> 2Fe2O3","Oxidation","Rust-coloured dust exposes weak points. Follow with a heavy elemental strike for a fracture bonus.",10,26,8,12,70,"Terracotta -> red terracotta",26,2,8,3),
    r("magnetite","Magnetite","Fe3O4","3Fe + 2O2 -> Fe3O4","Mixed iron oxide","A magnetic pulse draws eligible foes toward the impact point. Cannot move allies or steal equipment.",9,34,12,20,95,"Ordinary stone -> polished deepslate",26,3,8,4),
    r("alkali","Caustic Alkali","NaOH","HCl + NaOH -> NaCl + H2O","Acid-base chemistry","A caustic strike. If it meets an acid mark it neutralizes into harmless salt-water foam instead of stacking corrosion.",11,28,10,22,75,"No terrain conversion",11,1,8,1,1,1),
    r("acid","Acid Stream","HCl","HCl + H2O -> H3O+ + Cl-","Acid in water","A narrow corrosive stream temporarily weakens foes. It never deletes inventories or permanently damages equipped items.",10,30,12,22,65,"Mossy cobblestone -> clean cobblestone",1,1,17,1),
    r("lime","Quicklime","CaO","CaO + H2O -> Ca(OH)2","Exothermic hydration","A dry mineral burst. Wet targets cause a hot, expanding hydration pulse.",13,32,18,24,80,"Ordinary stone -> calcite",20,1,8,1),
    r("alumina","Corundum Shell","Al2O3","4Al + 3O2 -> 2Al2O3","Ceramic lattice","Hard ceramic edges strike through a fan-shaped arc; the solid body braces against incoming hits.",6,30,14,28,80,"Clay -> bricks",13,2,8,3),
    r("copper_sulfate","Blue Vitriol","CuSO4","CuSO4(s) -> Cu2+(aq) + SO4^2-(aq)","Dissolution","Blue crystal splinters mark a conductive path. Already-wet enemies take a stronger arc follow-up.",5,30,10,22,80,"Copper patina -> fresh copper",29,1,16,1,8,4),
    r("catalyst","Manganese Catalyst","MnO2","2H2O2 -> 2H2O + O2; MnO2 catalyst","Catalysis","Quench your accumulated Heat and accelerate reconstruction. A catalyst changes reaction rate, not the final products.",8,30,0,0,220,"No terrain conversion",25,1,8,2),
    r("waterglass","Waterglass Binder","Na2SiO3","Na2SiO3(aq) -> silicate network","Silicate binding","A viscous silicate fan binds enemies in place briefly. Generates glass from sand when transmuting.",7,28,8,14,90,"Sand -> glass",11,2,14,1,8,3),
    r("carbide","Silicon Carbide","SiC","Si + C -> SiC","Hard ceramic","An abrasive crescent of dark crystalline blades. Stone becomes polished blackstone; diamond is never created.",6,34,16,32,90,"Ordinary stone -> polished blackstone",14,1,6,1),
    r("steel","Carbon Steel","Fe + C","Fe + C -> Fe-C alloy","Alloy; no fixed formula","An oversized hammer grown from your arm. Steel is an alloy, not a molecule with a fixed one-to-one formula.",0,32,14,34,80,"No terrain conversion",26,1,6,1),
    r("brass","Brass Resonator","Cu + Zn","Cu + Zn -> brass alloy","Alloy; no fixed formula","An expanding resonant pulse knocks foes back. This equal-parts preparation is a gameplay selection, not an alloy specification.",12,28,10,22,75,"Copper patina -> fresh copper",29,1,30,1),
    r("bronze","Bronze Ram","Cu + Sn","Cu + Sn -> bronze alloy","Alloy; no fixed formula","A broad, heavy elemental strike with strong knockback. The ingredients select a power profile, not a manufacturing recipe.",0,32,12,32,85,"Copper patina -> fresh copper",29,1,50,1),
    r("gypsum","Gypsum Precipitate","CaSO4","Ca2+ + SO4^2- -> CaSO4","Precipitation","A pale mineral cloud deposits a slowing coating. Useful for stopping a charge without building a prison.",7,26,4,14,80,"Ordinary stone -> diorite",20,1,16,1,8,4),
    r("titania","Titanium White","TiO2","Ti + O2 -> TiO2","Pigment / ceramic","A brilliant white mineral flash briefly dazzles nearby enemies. Dense ceramic form is strong but grounded.",12,30,12,20,95,"Terracotta -> white terracotta",22,1,8,2),
    r("sugar","Carbon Scaffold","C6H12O6","6CO2 + 6H2O + light -> C6H12O6 + 6O2","Biochemical reference","A comic reconstruction scaffold restores some health and settles Heat. Metamorpho supplies the energy; no food items are generated.",8,46,4,0,280,"No terrain conversion",6,6,1,12,8,6),
    r("sulfur","Sulfur Crown","S8","S8 + 8O2 -> 8SO2","Oxidation","An amber flame arc with a hot core. Heat must be vented between large reactions.",3,30,22,26,80,"Ordinary stone -> magma block",16,8),
    r("carbon","Carbon Allotrope","C","graphite <-> diamond-like lattice","Allotropy; same element","A black crystalline strike. A defensive carbon body filters poison. No diamond items or blocks are created.",6,28,10,26,65,"Ordinary stone -> blackstone",6,1),
    r("iron","Iron Anatomy","Fe","Fe(s) -> reshaped Fe(s)","Physical reshaping","A grown metal fist. Strong knockback, high durability in solid form and extra fracture damage against rust marks.",0,24,10,28,60,"No terrain conversion",26,1),
    r("copper","Copper Conductor","Cu","Cu(s): mobile electrons","Electrical conduction","Branching electrical arcs jump between enemies. Water or a conductive coating improves the first hit and chain reach.",5,28,12,22,70,"Copper patina -> fresh copper",29,1));

  /**
   * Accepts one to four pairs (an even length from 2 to 8). Each id must be known to
   * MetamorphoElements, and each count must lie in 1..32. Ids may not repeat, which is detected by
   * TreeMap.put returning an earlier value. The counts may total at most 96, a cap that can bind
   * because four pairs could otherwise reach 128. Any violation returns null instead of throwing.
   * The TreeMap yields the pairs in ascending id order, so {8,1,1,2} becomes {1,2,8,1}, and two
   * orderings of the same composition compare equal.
   */
  public static int[] canonical(int[] atoms){ if(atoms==null||atoms.length<2||atoms.length>8||atoms.length%2!=0)return null; TreeMap<Integer,Integer> map=new TreeMap<>(); int total=0; for(int i=0;i<atoms.length;i+=2){ if(MetamorphoElements.get(atoms[i])==null||atoms[i+1]<1||atoms[i+1]>32||map.put(atoms[i],atoms[i+1])!=null)return null; total+=atoms[i+1]; } if(total>96)return null; int[] out=new int[map.size()*2]; int k=0; for(var entry:map.entrySet()){out[k++]=entry.getKey();out[k++]=entry.getValue();} return out; }
  /**
   * Scans BOOK linearly and re-canonicalizes every entry on each call; an entry whose atoms fail
   * canonical never matches, because Arrays.equals against null is false. The fallback covers only
   * a single element with count 1, so a two-atom composition such as {x,2} that is not in BOOK
   * returns null. Kind comes from a chain of tests on z and then on family, and the first true
   * test wins. Family 7 gets cost 48, heat 30 and damage 32 instead of 24, 8 and 22, plus its own
   * warning text. Each call builds a new Reaction, so two results for the same element are equal
   * in content but not the same object.
   */
  public static Reaction resolve(int[] atoms){ int[] c=canonical(atoms); if(c==null)return null; for(Reaction reaction:BOOK) if(Arrays.equals(c,canonical(reaction.atoms)))return reaction; if(c.length==2&&c[1]==1){ MetamorphoElements.Element element=MetamorphoElements.get(c[0]); int kind=element.z()==1||element.z()==16?3:element.z()==7?2:element.z()==8?12:element.family()==5?4:element.family()==4?10:element.family()==2?6:element.family()==7?12:0; return r("element_"+element.z(),element.name()+" Expression",element.symbol(),element.symbol()+" -> reshaped elemental matter","Elemental properties",element.family()==7?"Unstable expression: expensive, hot and limited to 15 seconds. No nuclear explosion or radioactive terrain is created.":"An elemental expression of "+element.name().toLowerCase(Locale.ROOT)+". Choose solid, liquid or gas for the body state; Metamorpho supplies the phase-change energy.",kind,element.family()==7?48:24,element.family()==7?30:8,element.family()==7?32:22,70,"Ordinary stone -> material-tinted terracotta",element.z(),1); } return null; }
  /**
   * A null reaction gets a neutral fallback colour. Kinds 0, 12 and any unlisted kind fall to the
   * default branch, which takes the colour of the element in atoms[0]. That is the first id as the
   * row stores it, not the smallest id, so for brass the colour comes from element 29.
   */
  public static int color(Reaction reaction){ if(reaction==null)return 0x7f8f8a; return switch(reaction.kind){case 1,2->0x8ed8e6;case 3,13->0xedb05b;case 4->0xa9c3aa;case 5->0x71dcdf;case 6->0xafc5e4;case 7->0xd5dcca;case 8->0xb5dc9a;case 9->0xb398ce;case 10,11->0xb4ca76;default->MetamorphoElements.get(reaction.atoms[0]).color();}; }
  /**
   * An invalid composition gives "No composition". A catalogue match, or the single-atom fallback,
   * returns that reaction's formula; the fallback's formula is just the element symbol. Any other
   * valid composition is spelled in ascending id order, with a count appended only when it exceeds
   * 1: an unmatched {b,1,a,3} with a<b becomes symbol(a)+"3"+symbol(b).
   */
  public static String formula(int[] atoms){ int[] c=canonical(atoms); if(c==null)return "No composition"; Reaction reaction=resolve(atoms); if(reaction!=null)return reaction.formula(); StringBuilder out=new StringBuilder(); for(int i=0;i<c.length;i+=2){ out.append(MetamorphoElements.get(c[i]).symbol()); if(c[i+1]>1)out.append(c[i+1]); } return out.toString(); }
  /**
   * Kind 4 gives 2; kinds 1, 8, 10 and 11 give 1; every other kind gives 0. Unlike color, it reads
   * reaction.kind with no null check, so the caller must pass a non-null reaction.
   */
  public static int defaultPhase(Reaction reaction){ return reaction.kind==4?2:reaction.kind==1||reaction.kind==10||reaction.kind==11||reaction.kind==8?1:0; }
}
