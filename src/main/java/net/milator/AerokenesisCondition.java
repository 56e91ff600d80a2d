/*
 * Defines a Palladium condition, registered as sbs air_practice, that holds while the context's
 * player has at least a configured amount of Air Mastery from AerokenesisService. The nested
 * serializer reads the minimum from JSON and builds the condition.
 */
package net.milator;

import com.google.gson.JsonObject;

import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.IntegerProperty;
import net.threetag.palladium.util.property.PalladiumProperty;

public final class AerokenesisCondition extends Condition {
  public static final DeferredRegister<ConditionSerializer> REGISTRY =
    DeferredRegister.create(ConditionSerializer.REGISTRY.getRegistryKey(), "sbs");
  public static final RegistryObject<ConditionSerializer> TYPE =
    REGISTRY.register("air_practice", Serializer::new);

  final int minimum;
  AerokenesisCondition(int minimum) { this.minimum = minimum; }

  /**
   * Contexts without a player never satisfy the condition.
   */
  @Override public boolean active(DataContext context) {
    return context.getPlayer() != null && AerokenesisService.mastery(context.getPlayer()) >= minimum;
  }

  @Override public ConditionSerializer getSerializer() { return TYPE.get(); }

  public static final class Serializer extends ConditionSerializer {
    public static final PalladiumProperty<Integer> MIN = new IntegerProperty("minimum")
      .configurable("Earned Air Mastery required. Train by travelling and successfully bending against eligible enemies.");

    /**
     * Declares the minimum property with a default of 0, so an omitted value needs only
     * non-negative mastery.
     */
    public Serializer() { withProperty(MIN, 0); }
    @Override public Condition make(JsonObject object) {
      // Clamps the configured minimum to 0..10000, so 12000 becomes 10000 and -5 becomes 0;
      // AerokenesisMotion also divides mastery by 10000 as its progress scale.
      return new AerokenesisCondition(Math.max(0, Math.min(10000,
        getProperty(object, MIN))));
    }
    @Override public String getDocumentationDescription() {
      return "Requires persistent Air Mastery earned through movement and effective bending.";
    }
  }
}
