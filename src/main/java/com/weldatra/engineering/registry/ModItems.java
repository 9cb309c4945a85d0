/*
 * Registers every item of the etg_engineering namespace: plain materials, items backed by their
 * own classes, a block-backed pen, netherite-based armor and a sword, plus two lists that the
 * creative tab expands. Static fields initialise top to bottom, so the asset keys must precede
 * SACRED_ARMOR_MATERIAL, and the lists at the end must follow every holder they name. List.of
 * rejects null, so a holder referenced before its declaration would fail class initialisation.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.item.BlueprintPenItem;
import com.weldatra.engineering.item.DraupnirItem;
import com.weldatra.engineering.item.EnergyWorkbenchConverterItem;
import com.weldatra.engineering.item.KalaItem;
import com.weldatra.engineering.item.LimitedParallelSpaceGunItem;
import com.weldatra.engineering.item.LogisticsBinderItem;
import com.weldatra.engineering.item.LogisticsNetworkManagerItem;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.item.ProjectorLinkUpgradeItem;
import com.weldatra.engineering.item.SacredArmorItem;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.item.ThreeSunsetsItem;
import com.weldatra.engineering.item.WirelessStorageTerminalItem;
import com.weldatra.engineering.item.WuhouItem;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * The equipment asset that picks the worn armor textures. The helmet, leggings and boots use
     * this key, whose path is unburnt_garment, while the item registered as unburnt_garment uses
     * SACRED_CHESTPLATE_ASSET instead.
     */
    public static final ResourceKey<EquipmentAsset> SACRED_ARMOR_ASSET = ResourceKey.create(EquipmentAssets.ROOT_ID,
            Identifier.fromNamespaceAndPath("etg_engineering", "unburnt_garment"));
    public static final ResourceKey<EquipmentAsset> SACRED_CHESTPLATE_ASSET = ResourceKey.create(EquipmentAssets.ROOT_ID,
            Identifier.fromNamespaceAndPath("etg_engineering", "sacred_chestplate"));
    /**
     * One shared material for the helmet, leggings and boots, keeping netherite's own knockback
     * resistance.
     */
    private static final ArmorMaterial SACRED_ARMOR_MATERIAL = sacredArmorMaterial(
            ArmorMaterials.NETHERITE.knockbackResistance(), SACRED_ARMOR_ASSET);

    /**
     * Copies every netherite armor value except knockback resistance and the equipment asset,
     * which the caller supplies. For example, the chestplate passes 1.0F, the top of the knockback
     * resistance attribute's range, together with SACRED_CHESTPLATE_ASSET.
     */
    private static ArmorMaterial sacredArmorMaterial(
            float knockbackResistance,
            ResourceKey<EquipmentAsset> asset) {
        return new ArmorMaterial(ArmorMaterials.NETHERITE.durability(),
                ArmorMaterials.NETHERITE.defense(),
                ArmorMaterials.NETHERITE.enchantmentValue(),
                ArmorMaterials.NETHERITE.equipSound(),
                ArmorMaterials.NETHERITE.toughness(),
                knockbackResistance,
                ArmorMaterials.NETHERITE.repairIngredient(),
                asset);
    }

    /**
     * registerSimpleItem creates a plain Item with default properties. registerItem hands the
     * factory a properties object it can chain further settings onto, such as stack size or armor.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("etg_engineering");

    /**
     * Plain crafting materials with no behaviour of their own; the creative tab adds these five
     * one by one.
     */
    public static final DeferredItem<Item> RAW_PRISM_SHARD = ITEMS.registerSimpleItem("raw_prism_shard");
    public static final DeferredItem<Item> RESONANT_WAFER = ITEMS.registerSimpleItem("resonant_wafer");
    public static final DeferredItem<Item> CRYSTAL_CORE_FRAME = ITEMS.registerSimpleItem("crystal_core_frame");
    public static final DeferredItem<Item> RESONANT_FILAMENT = ITEMS.registerSimpleItem("resonant_filament");
    public static final DeferredItem<Item> STATION_LOGIC_PLATE = ITEMS.registerSimpleItem("station_logic_plate");
    public static final DeferredItem<EnergyWorkbenchConverterItem> ENERGY_WORKBENCH_CONVERTER =
            ITEMS.registerItem("energy_workbench_converter", EnergyWorkbenchConverterItem::new);

    /**
     * Materials from here down are gathered into FOUNDATION_MATERIALS or
     * ADVANCED_INTERMEDIATE_MATERIALS at the end of the class.
     */
    public static final DeferredItem<Item> PRISM_DUST = ITEMS.registerSimpleItem("prism_dust");
    public static final DeferredItem<Item> PURIFIED_PRISM = ITEMS.registerSimpleItem("purified_prism");
    public static final DeferredItem<Item> STABILIZED_PRISM = ITEMS.registerSimpleItem("stabilized_prism");
    /**
     * Uses its own item class and stays out of both material lists; the creative tab adds it
     * separately.
     */
    public static final DeferredItem<SecondaryCrystalItem> SECONDARY_CRYSTAL = ITEMS.registerItem("secondary_crystal", SecondaryCrystalItem::new);
    public static final DeferredItem<Item> CRYSTALLIZED_ALLOY_INGOT = ITEMS.registerSimpleItem("crystallized_alloy_ingot");
    public static final DeferredItem<Item> RESONANT_ALLOY_INGOT = ITEMS.registerSimpleItem("resonant_alloy_ingot");
    public static final DeferredItem<Item> PHASE_ALLOY_INGOT = ITEMS.registerSimpleItem("phase_alloy_ingot");
    public static final DeferredItem<Item> VOID_PHASE_ALLOY_INGOT = ITEMS.registerSimpleItem("void_phase_alloy_ingot");
    public static final DeferredItem<Item> RESONANT_COIL = ITEMS.registerSimpleItem("resonant_coil");
    public static final DeferredItem<Item> ETG_FLOW_PLATE = ITEMS.registerSimpleItem("etg_flow_plate");
    public static final DeferredItem<Item> ETG_CAPACITOR = ITEMS.registerSimpleItem("etg_capacitor");
    public static final DeferredItem<Item> SPATIAL_FIELD_COIL = ITEMS.registerSimpleItem("spatial_field_coil");
    public static final DeferredItem<Item> LOGIC_CORE = ITEMS.registerSimpleItem("logic_core");
    public static final DeferredItem<Item> SPATIAL_COMPUTATION_CORE = ITEMS.registerSimpleItem("spatial_computation_core");
    public static final DeferredItem<Item> PRISMATIC_MEMORY_MATRIX = ITEMS.registerSimpleItem("prismatic_memory_matrix");
    public static final DeferredItem<Item> LOGISTICS_CORE = ITEMS.registerSimpleItem("logistics_core");
    public static final DeferredItem<Item> STRUCTURAL_CONNECTOR = ITEMS.registerSimpleItem("structural_connector");

    public static final DeferredItem<LogisticsBinderItem> LOGISTICS_BINDER = ITEMS.registerItem("logistics_binder", LogisticsBinderItem::new);
    public static final DeferredItem<LogisticsNetworkManagerItem> LOGISTICS_NETWORK_MANAGER = ITEMS.registerItem("logistics_network_manager", LogisticsNetworkManagerItem::new);
    public static final DeferredItem<WirelessStorageTerminalItem> WIRELESS_STORAGE_TERMINAL =
            ITEMS.registerItem("wireless_storage_terminal", WirelessStorageTerminalItem::new);
    /**
     * Still registered so the id exists, but neither creative tab adds this card or the one below.
     */
    @Deprecated
    public static final DeferredItem<Item> LOGISTICS_REDSTONE_CONTROL_CARD = ITEMS.registerSimpleItem("logistics_redstone_control_card");
    @Deprecated
    public static final DeferredItem<Item> LOGISTICS_BALANCED_DISTRIBUTION_CARD = ITEMS.registerSimpleItem("logistics_balanced_distribution_card");
    public static final DeferredItem<ProjectionBlueprintItem> PROJECTION_BLUEPRINT = ITEMS.registerItem("projection_blueprint", ProjectionBlueprintItem::new);
    public static final DeferredItem<BlueprintPenItem> BLUEPRINT_PEN = ITEMS.registerItem("blueprint_pen", BlueprintPenItem::new);
    /**
     * ModBlocks.NA_SU_MI.get() runs only when the factory is invoked during item registration,
     * which follows block registration, so the block holder is already bound by then.
     */
    public static final DeferredItem<NasumiItem> MIGRATION_PEN = ITEMS.registerItem("migration_pen", properties -> new NasumiItem(ModBlocks.NA_SU_MI.get(), properties, true));
    public static final DeferredItem<ProcessingBlueprintItem> PROCESSING_BLUEPRINT =
            ITEMS.registerItem("processing_blueprint", ProcessingBlueprintItem::new);
    /**
     * stacksTo(1) makes every stack of this plugin hold a single item.
     */
    public static final DeferredItem<Item> SYNTHESIS_PLUGIN = ITEMS.registerItem("synthesis_plugin",
            properties -> new Item(properties.stacksTo(1)));
    public static final DeferredItem<Item> PROJECTOR_SPEED_UPGRADE = ITEMS.registerSimpleItem("projector_speed_upgrade");
    public static final DeferredItem<Item> PROJECTOR_RANGE_UPGRADE = ITEMS.registerSimpleItem("projector_range_upgrade");
    public static final DeferredItem<Item> PROJECTOR_NO_COST_UPGRADE = ITEMS.registerSimpleItem("projector_no_cost_upgrade");
    public static final DeferredItem<ProjectorLinkUpgradeItem> PROJECTOR_LINK_UPGRADE =
            ITEMS.registerItem("projector_link_upgrade", ProjectorLinkUpgradeItem::new);
    public static final DeferredItem<Item> CAPACITY_UPGRADE = ITEMS.registerSimpleItem("capacity_upgrade");
    public static final DeferredItem<PointerItem> POINTER = ITEMS.registerItem("pointer", PointerItem::new);
    /**
     * Limited to one item per stack, like the synthesis plugin.
     */
    public static final DeferredItem<Item> TELEPORT_STONE = ITEMS.registerItem("teleport_stone",
            properties -> new Item(properties.stacksTo(1)));
    public static final DeferredItem<LimitedParallelSpaceGunItem> LIMITED_PARALLEL_SPACE_GUN =
            ITEMS.registerItem("limited_parallel_space_gun", LimitedParallelSpaceGunItem::new);
    public static final DeferredItem<KalaItem> KALA = ITEMS.registerItem("kala", KalaItem::new);
    /**
     * humanoidArmor applies the shared material's defense, toughness and durability to the helmet
     * slot. The glint override set to false hides the enchantment shimmer even when enchanted, and
     * fireResistant keeps the dropped item from burning in fire or lava.
     */
    public static final DeferredItem<SacredArmorItem> SACRED_HELMET =
            ITEMS.registerItem("sacred_helmet", properties -> new SacredArmorItem(properties
                    .humanoidArmor(SACRED_ARMOR_MATERIAL, ArmorType.HELMET)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false)
                    .fireResistant()));
    /**
     * Registered under the path unburnt_garment but built with its own material from
     * sacredArmorMaterial, so this piece alone has 1.0 knockback resistance and the chestplate
     * asset.
     */
    public static final DeferredItem<SacredArmorItem> SACRED_CHESTPLATE =
            ITEMS.registerItem("unburnt_garment", properties -> new SacredArmorItem(properties
                    .humanoidArmor(sacredArmorMaterial(1.0F, SACRED_CHESTPLATE_ASSET), ArmorType.CHESTPLATE)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false)
                    .fireResistant()));
    public static final DeferredItem<SacredArmorItem> SACRED_LEGGINGS =
            ITEMS.registerItem("sacred_leggings", properties -> new SacredArmorItem(properties
                    .humanoidArmor(SACRED_ARMOR_MATERIAL, ArmorType.LEGGINGS)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false)
                    .fireResistant()));
    public static final DeferredItem<SacredArmorItem> SACRED_BOOTS =
            ITEMS.registerItem("sacred_boots", properties -> new SacredArmorItem(properties
                    .humanoidArmor(SACRED_ARMOR_MATERIAL, ArmorType.BOOTS)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false)
                    .fireResistant()));
    /**
     * Sword stats on netherite: 3.0 is added to netherite's 4.0 bonus and the player's base 1,
     * giving 8 attack damage, and -2.4 on the base 4 gives 1.6 attacks per second.
     */
    public static final DeferredItem<WuhouItem> WUHOU = ITEMS.registerItem("wuhou", properties ->
            new WuhouItem(properties.sword(ToolMaterial.NETHERITE, 3.0F, -2.4F).fireResistant()));
    public static final DeferredItem<ThreeSunsetsItem> THREE_SUNSETS = ITEMS.registerItem("three_sunsets", ThreeSunsetsItem::new);
    public static final DeferredItem<DraupnirItem> DRAUPNIR = ITEMS.registerItem("draupnir", DraupnirItem::new);

    /**
     * Twelve holders, added to the main tab in this order. List.of is immutable, so a new material
     * has to be added here in source.
     */
    public static final List<DeferredItem<? extends Item>> FOUNDATION_MATERIALS = List.of(
            PRISM_DUST,
            PURIFIED_PRISM,
            STABILIZED_PRISM,
            CRYSTALLIZED_ALLOY_INGOT,
            RESONANT_ALLOY_INGOT,
            PHASE_ALLOY_INGOT,
            VOID_PHASE_ALLOY_INGOT,
            RESONANT_COIL,
            ETG_FLOW_PLATE,
            LOGIC_CORE,
            LOGISTICS_CORE,
            STRUCTURAL_CONNECTOR);

    /**
     * Four higher-tier materials, shown in the main tab right after the foundation list.
     */
    public static final List<DeferredItem<? extends Item>> ADVANCED_INTERMEDIATE_MATERIALS = List.of(
            ETG_CAPACITOR,
            SPATIAL_FIELD_COIL,
            SPATIAL_COMPUTATION_CORE,
            PRISMATIC_MEMORY_MATRIX);

    /**
     * Private and empty because the class only holds static registration fields and a helper.
     */
    private ModItems() {
    }
}
