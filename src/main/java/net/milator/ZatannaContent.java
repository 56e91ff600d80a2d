/*
 * Registers the Zatanna wand, hat and rabbit entity type, and gates both items on entitlement. To
 * be entitled, an entity must have ZatannaService.POWER among its Palladium superpowers or be
 * borrowing it through RogueService. Using the wand on the server hands off to ZatannaService,
 * which cycles the spell when the player sneaks and uses the selected one otherwise. The hat is a
 * helmet with every armor stat at zero that only entitled wearers can equip, drawn with
 * ZatannaHatModel. init must be given the mod event bus so the rabbit type receives its
 * attributes.
 */
package net.milator;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;
import net.milator.client.ZatannaHatModel;
import net.threetag.palladium.util.property.PalladiumProperties;

public final class ZatannaContent
{
	public static final RegistryObject<Item> WAND = SidewaysMod.ITEMS.register("zatanna_wand", Wand::new);
	public static final RegistryObject<Item> HAT = SidewaysMod.ITEMS.register("zatanna_hat", Hat::new);
	public static final RegistryObject<EntityType<ZatannaRabbit>> RABBIT = SidewaysMod.ENTITIES.register("zatanna_rabbit",
			() -> EntityType.Builder.<ZatannaRabbit>m_20704_(ZatannaRabbit::new, MobCategory.MISC)
			.m_20699_(0.4F, 0.5F).m_20702_(64).m_20717_(3).m_20712_("sbs:zatanna_rabbit"));

	public static void init(IEventBus bus)
	{
		// Reuses the vanilla rabbit's attribute set for this rabbit type.
		bus.addListener((EntityAttributeCreationEvent event) ->
				event.put(RABBIT.get(), Rabbit.m_29717_().m_22265_()));
	}

	public static boolean entitled(LivingEntity entity)
	{
		return PalladiumProperties.SUPERPOWER_IDS.get(entity).contains(ZatannaService.POWER)
				|| RogueService.borrows(entity, ZatannaService.POWER);
	}

	/**
	 * Both hat and wand also require entitlement, so wearing or holding the item without the power
	 * yields false.
	 */
	public static boolean hat(LivingEntity entity)
	{
		return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(HAT.get()) && entitled(entity);
	}

	public static boolean wand(LivingEntity entity)
	{
		// The wand counts in either hand.
		return entitled(entity)
				&& (entity.m_21205_().m_150930_(WAND.get()) || entity.m_21206_().m_150930_(WAND.get()));
	}

	static final class Wand extends Item
	{
		Wand() { super(new Properties().m_41487_(1).m_41497_(Rarity.RARE)); }

		@Override
		public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
		{
			ItemStack stack = player.m_21120_(hand);
			// A user who isn't entitled gets m_19100_ with the stack unchanged, and no spell runs.
			if (!entitled(player)) return InteractionResultHolder.m_19100_(stack);
			// Spell handling runs only for the server player; the hand swing below happens on both
			// sides.
			if (player instanceof ServerPlayer target)
			{
				if (target.m_6144_()) ZatannaService.cycle(target);
				else ZatannaService.selected(target);
			}
			player.m_6674_(hand);
			return InteractionResultHolder.m_19092_(stack, level.f_46443_);
		}

		@Override
		public InteractionResult m_6880_(ItemStack stack, Player player,
				LivingEntity entity, InteractionHand hand)
		{
			// Using the wand on an entity behaves exactly like using it in the air; the clicked
			// entity is ignored.
			return m_7203_(player.m_9236_(), player, hand).m_19089_();
		}

		@Override
		public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
				TooltipFlag flag)
		{
			tooltip.add(Component.m_237113_("Zatanna only. Right-click: selected spell."));
			tooltip.add(Component.m_237113_("Sneak-right-click: next trained spell. Offhand works with power keys."));
			tooltip.add(Component.m_237113_("15% lower Focus costs; +12 blocks of aimed spell reach."));
		}
	}

	/**
	 * Every numeric method returns 0, so the hat supplies no armor stats.
	 */
	static final ArmorMaterial CLOTH = new ArmorMaterial()
	{
		@Override public int m_266425_(ArmorItem.Type type) { return 0; }
		@Override public int m_7366_(ArmorItem.Type type) { return 0; }
		@Override public int m_6646_() { return 0; }
		@Override public SoundEvent m_7344_() { return SoundEvents.f_11678_; }
		@Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
		@Override public String m_6082_() { return "sbs:zatanna"; }
		@Override public float m_6651_() { return 0; }
		@Override public float m_6649_() { return 0; }
	};

	static final class Hat extends ArmorItem
	{
		Hat() { super(CLOTH, ArmorItem.Type.HELMET,
				new Properties().m_41487_(1).m_41497_(Rarity.RARE)); }

		@Override
		public boolean canEquip(ItemStack stack, EquipmentSlot slot, Entity entity)
		{
			// Equipping is limited to the head slot of an entitled living entity.
			return slot == EquipmentSlot.HEAD && entity instanceof LivingEntity living
					&& entitled(living);
		}

		@Override
		public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
		{
			// Right-click equipping uses the same entitlement gate before falling back to normal
			// armor behavior.
			if (!entitled(player)) return InteractionResultHolder.m_19100_(player.m_21120_(hand));
			return super.m_7203_(level, player, hand);
		}

		@Override
		public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String layer)
		{
			return "sbs:textures/armor/zatanna_hat.png";
		}

		@Override
		public void initializeClient(Consumer<IClientItemExtensions> consumer)
		{
			consumer.accept(new IClientItemExtensions()
			{
				private ZatannaHatModel model;

				@Override
				public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity,
						ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original)
				{
					// The model is built once per extension instance on first request and then
					// reused; original.m_102872_ is applied to it on every call before it is
					// returned.
					if (model == null) model = new ZatannaHatModel();
					original.m_102872_(model);
					return model;
				}
			});
		}

		@Override
		public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
				TooltipFlag flag)
		{
			tooltip.add(Component.m_237113_("Zatanna only. Wear in the head slot."));
			tooltip.add(Component.m_237113_("+2 Focus per second. Enables Rabbit and Encore."));
			tooltip.add(Component.m_237113_("Cast three different spells to light the hat's three stars."));
		}
	}
}
