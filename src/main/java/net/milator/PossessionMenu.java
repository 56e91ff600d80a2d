/*
 * Shows a possessed mob or player as a six-row chest so the caster can move its items.
 * HostContainer maps each of the 54 chest indices onto the host. For a player host, the indices go
 * straight into its inventory. For any other host, indices 0..5 are the EQUIPMENT slots and the
 * rest are its carrier storage or item handler. Each slot, get, remove, set and validity call
 * first checks that the index is within the host's count and is not locked. The menu stays open
 * only while the owner still possesses that living host in the same level.
 */
package net.milator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Vanilla chest UI showing a possessed host's hands, armour and inventory. Item access is
 * rechecked for the caster, the host and the locked suit slot.
 */
public final class PossessionMenu extends ChestMenu {
    /**
     * Order defines container indices 0..5 for non-player hosts.
     */
    static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public PossessionMenu(int id, Inventory owner, LivingEntity host) {
        // The HostContainer is bound to the player owning the opening inventory; its stillValid
        // check later compares against that player.
        this(id, owner, new HostContainer(owner.f_35978_, host));
    }

    private PossessionMenu(int id, Inventory owner, HostContainer host) {
        // Six rows give the 54 slots that the loop below replaces one by one.
        super(MenuType.f_39962_, id, owner, host, 6);
        for (int slot = 0; slot < 54; slot++) {
            // Standard chest grid: slot 10 sits in column 1, row 1, so x = 8 + 18 = 26 and y = 18
            // + 18 = 36.
            int source = slot, x = 8 + slot % 9 * 18, y = 18 + slot / 9 * 18;
            Slot created = new Slot(host, slot, x, y) {
                // Pickup is refused for indices past the host's count and for the locked index, so
                // empty filler slots and the locked slot cannot be taken.
                @Override public boolean m_8010_(Player player) { return host.available(f_40219_) && !host.locked(f_40219_); }
                @Override public boolean m_5857_(ItemStack stack) { return host.m_7013_(f_40219_, stack); }
            };
            // When a host has no carrier storage but a modifiable handler with more than six
            // slots, slots 6 and up bind directly to handler index slot - 6.
            if (slot >= 6 && host.storage == null && host.extra != null && host.available(slot))
                created = new SlotItemHandler(host.extra, slot - 6, x, y);
            // Replace the chest slot created by the superconstructor with the host-backed one.
            created.f_40219_ = slot;
            f_38839_.set(slot, created);
        }
    }

    @Override public boolean m_6875_(Player player) { return super.m_6875_(player); }

    /**
     * Container view of one host; reports 54 slots, but only indices below count reach the host.
     */
    static final class HostContainer implements Container {
        final Player owner;
        final LivingEntity host;
        final IItemHandler extra;
        final Container storage;
        final int count;

        HostContainer(Player owner, LivingEntity host) {
            this.owner = owner;
            this.host = host;
            // Players never use the capability path; a host without the capability gets null here.
            extra = host instanceof Player ? null : host.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            storage = host instanceof InventoryCarrier carrier ? carrier.m_35311_() : null;
            // Players expose 41 indices. Other hosts get 6 equipment slots plus storage size,
            // capped at 48. A storage of 8 gives count 14, and a storage of 60 gives 6 + 48 = 54.
            // A handler counts only if modifiable and larger than 6.
            count = host instanceof Player ? 41
                    : 6 + Math.min(48, storage != null ? storage.m_6643_()
                    : extra instanceof IItemHandlerModifiable && extra.getSlots() > 6 ? extra.getSlots() : 0);
        }

        boolean available(int index) { return index >= 0 && index < count; }
        boolean locked(int index) {
            // Only index 39 of a ServerPlayer host can be locked, and only while FateService
            // reports the lock.
            return host instanceof ServerPlayer player && (index == 39 && FateService.locked(player));
        }

        @Override public int m_6643_() { return 54; }
        @Override public boolean m_7983_() {
            // Scans only indices below count; the padding past it is always empty.
            for (int slot = 0; slot < count; slot++) if (!m_8020_(slot).m_41619_()) return false;
            return true;
        }
        @Override public ItemStack m_8020_(int index) {
            if (!available(index)) return ItemStack.f_41583_;
            if (host instanceof Player player) return player.m_150109_().m_8020_(index);
            if (index < 6) return host.m_6844_(EQUIPMENT[index]);
            return storage != null ? storage.m_8020_(index - 6) : extra.getStackInSlot(index - 6);
        }
        @Override public ItemStack m_7407_(int index, int count) {
            if (!available(index) || locked(index)) return ItemStack.f_41583_;
            if (host instanceof Player player) return player.m_150109_().m_7407_(index, count);
            // Equipment removal splits the stack from m_8020_ in place, with no setter call.
            if (index < 6) { ItemStack taken = m_8020_(index).m_41620_(count); m_6596_(); return taken; }
            return storage != null ? storage.m_7407_(index - 6, count) : extra.extractItem(index - 6, count, false);
        }
        /**
         * Removing with Integer.MAX_VALUE takes the whole stack.
         */
        @Override public ItemStack m_8016_(int index) { return m_7407_(index, Integer.MAX_VALUE); }
        @Override public void m_6836_(int index, ItemStack stack) {
            if (!available(index) || locked(index)) return;
            if (host instanceof Player player) player.m_150109_().m_6836_(index, stack);
            else if (index < 6) host.m_8061_(EQUIPMENT[index], stack);
            else if (storage != null) storage.m_6836_(index - 6, stack);
            else if (extra instanceof IItemHandlerModifiable modifiable) modifiable.setStackInSlot(index - 6, stack);
            m_6596_();
        }
        @Override public boolean m_7013_(int index, ItemStack stack) {
            if (!available(index) || locked(index)) return false;
            // Player indices 36..39 accept only matching armour, FEET through HEAD. A helmet at 39
            // maps to position 3, HEAD. Every other index accepts anything.
            if (host instanceof Player) return index < 36 || index >= 40 || Mob.m_147233_(stack)
                    == new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}[index - 36];
            // Hand slots 0 and 1 accept anything; slots 2..5 need the stack's equipment slot to
            // equal EQUIPMENT at that index.
            if (index < 6) return index < 2 || Mob.m_147233_(stack) == EQUIPMENT[index];
            return storage != null ? storage.m_7013_(index - 6, stack) : extra instanceof IItemHandlerModifiable
                    && extra.isItemValid(index - 6, stack);
        }
        /**
         * Only player hosts are notified; mob equipment and storage changes are not marked here.
         */
        @Override public void m_6596_() { if (host instanceof Player player) player.m_150109_().m_6596_(); }
        @Override public boolean m_6542_(Player player) {
            // Fails once the host dies, the viewer stops possessing it, or either changes level.
            return player == owner && host.m_6084_() && DeadmanService.host(player) == host && player.m_9236_() == host.m_9236_();
        }
        @Override public void m_6211_() { }
    }
}
