// Stand-in for Palladium's built-in condition types (action, toggle, held, activation, ability_unlocked, item_in_slot, experience_level_buyable, item_buyable, energy_bar).
package net.threetag.palladium.condition;

import java.util.Locale;
import java.util.function.Function;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.BooleanProperty;
import net.threetag.palladium.util.property.IntegerProperty;
import net.threetag.palladium.util.property.PalladiumProperty;

public final class PalladiumConditions {
    private static final PalladiumProperty<Boolean> TRIGGERED = new BooleanProperty("triggered");
    private static final PalladiumProperty<Boolean> TOGGLED = new BooleanProperty("toggled");
    private static final PalladiumProperty<Integer> REMAINING = new IntegerProperty("remaining_ticks");
    private static boolean done;

    private PalladiumConditions() {}

    public static synchronized void init() {
        if (done) return;
        done = true;
        register("action", json -> new KeyCondition(integer(json, "cooldown", 0)) {
            @Override public void onKeyPressed(LivingEntity entity, AbilityInstance entry, boolean pressed) {
                if (pressed && !entry.isOnCooldown()) {
                    entry.setUniqueProperty(TRIGGERED, true);
                    if (this.cooldown > 0) entry.startCooldown(entity, this.cooldown);
                }
            }
            @Override public boolean active(DataContext context) {
                var entry = context.getAbility();
                if (entry == null || !Boolean.TRUE.equals(entry.getProperty(TRIGGERED))) return false;
                entry.setUniqueProperty(TRIGGERED, false);
                return true;
            }
        });
        register("toggle", json -> new KeyCondition(integer(json, "cooldown", 0)) {
            @Override public void onKeyPressed(LivingEntity entity, AbilityInstance entry, boolean pressed) {
                if (!pressed || entry.isOnCooldown()) return;
                boolean on = !Boolean.TRUE.equals(entry.getProperty(TOGGLED));
                entry.setUniqueProperty(TOGGLED, on);
                if (!on && this.cooldown > 0) entry.startCooldown(entity, this.cooldown);
            }
            @Override public boolean active(DataContext context) {
                var entry = context.getAbility();
                return entry != null && Boolean.TRUE.equals(entry.getProperty(TOGGLED));
            }
        });
        register("held", json -> new KeyCondition(integer(json, "cooldown", 0)) {
            @Override public void onKeyPressed(LivingEntity entity, AbilityInstance entry, boolean pressed) {
                if (!pressed && this.cooldown > 0 && !entry.isOnCooldown()) entry.startCooldown(entity, this.cooldown);
            }
            @Override public boolean active(DataContext context) {
                var entry = context.getAbility();
                return entry != null && entry.keyPressed && !entry.isOnCooldown();
            }
        });
        register("activation", json -> new KeyCondition(integer(json, "cooldown", 0)) {
            final int ticks = integer(json, "ticks", 60);
            @Override public void onKeyPressed(LivingEntity entity, AbilityInstance entry, boolean pressed) {
                Integer remaining = entry.getProperty(REMAINING);
                if (pressed && !entry.isOnCooldown() && (remaining == null || remaining <= 0))
                    entry.setUniqueProperty(REMAINING, this.ticks);
            }
            @Override public boolean active(DataContext context) {
                var entry = context.getAbility();
                Integer remaining = entry == null ? null : entry.getProperty(REMAINING);
                if (remaining == null || remaining <= 0) return false;
                entry.setUniqueProperty(REMAINING, remaining - 1);
                if (remaining == 1 && this.cooldown > 0) entry.startCooldown(context.getLivingEntity(), this.cooldown);
                return true;
            }
        });
        register("ability_unlocked", json -> new Simple() {
            final String ability = json.get("ability").getAsString();
            final ResourceLocation power = json.has("power") ? new ResourceLocation(json.get("power").getAsString()) : null;
            @Override public boolean active(DataContext context) {
                IPowerHolder holder = holder(context, this.power);
                var entry = holder == null ? null : holder.getAbilities().get(this.ability);
                return entry != null && entry.isUnlocked();
            }
        });
        register("item_in_slot", json -> new Simple() {
            final EquipmentSlot slot = EquipmentSlot.valueOf(json.get("slot").getAsString().toUpperCase(Locale.ROOT));
            final ResourceLocation item = new ResourceLocation(json.get("item").getAsString());
            @Override public boolean active(DataContext context) {
                var entity = context.getLivingEntity();
                return entity != null && this.item.equals(ForgeRegistries.ITEMS.getKey(entity.m_6844_(this.slot).m_41720_()));
            }
        });
        register("energy_bar", json -> new Simple() {
            final String bar = json.get("energy_bar").getAsString();
            final ResourceLocation power = json.has("power") ? new ResourceLocation(json.get("power").getAsString()) : null;
            final int min = integer(json, "min", 0);
            final int max = integer(json, "max", Integer.MAX_VALUE);
            @Override public boolean active(DataContext context) {
                IPowerHolder holder = holder(context, this.power);
                var energy = holder == null ? null : holder.getEnergyBars().get(this.bar);
                return energy != null && energy.get() >= this.min && energy.get() <= this.max;
            }
        });
        register("experience_level_buyable", json -> new BuyableCondition() {
            final int level = integer(json, "xp_level", 1);
            @Override public boolean isAvailable(LivingEntity entity) {
                return entity instanceof Player player && (player.m_150110_().f_35937_ || player.f_36078_ >= this.level);
            }
            @Override public boolean takeFromEntity(LivingEntity entity) {
                if (!(entity instanceof Player player)) return false;
                if (!player.m_150110_().f_35937_) player.m_6749_(-this.level);
                return true;
            }
            @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "experience_level_buyable")); }
        });
        register("item_buyable", json -> new BuyableCondition() {
            final ResourceLocation item = itemId(json.get("ingredient").getAsJsonObject());
            final int amount = integer(json, "amount", 1);
            @Override public boolean isAvailable(LivingEntity entity) {
                if (!(entity instanceof Player player)) return false;
                if (player.m_150110_().f_35937_) return true;
                int count = 0;
                var inventory = player.m_150109_();
                for (int i = 0; i < inventory.m_6643_(); i++) {
                    ItemStack stack = inventory.m_8020_(i);
                    if (matches(stack)) count += stack.m_41613_();
                }
                return count >= this.amount;
            }
            @Override public boolean takeFromEntity(LivingEntity entity) {
                if (!(entity instanceof Player player)) return false;
                if (player.m_150110_().f_35937_) return true;
                if (!this.isAvailable(entity)) return false;
                int left = this.amount;
                var inventory = player.m_150109_();
                for (int i = 0; i < inventory.m_6643_() && left > 0; i++) {
                    ItemStack stack = inventory.m_8020_(i);
                    if (!matches(stack)) continue;
                    int take = Math.min(left, stack.m_41613_());
                    stack.m_41774_(take);
                    left -= take;
                }
                return true;
            }
            boolean matches(ItemStack stack) {
                return stack != null && !stack.m_41619_() && this.item.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            }
            @Override public ConditionSerializer getSerializer() { return ConditionSerializer.REGISTRY.get(new ResourceLocation("palladium", "item_buyable")); }
        });
    }

    private abstract static class Simple extends Condition {
        @Override public ConditionSerializer getSerializer() { return null; }
    }

    private static void register(String name, Function<JsonObject, Condition> factory) {
        ConditionSerializer.REGISTRY.register(new ResourceLocation("palladium", name), new ConditionSerializer() {
            @Override public Condition make(JsonObject json) { return factory.apply(json); }
        });
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    private static ResourceLocation itemId(JsonObject ingredient) {
        return new ResourceLocation(ingredient.get("item").getAsString());
    }

    private static IPowerHolder holder(DataContext context, ResourceLocation power) {
        var entry = context.getAbility();
        if (power == null) return entry == null ? null : entry.getHolder();
        var entity = context.getLivingEntity();
        if (entity == null) return null;
        return PowerManager.getPowerHandler(entity).map(h -> h.getPowerHolders().get(power)).orElse(null);
    }
}
