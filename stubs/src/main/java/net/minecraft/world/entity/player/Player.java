// Stand-in for Minecraft's Player (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.component.AttackRange;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final SimpleContainer enderChest = new SimpleContainer(27);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public NameAndId nameAndId() { return new NameAndId(gameProfile); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public SimpleContainer getEnderChestInventory() { return enderChest; }
    public boolean isCreative() { return abilities.instabuild; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            default -> inventory.getItem(Inventory.INVENTORY_SIZE + slot.ordinal() - 2);
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            default -> inventory.setItem(Inventory.INVENTORY_SIZE + slot.ordinal() - 2, stack);
        }
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    public @Nullable ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // The item is spawned without the pickup delay and throw velocity that Minecraft's
        // Player.drop gives it, and includeThrower is ignored.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }
    public void closeContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }
    public void sendOverlayMessage(Component message) {}
    public void awardStat(Stat<?> stat) {}
    /**
     * This stub returns a fixed 4.5, whereas Minecraft reads the block interaction range attribute
     * (default 4.5), so changed ranges are not reflected.
     */
    public double blockInteractionRange() { return 4.5; }
    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double r = blockInteractionRange() + extra;
        // Distance is measured to the block's centre, whereas Minecraft measures to the nearest
        // point of the block's box, so reaches toward a block's edge fail sooner here.
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < r * r;
    }
    public boolean canInteractWithBlock(BlockPos pos, double extra) { return isWithinBlockInteractionRange(pos, extra); }
    /**
     * Always true here, whereas Minecraft returns false for allied teams that have friendly fire
     * off.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public AttackRange getAttackRangeWith(ItemStack stack) { return AttackRange.DEFAULT; }
    public boolean isWithinAttackRange(ItemStack stack, AABB box, double extra) {
        double r = getAttackRangeWith(stack).effectiveMaxRange(this) + extra;
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX - eye.x, 0), eye.x - box.maxX), dy = Math.max(Math.max(box.minY - eye.y, 0), eye.y - box.maxY), dz = Math.max(Math.max(box.minZ - eye.z, 0), eye.z - box.maxZ);
        return dx * dx + dy * dy + dz * dz <= r * r;
    }
}
