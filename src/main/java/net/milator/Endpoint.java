/*
 * A position with a dimension and a yaw, able to round-trip through an NBT tag and to be checked
 * against a running server. load returns null instead of throwing when a field is missing, has the
 * wrong type, cannot be parsed or is not finite. valid then confirms that the dimension exists and
 * that the point lies in a usable spot.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record Endpoint(ResourceKey<Level> dimension, Vec3 pos, float yaw) {
  /**
   * Both vectors use pitch 0, and right is the facing turned by 90 degrees of yaw.
   */
  public Vec3 normal() { return Vec3.m_82498_(0, yaw); }
  public Vec3 right() { return Vec3.m_82498_(0, yaw + 90); }
  public ServerLevel level(MinecraftServer server) { return server.m_129880_(dimension); }
  public CompoundTag save() { CompoundTag tag = new CompoundTag(); tag.m_128359_("dimension", dimension.m_135782_().toString()); tag.m_128347_("x", pos.f_82479_); tag.m_128347_("y", pos.f_82480_); tag.m_128347_("z", pos.f_82481_); tag.m_128350_("yaw", yaw); return tag; }
  public static Endpoint load(CompoundTag tag) {
    // Type 8 requires a string, and 99 accepts any numeric tag, so ints or floats saved as x, y or
    // z still load.
    if (!tag.m_128425_("dimension", 8) || tag.m_128461_("dimension").isBlank() || !tag.m_128425_("x", 99) || !tag.m_128425_("y", 99) || !tag.m_128425_("z", 99) || !tag.m_128425_("yaw", 99)) return null;
    // An id that cannot be parsed comes back as null here and is rejected.
    ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("dimension")); if (id == null) return null;
    Vec3 pos = new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")); float yaw = tag.m_128457_("yaw");
    if (!Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_) || !Double.isFinite(pos.f_82481_) || !Float.isFinite(yaw)) return null;
    return new Endpoint(ResourceKey.m_135785_(Registries.f_256858_, id), pos, yaw);
  }
  public boolean valid(MinecraftServer server) {
    ServerLevel level = level(server); if (level == null) return false;
    // y must lie strictly above m_141937_ and at least 3 below m_151558_. x and z stay under
    // 2.999998E7, and the point must then also pass the world border check.
    if (Math.abs(pos.f_82479_) >= 2.999998E7 || Math.abs(pos.f_82481_) >= 2.999998E7 || pos.f_82480_ <= level.m_141937_() || pos.f_82480_ + 3 >= level.m_151558_()) return false;
    return level.m_6857_().m_61937_(BlockPos.m_274446_(pos));
  }
}
