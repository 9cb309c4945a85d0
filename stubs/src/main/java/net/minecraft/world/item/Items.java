// Stand-in for Minecraft's Items (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = item("air", Item::new, new Item.Properties());
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item COMPARATOR = block(Blocks.COMPARATOR);
    public static final Item COMPOSTER = block(Blocks.COMPOSTER);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item REDSTONE_LAMP = block(Blocks.REDSTONE_LAMP);
    public static final Item REDSTONE_TORCH = block(Blocks.REDSTONE_TORCH);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item WHEAT_SEEDS = block("wheat_seeds", Blocks.WHEAT, new Item.Properties());
    public static final Item AMETHYST_SHARD = item("amethyst_shard", Item::new, new Item.Properties());
    /**
     * ANCIENT_DEBRIS, DROPPER, HONEY_BLOCK, SHULKER_BOX, REDSTONE and SUGAR_CANE are plain Items
     * here with no BY_BLOCK entry; Minecraft registers each as the item of a block.
     */
    public static final Item ANCIENT_DEBRIS = item("ancient_debris", Item::new, new Item.Properties());
    /**
     * Plain Items here, as are BONE_MEAL, EGG, ENDER_PEARL, FIREWORK_ROCKET, GLASS_BOTTLE and
     * HONEY_BOTTLE; Minecraft gives each its own item class with its own behavior.
     */
    public static final Item ARROW = item("arrow", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = item("bone_meal", Item::new, new Item.Properties());
    public static final Item COAL = item("coal", Item::new, new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", Item::new, new Item.Properties());
    public static final Item DIAMOND = item("diamond", Item::new, new Item.Properties());
    public static final Item DROPPER = item("dropper", Item::new, new Item.Properties());
    public static final Item EGG = item("egg", Item::new, new Item.Properties().stacksTo(16));
    public static final Item EMERALD = item("emerald", Item::new, new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item FIREWORK_ROCKET = item("firework_rocket", Item::new, new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", Item::new, new Item.Properties());
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", Item::new, new Item.Properties());
    public static final Item GUNPOWDER = item("gunpowder", Item::new, new Item.Properties());
    public static final Item HONEY_BLOCK = item("honey_block", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", Item::new, new Item.Properties());
    public static final Item IRON_NUGGET = item("iron_nugget", Item::new, new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", Item::new, new Item.Properties());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", Item::new, new Item.Properties());
    public static final Item PAPER = item("paper", Item::new, new Item.Properties());
    public static final Item QUARTZ = item("quartz", Item::new, new Item.Properties());
    public static final Item RAW_COPPER = item("raw_copper", Item::new, new Item.Properties());
    public static final Item RAW_GOLD = item("raw_gold", Item::new, new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", Item::new, new Item.Properties());
    public static final Item REDSTONE = item("redstone", Item::new, new Item.Properties());
    public static final Item ROTTEN_FLESH = item("rotten_flesh", Item::new, new Item.Properties());
    public static final Item SHULKER_BOX = item("shulker_box", Item::new, new Item.Properties());
    public static final Item STICK = item("stick", Item::new, new Item.Properties());
    public static final Item SUGAR = item("sugar", Item::new, new Item.Properties());
    public static final Item SUGAR_CANE = item("sugar_cane", Item::new, new Item.Properties());
    public static final Item WHEAT = item("wheat", Item::new, new Item.Properties());
    public static final Item HONEY_BOTTLE = item("honey_bottle", Item::new, new Item.Properties().stacksTo(16).craftRemainder(GLASS_BOTTLE));
    /**
     * The pickaxes, sword and diamond chestplate carry only durability; Minecraft gives them tool
     * rules, attack attributes or armor equipping.
     */
    public static final Item IRON_PICKAXE = item("iron_pickaxe", Item::new, new Item.Properties().durability(250));
    public static final Item STONE_PICKAXE = item("stone_pickaxe", Item::new, new Item.Properties().durability(131));
    public static final Item DIAMOND_SWORD = item("diamond_sword", Item::new, new Item.Properties().durability(1561));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", Item::new, new Item.Properties().durability(528));
    public static final Item NETHERITE_HELMET = item("netherite_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.HELMET).fireResistant());
    public static final Item NETHERITE_CHESTPLATE = item("netherite_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.CHESTPLATE).fireResistant());
    public static final Item NETHERITE_LEGGINGS = item("netherite_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.LEGGINGS).fireResistant());
    public static final Item NETHERITE_BOOTS = item("netherite_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.BOOTS).fireResistant());

    private Items() {}

    private static Item block(Block block) {
        return block(BuiltInRegistries.BLOCK.getKey(block).getPath(), block, new Item.Properties().useBlockDescriptionPrefix());
    }

    /** A block item under its own name (seeds are the item of their crop). */
    private static Item block(String name, Block block, Item.Properties properties) {
        BlockItem item = (BlockItem) item(name, p -> new BlockItem(block, p), properties);
        item.registerBlocks(Item.BY_BLOCK, item);
        return item;
    }

    private static Item item(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }
}
