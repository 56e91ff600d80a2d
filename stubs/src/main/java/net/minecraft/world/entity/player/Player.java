// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Player): only what is called.
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.threetag.palladium.entity.PalladiumAttributes;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity implements net.threetag.palladium.entity.PalladiumPlayerExtension {
    /** Palladium gives every player a flight handler (in the real game through its mixin). */
    private net.threetag.palladium.entity.FlightHandler flightHandler;

    @Override
    public net.threetag.palladium.entity.FlightHandler palladium$getFlightHandler() {
        if (flightHandler == null) flightHandler = new net.threetag.palladium.entity.FlightHandler(this);
        return flightHandler;
    }

    public static final EntityDimensions f_36088_ = EntityDimensions.m_20395_(0.6F, 1.8F);   // STANDING_DIMENSIONS

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;          // inventoryMenu
    public AbstractContainerMenu f_36096_;        // containerMenu
    public int f_36078_;                          // experienceLevel
    public int f_36079_;                          // totalExperience
    public float f_36080_;                        // experienceProgress
    private int attackStrengthTicker;
    private Component displayname;
    private Component tabListDisplayName;
    private int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(net.minecraft.world.entity.EntityType.f_20532_, level);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    /**
     * Luck is left out here, though the game gives every player that attribute.
     */
    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1F)
                .m_22266_(Attributes.f_22283_)
                // Palladium adds its attributes to every player (an EntityAttributeModificationEvent in the game).
                .m_22266_(PalladiumAttributes.FLIGHT_SPEED.get()).m_22266_(PalladiumAttributes.LEVITATION_SPEED.get());
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    /** canEat */
    public boolean m_36391_(boolean alwaysEat) { return abilities.f_35934_ || alwaysEat || foodData.m_38721_(); }
    /** eat: the food restores hunger, then the living entity's eating. */
    @Override public ItemStack m_5584_(Level level, ItemStack stack) {
        foodData.m_38712_(stack.m_41720_(), stack);
        return super.m_5584_(level, stack);
    }
    public ItemCooldowns m_36335_() { return cooldowns; }

    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public String m_6302_() { return gameProfile.getName(); }

    /** Forge: the display name, as the NameFormat event last shaped it. */
    @Override public Component m_5446_() {
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    public void refreshDisplayName() {
        net.minecraftforge.event.entity.player.PlayerEvent.NameFormat event = new net.minecraftforge.event.entity.player.PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    public void refreshTabListName() {
        net.minecraftforge.event.entity.player.PlayerEvent.TabListNameFormat event = new net.minecraftforge.event.entity.player.PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        tabListDisplayName = event.getDisplayName();
    }


    public net.minecraft.world.scores.Scoreboard m_36329_() { return m_9236_().m_6188_(); }
    public boolean m_7578_() { return false; }
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { }
    /**
     * Allied teams can never harm each other here, whereas the game still lets them when the team
     * allows friendly fire.
     */
    public boolean m_7099_(Player other) {
        net.minecraft.world.scores.Team team = m_5647_(), otherTeam = other.m_5647_();
        return team == null || !team.m_83536_(otherTeam);
    }
    /**
     * Only the build ability decides here, and the position, face and stack are ignored; the game
     * also lets a player without it use a stack whose adventure-mode tags name the block.
     */
    public boolean m_36204_(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.f_35938_; }
    /** getDestroySpeed: the hand's dig speed (1, the stand-in has no digging tool), faster by a fifth a level of haste,
     *  five times slower off the ground. */
    public float m_36281_(net.minecraft.world.level.block.state.BlockState state) {
        // Mining fatigue, being under water and Forge's break-speed event leave the speed alone
        // here, unlike the game.
        float speed = 1.0F;
        if (m_21023_(net.minecraft.world.effect.MobEffects.f_19598_)) speed *= 1.0F + (m_21124_(net.minecraft.world.effect.MobEffects.f_19598_).m_19564_() + 1) * 0.2F;
        return m_20096_() ? speed : speed / 5.0F;
    }
    /** hasCorrectToolForDrops: a block that needs no tool; the stand-in has no digging tool for the others. */
    public boolean m_36298_(net.minecraft.world.level.block.state.BlockState state) { return !state.m_60834_(); }
    /**
     * The level, progress and total are reset whenever the level lands on zero, even when it drops
     * exactly to zero; the game resets them only when the sum goes below zero, and it also plays a
     * sound every fifth level gained.
     */
    public void m_6749_(int levels) {
        f_36078_ = Math.max(0, f_36078_ + levels);
        if (f_36078_ == 0) { f_36080_ = 0.0F; f_36079_ = 0; }
    }

    /**
     * The game's base player opens nothing and gives an empty result; this one opens the menu as a
     * server player would, with ids 1 to 100, but tells no client.
     */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, inventory, this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        return java.util.OptionalInt.of(containerCounter);
    }

    public void m_6145_(boolean wakeImmediately, boolean updateLevel) { m_5796_(); }

    /** Drops the selected stack (all of it, or one item). */
    public boolean m_182294_(boolean fullStack) {
        ItemStack selected = inventory.m_36056_();
        if (selected.m_41619_()) return false;
        ItemStack dropped = fullStack ? inventory.m_8016_(inventory.f_35977_) : inventory.m_7407_(inventory.f_35977_, 1);
        return m_36176_(dropped, true) != null;
    }

    /**
     * Never creative and never a spectator here; in the game both are left to its client and
     * server players.
     */
    public boolean m_7500_() { return false; }
    /**
     * The drowning, fall, fire and freeze damage game rules give no protection here, unlike the
     * game.
     */
    @Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }
    @Override public boolean m_5833_() { return false; }
    public boolean m_36326_() { return abilities.f_35938_; }
    /**
     * Every part counts as shown here, while the game reads the player's synced model-part bits.
     */
    public boolean m_36170_(PlayerModelPart part) { return true; }

    public void m_6885_() { }
    public void m_5661_(Component message, boolean actionBar) { }
    public void m_6915_() { f_36096_ = f_36095_; }

    // ---- equipment ----
    @Override public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.m_36056_();
        if (slot == EquipmentSlot.OFFHAND) return inventory.f_35976_.get(0);
        return inventory.f_35975_.get(slot.m_20749_());
    }

    /**
     * No equip handling (sound or game event) runs here, unlike the game.
     */
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.f_35976_.set(0, stack);
        else inventory.f_35975_.set(slot.m_20749_(), stack);
    }

    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    /** setMainArm: the main arm the player's options name. */
    public void m_36163_(HumanoidArm arm) { mainArm = arm; }

    @Override public HumanoidArm m_5737_() { return mainArm; }

    // ---- ticking ----
    @Override public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        // Hunger is not ticked here, though the game's server side ticks the food data every
        // player tick.
        if (!m_9236_().f_46443_) cooldowns.m_41518_();
        attackStrengthTicker++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override public void m_8107_() {
        super.m_8107_();
        if (m_21223_() > 0.0F && !m_5833_()) {
            List<Entity> near = m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), e -> true);
            for (Entity e : near) if (!e.m_213877_()) m_36277_(e);
        }
    }

    private void m_36277_(Entity entity) { entity.m_6123_(this); }

    /**
     * Vanilla flight: the player hovers. Palladium's flight (its mixin in the game): the movement input carries the player
     * along the look (forward and back), sideways, up with jump and down with sneak, at the flight speed attribute (the
     * levitation speed when levitating); each tick keeps 60% of the last tick's motion, so without input it slows to a hover.
     * Neither takes a fall.
     */
    @Override public void m_7023_(Vec3 input) {
        var flight = palladium$getFlightHandler().getFlightType();
        if ((abilities.f_35935_ || flight.isNotNull()) && !m_20159_()) {
            if (flight.isNotNull()) {
                double speed = m_21133_(flight == net.threetag.palladium.entity.FlightHandler.FlightType.LEVITATION
                        ? PalladiumAttributes.LEVITATION_SPEED.get() : PalladiumAttributes.FLIGHT_SPEED.get());
                double yaw = Math.toRadians(m_146908_());
                Vec3 move = m_20154_().m_82490_(input.f_82481_).m_82520_(Math.cos(yaw) * input.f_82479_,
                        (f_20899_ ? 1 : 0) - (m_6144_() ? 1 : 0), Math.sin(yaw) * input.f_82479_);
                if (move.m_82556_() > 1.0) move = move.m_82541_();
                m_20256_(m_20184_().m_82490_(0.6).m_82549_(move.m_82490_(speed * 0.4)));
                m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
            } else {
                double vy = m_20184_().f_82480_;
                super.m_7023_(input);
                Vec3 m = m_20184_();
                m_20334_(m.f_82479_, vy * 0.6, m.f_82481_);
            }
            f_19789_ = 0.0F;
        } else {
            super.m_7023_(input);
        }
    }

    public boolean m_36319_() {
        if (!m_20096_() && !m_21255_() && !m_20069_() && !m_21023_(net.minecraft.world.effect.MobEffects.f_19620_)) {
            ItemStack chest = m_6844_(EquipmentSlot.CHEST);
            if (chest.canElytraFly(this)) {
                m_36320_();
                return true;
            }
        }
        return false;
    }

    public void m_36320_() { setFallFlying(true); }
    public void m_36321_() { setFallFlying(false); }

    @Override public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SLEEPING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            default -> f_36088_;
        };
    }

    public float m_6431_(Pose pose, EntityDimensions dimensions) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override protected float m_6380_(Pose pose, EntityDimensions dimensions) { return m_6431_(pose, dimensions); }

    // ---- combat ----
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        // Only the base damage scaled by charge counts here: there are no critical hits, sweeps,
        // enchantment damage, knockback, fire or exhaustion as in the game.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float strength = m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        m_36334_();
        if (damage > 0.0F && target.m_6469_(m_269291_().m_269075_(this), damage)) m_21335_(target);
    }

    /** interactOn: Forge's EntityInteract first (a cancel gives its result), then the entity's own interact, then the held item's. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = m_21120_(hand);
        InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_() || stack.m_41619_() || !(target instanceof LivingEntity living)) return result;
        return stack.m_41647_(this, living, hand);
    }

    public float m_36403_(float partial) {
        float delay = (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0);
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / delay));
    }

    public void m_36334_() { attackStrengthTicker = 0; }

    // ---- items ----
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        // The item is spawned with no throw motion, whereas the game tosses it forward along the
        // look with some spread.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (traceItem) item.m_266426_(m_20148_());
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
        abilities.m_35945_(tag);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36080_ = tag.m_128457_("XpP");
        abilities.m_35950_(tag);
    }
}
