/*
 * Power holder used while a session owner possesses another entity. It carries the source's power
 * and stays valid only while DeadmanService.possessing reports the owner and the power itself is
 * valid; validator switches are ignored. toNBT(true) returns a private copy of the source's
 * original tag, and returnResources hands spending back to the source.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.IPowerValidator;

public final class BorrowedPowerHolder extends DefaultPowerHolder {
  final DeadmanService.Session session;
  final IPowerHolder source;
  final CompoundTag original;

  BorrowedPowerHolder(DeadmanService.Session session, IPowerHolder source,
      CompoundTag original) {
    super(session.owner, source.getPower(),
        (player, power) -> DeadmanService.possessing(session.owner));
    this.session = session;
    this.source = source;
    this.original = original.m_6426_();
  }

  public boolean unlocked(String ability) {
    var instance = this.source.getAbilities().get(ability);
    return instance != null && instance.isUnlocked();
  }

  @Override
  public boolean isInvalid() {
    return !DeadmanService.possessing(this.session.owner) || this.getPower().isInvalid();
  }

  @Override
  public void switchValidator(IPowerValidator validator) {
    // Validity follows the possession session, so validator changes are ignored.
  }

  @Override
  public CompoundTag toNBT(boolean original) {
    return original ? this.original.m_6426_() : super.toNBT(false);
  }

  /**
   * Source bars drop to the lower of the two values, so use during possession costs the source but
   * gains never raise it: source 80 and borrowed 50 gives 50. Abilities get the longer of the two
   * cooldowns and a released key.
   */
  void returnResources() {
    for (var entry : this.getEnergyBars().entrySet()) {
      var bar = this.source.getEnergyBars().get(entry.getKey());
      if (bar != null) {
        bar.set(Math.min(bar.get(), entry.getValue().get()));
      }
    }
    for (var entry : this.getAbilities().entrySet()) {
      var instance = this.source.getAbilities().get(entry.getKey());
      if (instance != null) {
        instance.keyPressed = false;
        instance.startCooldown(this.source.getEntity(), Math.max(instance.cooldown,
            entry.getValue().cooldown));
      }
    }
  }
}
