/*
 * Declares this mod's blocks under the "etg_engineering" namespace and queues them, with most of
 * their block items, for deferred registration. Each static field calls one of the private helpers
 * below, which adds an entry to BLOCKS. Most helpers also add an item entry to ModItems.ITEMS, so
 * that register must exist when this class initializes. The blocks themselves are built later from
 * each factory and properties supplier, once the deferred registers fire. The lists group handles
 * for other code to iterate. Static fields initialize top to bottom, so a list must sit below
 * every field it names.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.block.AreaProjectorBlock;
import com.weldatra.engineering.block.CollectorPrismBlock;
import com.weldatra.engineering.block.ComprehensiveIoPortBlock;
import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.ComprehensiveStationStructureBlock;
import com.weldatra.engineering.block.CreativeDoorBlock;
import com.weldatra.engineering.block.CreativeExitDoorBlock;
import com.weldatra.engineering.block.CrystalCoreBlock;
import com.weldatra.engineering.block.DimensionUpdaterBlock;
import com.weldatra.engineering.block.EnergyWorkbenchBlock;
import com.weldatra.engineering.block.LogisticsInputInterfaceBlock;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.LogisticsOutputInterfaceBlock;
import com.weldatra.engineering.block.LogisticsStorageBlock;
import com.weldatra.engineering.block.LogisticsStorageCasingBlock;
import com.weldatra.engineering.block.LogisticsStorageCoreBlock;
import com.weldatra.engineering.block.MachineStructurePartBlock;
import com.weldatra.engineering.block.MatterUpdaterBlock;
import com.weldatra.engineering.block.NasumiBlock;
import com.weldatra.engineering.block.ProjectionAnchorBlock;
import com.weldatra.engineering.block.ProjectionBlueprintLibraryBlock;
import com.weldatra.engineering.block.ProjectionMarkerBlock;
import com.weldatra.engineering.block.TeleportAnchorBlock;
import com.weldatra.engineering.block.TeleportBaseBlock;
import com.weldatra.engineering.block.TeleportFieldBlock;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.world.CreativeRoomFeature;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Deferred register for every block declared in this class. Each call on it stores a name, a
     * factory and a properties supplier and returns a DeferredBlock handle at once. Calling get()
     * on a handle works only after registration has run, so nothing in this class calls get()
     * while it is initializing.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("etg_engineering");

    /**
     * This block and the two below use MachineStructurePartBlock instead of plain Block, so their
     * behaviour comes from that class rather than from the properties set here.
     */
    public static final DeferredBlock<Block> HIGH_DIMENSIONAL_BRICK = registerBlock("high_dimensional_brick", MachineStructurePartBlock::new,
            () -> stoneLike(MapColor.COLOR_PURPLE));
    /**
     * Unlike the stoneLike blocks, this glass-like block drops without the correct tool, and the
     * single-argument strength(0.6F) sets hardness and blast resistance both to 0.6. noOcclusion
     * lets the faces of neighbouring blocks show through it. The light lambda ignores the state,
     * so it always gives level 2.
     */
    public static final DeferredBlock<Block> REFRACTIVE_GLASS = registerBlock("refractive_glass", MachineStructurePartBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.ICE).strength(0.6F).sound(SoundType.GLASS).noOcclusion().lightLevel(state -> 2));
    public static final DeferredBlock<Block> PHASE_PLATE_BLOCK = registerBlock("phase_plate_block", MachineStructurePartBlock::new,
            () -> stoneLike(MapColor.METAL));
    /**
     * Plain Block with a fixed light level of 12 for every state, with no active or inactive
     * toggle.
     */
    public static final DeferredBlock<Block> RESONANT_LAMP = registerBlock("resonant_lamp", Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.8F).sound(SoundType.GLASS).lightLevel(state -> 12));
    public static final DeferredBlock<Block> CRYSTALLIZED_MACHINE_CASING = registerBlock("crystallized_machine_casing", Block::new,
            () -> stoneLike(MapColor.METAL));
    public static final DeferredBlock<Block> RESONANT_MACHINE_CASING = registerBlock("resonant_machine_casing", Block::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> PHASE_MACHINE_CASING = registerBlock("phase_machine_casing", Block::new,
            () -> stoneLike(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> LOGISTICS_MACHINE_CASING = registerBlock("logistics_machine_casing", Block::new,
            () -> stoneLike(MapColor.COLOR_BLUE));
    /**
     * Registered without any item here, so this class gives no way to hold or place it as an item.
     * noOcclusion is chained onto the fresh Properties that stoneLike builds, so only this block's
     * settings change.
     */
    public static final DeferredBlock<EnergyWorkbenchBlock> ENERGY_WORKBENCH = registerBlockOnly("energy_workbench", EnergyWorkbenchBlock::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE).noOcclusion());

    /**
     * Immutable list of handles to the four casings above, in declaration order. List.of rejects
     * null elements, so each casing field must already be set when this line runs, which its
     * position below them ensures.
     */
    public static final List<DeferredBlock<? extends Block>> FOUNDATION_BLOCKS = List.of(
            CRYSTALLIZED_MACHINE_CASING, RESONANT_MACHINE_CASING, PHASE_MACHINE_CASING, LOGISTICS_MACHINE_CASING);

    /**
     * The light level is read from the block state. It is 9 when CollectorPrismBlock.ACTIVE is
     * true and 0 otherwise. getValue throws if the state lacks that property, so
     * CollectorPrismBlock must declare ACTIVE in its state definition.
     */
    public static final DeferredBlock<CollectorPrismBlock> COLLECTOR_PRISM = registerBlock("collector_prism", CollectorPrismBlock::new,
            () -> stoneLike(MapColor.COLOR_PURPLE).noOcclusion().lightLevel(state -> state.getValue(CollectorPrismBlock.ACTIVE) ? 9 : 0));
    /**
     * Uses the unstackable helper, so its item holds at most one per stack, unlike the plain block
     * items the other machines get.
     */
    public static final DeferredBlock<CrystalCoreBlock> ETG_CRYSTAL_CORE = registerUnstackableBlock("etg_crystal_core", CrystalCoreBlock::new,
            () -> stoneLike(MapColor.DIAMOND).noOcclusion().lightLevel(state -> 7));
    public static final DeferredBlock<AreaProjectorBlock> AREA_PROJECTOR = registerBlock("area_projector", AreaProjectorBlock::new,
            () -> stoneLike(MapColor.COLOR_CYAN).noOcclusion());
    public static final DeferredBlock<ProjectionAnchorBlock> PROJECTION_ANCHOR = registerBlock("projection_anchor", ProjectionAnchorBlock::new,
            () -> stoneLike(MapColor.COLOR_PURPLE).noOcclusion());
    public static final DeferredBlock<ProjectionBlueprintLibraryBlock> PROJECTION_BLUEPRINT_LIBRARY = registerBlock("projection_blueprint_library", ProjectionBlueprintLibraryBlock::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    /**
     * Registered by its own helper because its item is a NasumiItem rather than a plain BlockItem,
     * and its properties do not use stoneLike.
     */
    public static final DeferredBlock<NasumiBlock> NA_SU_MI = registerNasumi();
    public static final DeferredBlock<MatterUpdaterBlock> MATTER_UPDATER_CORE = registerBlock("matter_updater_core", MatterUpdaterBlock::new,
            () -> stoneLike(MapColor.COLOR_CYAN));
    public static final DeferredBlock<ComprehensiveStationBlock> COMPREHENSIVE_STATION_CORE = registerBlock("comprehensive_station_core", ComprehensiveStationBlock::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<ComprehensiveStationStructureBlock> COMPREHENSIVE_STATION_FRAME = registerBlock("comprehensive_station_frame", ComprehensiveStationStructureBlock::new,
            () -> stoneLike(MapColor.COLOR_CYAN));
    public static final DeferredBlock<ComprehensiveStationStructureBlock> COMPREHENSIVE_PROCESSING_MATRIX = registerBlock("comprehensive_processing_matrix", ComprehensiveStationStructureBlock::new,
            () -> stoneLike(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<ComprehensiveStationStructureBlock> COMPREHENSIVE_STORAGE_MATRIX = registerBlock("comprehensive_storage_matrix", ComprehensiveStationStructureBlock::new,
            () -> stoneLike(MapColor.METAL));
    public static final DeferredBlock<ComprehensiveIoPortBlock> COMPREHENSIVE_IO_PORT = registerBlock("comprehensive_io_port", ComprehensiveIoPortBlock::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    /**
     * No item is created and noLootTable means breaking it drops nothing, so this class gives a
     * player no way to obtain it in inventory.
     */
    public static final DeferredBlock<LogisticsInterfaceBlock> STATION_LOGISTICS_INTERFACE = registerBlockOnly("station_logistics_interface", LogisticsInterfaceBlock::new,
            () -> stoneLike(MapColor.COLOR_GREEN).noLootTable());
    public static final DeferredBlock<LogisticsInputInterfaceBlock> LOGISTICS_INPUT_INTERFACE = registerBlock("logistics_input_interface", LogisticsInputInterfaceBlock::new,
            () -> stoneLike(MapColor.COLOR_GREEN).noOcclusion());
    public static final DeferredBlock<LogisticsOutputInterfaceBlock> LOGISTICS_OUTPUT_INTERFACE = registerBlock("logistics_output_interface", LogisticsOutputInterfaceBlock::new,
            () -> stoneLike(MapColor.COLOR_RED).noOcclusion());
    public static final DeferredBlock<LogisticsStorageBlock> LOGISTICS_STORAGE_MATRIX = registerBlock("logistics_storage_matrix", LogisticsStorageBlock::new,
            () -> stoneLike(MapColor.COLOR_BLUE));
    /**
     * Starts from stoneLike and overrides strength to hardness 3.0 and blast resistance 3,600,000,
     * which no explosion can break through. PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<LogisticsStorageCoreBlock> LOGISTICS_STORAGE_CORE = registerBlock("logistics_storage_core", LogisticsStorageCoreBlock::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE).strength(3.0F, 3_600_000.0F).pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<LogisticsStorageCasingBlock> LOGISTICS_STORAGE_CASING = registerBlock("logistics_storage_casing", LogisticsStorageCasingBlock::new,
            () -> stoneLike(MapColor.COLOR_BLUE));
    /**
     * Hardness 3.0 and blast resistance 18.0 replace the stoneLike values. Light is 10 while
     * TeleportBaseBlock.ACTIVE is true and 0 otherwise. The anchor below follows the same pattern
     * with 12 and its own ACTIVE property.
     */
    public static final DeferredBlock<TeleportBaseBlock> TELEPORT_BASE = registerBlock("teleport_base", TeleportBaseBlock::new,
            () -> stoneLike(MapColor.COLOR_PURPLE).strength(3.0F, 18.0F).lightLevel(state -> state.getValue(TeleportBaseBlock.ACTIVE) ? 10 : 0));
    public static final DeferredBlock<TeleportAnchorBlock> TELEPORT_ANCHOR = registerBlock("teleport_anchor", TeleportAnchorBlock::new,
            () -> stoneLike(MapColor.COLOR_CYAN).strength(3.0F, 18.0F).lightLevel(state -> state.getValue(TeleportAnchorBlock.ACTIVE) ? 12 : 0));
    /**
     * Built from scratch rather than from stoneLike. It has no collision box and no occlusion, and
     * replaceable means placing another block into its space overwrites it. It has no loot and no
     * item, a constant light of 11, and pistons cannot push it.
     */
    public static final DeferredBlock<TeleportFieldBlock> TELEPORT_FIELD = registerBlockOnly("teleport_field", TeleportFieldBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noCollision().noOcclusion().replaceable().noLootTable().lightLevel(state -> 11).sound(SoundType.GLASS).pushReaction(PushReaction.BLOCK));
    /**
     * Each door is its own registered block whose CreativeDoorBlock instance receives the interior
     * size given here, in this case 16. The short overload fills in CreativeRoomFeature.NONE for
     * the room feature.
     */
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR = registerCreativeDoor("creative_door", 16);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_32 = registerCreativeDoor("creative_door_32", 32);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_64 = registerCreativeDoor("creative_door_64", 64);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_128 = registerCreativeDoor("creative_door_128", 128);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_256 = registerCreativeDoor("creative_door_256", 256);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_648 = registerCreativeDoor("creative_door_648", 648);
    /**
     * The GROWTH, CREATURES, MONSTERS and NATURAL groups below repeat the six sizes 16, 32, 64,
     * 128, 256 and 648 with a room feature set. That gives 24 feature doors plus the 6 plain ones.
     */
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_GROWTH = registerCreativeDoor("creative_door_growth", 16, CreativeRoomFeature.GROWTH);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_32_GROWTH = registerCreativeDoor("creative_door_32_growth", 32, CreativeRoomFeature.GROWTH);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_64_GROWTH = registerCreativeDoor("creative_door_64_growth", 64, CreativeRoomFeature.GROWTH);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_128_GROWTH = registerCreativeDoor("creative_door_128_growth", 128, CreativeRoomFeature.GROWTH);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_256_GROWTH = registerCreativeDoor("creative_door_256_growth", 256, CreativeRoomFeature.GROWTH);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_648_GROWTH = registerCreativeDoor("creative_door_648_growth", 648, CreativeRoomFeature.GROWTH);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_CREATURES = registerCreativeDoor("creative_door_creatures", 16, CreativeRoomFeature.CREATURES);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_32_CREATURES = registerCreativeDoor("creative_door_32_creatures", 32, CreativeRoomFeature.CREATURES);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_64_CREATURES = registerCreativeDoor("creative_door_64_creatures", 64, CreativeRoomFeature.CREATURES);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_128_CREATURES = registerCreativeDoor("creative_door_128_creatures", 128, CreativeRoomFeature.CREATURES);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_256_CREATURES = registerCreativeDoor("creative_door_256_creatures", 256, CreativeRoomFeature.CREATURES);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_648_CREATURES = registerCreativeDoor("creative_door_648_creatures", 648, CreativeRoomFeature.CREATURES);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_MONSTERS = registerCreativeDoor("creative_door_monsters", 16, CreativeRoomFeature.MONSTERS);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_32_MONSTERS = registerCreativeDoor("creative_door_32_monsters", 32, CreativeRoomFeature.MONSTERS);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_64_MONSTERS = registerCreativeDoor("creative_door_64_monsters", 64, CreativeRoomFeature.MONSTERS);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_128_MONSTERS = registerCreativeDoor("creative_door_128_monsters", 128, CreativeRoomFeature.MONSTERS);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_256_MONSTERS = registerCreativeDoor("creative_door_256_monsters", 256, CreativeRoomFeature.MONSTERS);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_648_MONSTERS = registerCreativeDoor("creative_door_648_monsters", 648, CreativeRoomFeature.MONSTERS);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_NATURAL = registerCreativeDoor("creative_door_natural", 16, CreativeRoomFeature.NATURAL);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_32_NATURAL = registerCreativeDoor("creative_door_32_natural", 32, CreativeRoomFeature.NATURAL);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_64_NATURAL = registerCreativeDoor("creative_door_64_natural", 64, CreativeRoomFeature.NATURAL);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_128_NATURAL = registerCreativeDoor("creative_door_128_natural", 128, CreativeRoomFeature.NATURAL);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_256_NATURAL = registerCreativeDoor("creative_door_256_natural", 256, CreativeRoomFeature.NATURAL);
    public static final DeferredBlock<CreativeDoorBlock> CREATIVE_DOOR_648_NATURAL = registerCreativeDoor("creative_door_648_natural", 648, CreativeRoomFeature.NATURAL);
    /**
     * All 30 door handles. They are grouped by feature, NONE first, then GROWTH, CREATURES,
     * MONSTERS and NATURAL, and each group runs from size 16 up to 648. A newly added door appears
     * here only if it is listed by hand.
     */
    public static final List<DeferredBlock<CreativeDoorBlock>> CREATIVE_DOORS = List.of(
            CREATIVE_DOOR, CREATIVE_DOOR_32, CREATIVE_DOOR_64, CREATIVE_DOOR_128, CREATIVE_DOOR_256, CREATIVE_DOOR_648,
            CREATIVE_DOOR_GROWTH, CREATIVE_DOOR_32_GROWTH, CREATIVE_DOOR_64_GROWTH,
            CREATIVE_DOOR_128_GROWTH, CREATIVE_DOOR_256_GROWTH, CREATIVE_DOOR_648_GROWTH,
            CREATIVE_DOOR_CREATURES, CREATIVE_DOOR_32_CREATURES, CREATIVE_DOOR_64_CREATURES,
            CREATIVE_DOOR_128_CREATURES, CREATIVE_DOOR_256_CREATURES, CREATIVE_DOOR_648_CREATURES,
            CREATIVE_DOOR_MONSTERS, CREATIVE_DOOR_32_MONSTERS, CREATIVE_DOOR_64_MONSTERS,
            CREATIVE_DOOR_128_MONSTERS, CREATIVE_DOOR_256_MONSTERS, CREATIVE_DOOR_648_MONSTERS,
            CREATIVE_DOOR_NATURAL, CREATIVE_DOOR_32_NATURAL, CREATIVE_DOOR_64_NATURAL,
            CREATIVE_DOOR_128_NATURAL, CREATIVE_DOOR_256_NATURAL, CREATIVE_DOOR_648_NATURAL);
    /**
     * Shares the doors' purple colour and 2.0/12.0 strength but gets no item and no loot, so a
     * player cannot take it out of the world by breaking it.
     */
    public static final DeferredBlock<CreativeExitDoorBlock> CREATIVE_EXIT_DOOR = registerBlockOnly("creative_exit_door", CreativeExitDoorBlock::new,
            () -> stoneLike(MapColor.COLOR_PURPLE).strength(2.0F, 12.0F).noOcclusion().noLootTable());
    public static final DeferredBlock<DimensionUpdaterBlock> DIMENSION_UPDATER_CORE = registerBlock("dimension_updater_core", DimensionUpdaterBlock::new,
            () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> DIMENSION_FRAME = registerBlock("dimension_frame", MachineStructurePartBlock::new,
            () -> stoneLike(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> DIMENSION_AGRICULTURE_MODULE = registerBlock("dimension_agriculture_module", MachineStructurePartBlock::new,
            () -> stoneLike(MapColor.PLANT));

    /**
     * The candidate blocks are plain Block instances with stoneLike properties, so any behaviour
     * for them lives outside this class.
     */
    public static final DeferredBlock<Block> CANDIDATE_A_CLAUSE_SOCKET = registerBlock("candidate_a_clause_socket", Block::new, () -> stoneLike(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> CANDIDATE_A_VERB_RUNE = registerBlock("candidate_a_verb_rune", Block::new, () -> stoneLike(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> CANDIDATE_A_TARGET_RUNE = registerBlock("candidate_a_target_rune", Block::new, () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> CANDIDATE_A_RADIUS_RUNE = registerBlock("candidate_a_radius_rune", Block::new, () -> stoneLike(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> CANDIDATE_A_RATE_RUNE = registerBlock("candidate_a_rate_rune", Block::new, () -> stoneLike(MapColor.COLOR_ORANGE));
    public static final DeferredBlock<Block> CANDIDATE_A_OUTPUT_RUNE = registerBlock("candidate_a_output_rune", Block::new, () -> stoneLike(MapColor.COLOR_RED));

    public static final DeferredBlock<Block> CANDIDATE_B_VOID_JAW_CORE = registerBlock("candidate_b_void_jaw_core", Block::new, () -> stoneLike(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> CANDIDATE_B_UPPER_FANG = registerBlock("candidate_b_upper_fang", Block::new, () -> stoneLike(MapColor.TERRACOTTA_GRAY));
    public static final DeferredBlock<Block> CANDIDATE_B_LOWER_FANG = registerBlock("candidate_b_lower_fang", Block::new, () -> stoneLike(MapColor.TERRACOTTA_GRAY));
    public static final DeferredBlock<Block> CANDIDATE_B_SAMPLE_THROAT = registerBlock("candidate_b_sample_throat", Block::new, () -> stoneLike(MapColor.TERRACOTTA_BROWN));
    public static final DeferredBlock<Block> CANDIDATE_B_SORTING_GILL = registerBlock("candidate_b_sorting_gill", Block::new, () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> CANDIDATE_B_PRESSURE_LID = registerBlock("candidate_b_pressure_lid", Block::new, () -> stoneLike(MapColor.METAL));

    public static final DeferredBlock<Block> CANDIDATE_C_BOUNDARY_PIN = registerBlock("candidate_c_boundary_pin", Block::new, () -> stoneLike(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredBlock<Block> CANDIDATE_C_CORNER_CLAMP = registerBlock("candidate_c_corner_clamp", Block::new, () -> stoneLike(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> CANDIDATE_C_SPAN_ANCHOR = registerBlock("candidate_c_span_anchor", Block::new, () -> stoneLike(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> CANDIDATE_C_VOLUME_SEAM = registerBlock("candidate_c_volume_seam", Block::new, () -> stoneLike(MapColor.COLOR_LIGHT_GREEN));

    public static final DeferredBlock<Block> CANDIDATE_D_SURVEY_STAKE = registerBlock("candidate_d_survey_stake", Block::new, () -> stoneLike(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> CANDIDATE_D_FILL_NOZZLE = registerBlock("candidate_d_fill_nozzle", Block::new, () -> stoneLike(MapColor.COLOR_GREEN));
    public static final DeferredBlock<Block> CANDIDATE_D_CUT_SAW_FRAME = registerBlock("candidate_d_cut_saw_frame", Block::new, () -> stoneLike(MapColor.COLOR_RED));
    public static final DeferredBlock<Block> CANDIDATE_D_CARRY_CRADLE = registerBlock("candidate_d_carry_cradle", Block::new, () -> stoneLike(MapColor.COLOR_CYAN));
    public static final DeferredBlock<Block> CANDIDATE_D_MATERIAL_DOCK = registerBlock("candidate_d_material_dock", Block::new, () -> stoneLike(MapColor.COLOR_BROWN));

    /**
     * Immutable list of the 21 candidate handles: six A blocks, six B blocks, four C blocks and
     * five D blocks, in declaration order.
     */
    public static final List<DeferredBlock<? extends Block>> CANDIDATE_BLOCKS = List.of(
            CANDIDATE_A_CLAUSE_SOCKET, CANDIDATE_A_VERB_RUNE, CANDIDATE_A_TARGET_RUNE,
            CANDIDATE_A_RADIUS_RUNE, CANDIDATE_A_RATE_RUNE, CANDIDATE_A_OUTPUT_RUNE,
            CANDIDATE_B_VOID_JAW_CORE, CANDIDATE_B_UPPER_FANG, CANDIDATE_B_LOWER_FANG,
            CANDIDATE_B_SAMPLE_THROAT, CANDIDATE_B_SORTING_GILL, CANDIDATE_B_PRESSURE_LID,
            CANDIDATE_C_BOUNDARY_PIN, CANDIDATE_C_CORNER_CLAMP, CANDIDATE_C_SPAN_ANCHOR, CANDIDATE_C_VOLUME_SEAM,
            CANDIDATE_D_SURVEY_STAKE, CANDIDATE_D_FILL_NOZZLE, CANDIDATE_D_CUT_SAW_FRAME,
            CANDIDATE_D_CARRY_CRADLE, CANDIDATE_D_MATERIAL_DOCK);

    /**
     * Hardness -1 makes the block unbreakable by mining, and blast resistance 3,600,000 resists
     * explosions. It has no item and no loot, so it cannot be collected in normal play.
     */
    public static final DeferredBlock<Block> DIMENSION_SHELL = registerBlockOnly("dimension_shell", Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(-1.0F, 3_600_000.0F).sound(SoundType.DEEPSLATE).noLootTable());

    /**
     * Breaks instantly, has no collision or occlusion, and drops nothing. MapColor.NONE keeps it
     * from colouring maps, and PushReaction.DESTROY makes a piston break it rather than move it.
     * It has no item.
     */
    public static final DeferredBlock<ProjectionMarkerBlock> PROJECTION_MARKER = registerBlockOnly("projection_marker", ProjectionMarkerBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.NONE).instabreak().noCollision().noOcclusion().noLootTable().lightLevel(state -> 6).sound(SoundType.AMETHYST).pushReaction(PushReaction.DESTROY));

    /**
     * Default helper that queues the block and then a matching block item under the same name.
     */
    private static <B extends Block> DeferredBlock<B> registerBlock(
            String name,
            Function<BlockBehaviour.Properties, ? extends B> blockFactory,
            Supplier<BlockBehaviour.Properties> properties) {
        // The factory receives the Properties produced by the supplier when the block is built.
        // Because the supplier runs again for each block, chained calls such as noOcclusion never
        // leak between blocks.
        var block = BLOCKS.registerBlock(name, blockFactory, properties);
        // Queues an item that places this block, referring to it through the handle, so the block
        // must be queued first.
        ModItems.ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    /**
     * Queues only the block. It is used for blocks meant to appear in the world without an
     * inventory form.
     */
    private static <B extends Block> DeferredBlock<B> registerBlockOnly(
            String name,
            Function<BlockBehaviour.Properties, ? extends B> blockFactory,
            Supplier<BlockBehaviour.Properties> properties) {
        return BLOCKS.registerBlock(name, blockFactory, properties);
    }

    /**
     * Like registerBlock, but builds the item by hand so its stack size and name can be set.
     */
    private static <B extends Block> DeferredBlock<B> registerUnstackableBlock(
            String name,
            Function<BlockBehaviour.Properties, ? extends B> blockFactory,
            Supplier<BlockBehaviour.Properties> properties) {
        var block = BLOCKS.registerBlock(name, blockFactory, properties);
        // block.get() is called inside the item factory, so it runs only when the item is built,
        // after blocks are registered. stacksTo(1) caps the stack at one, and
        // useBlockDescriptionPrefix gives the item the block's translation key, so both display
        // the same name.
        ModItems.ITEMS.registerItem(name, itemProperties -> new BlockItem(block.get(), itemProperties.stacksTo(1).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Pairs the "na_su_mi" block with a NasumiItem. The block name and item name must be the same
     * string for the item to line up with the block, so both calls use the literal "na_su_mi".
     */
    private static DeferredBlock<NasumiBlock> registerNasumi() {
        var block = BLOCKS.registerBlock("na_su_mi", NasumiBlock::new,
                () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(2.0F, 12.0F).sound(SoundType.AMETHYST).noOcclusion().lightLevel(state -> 5));
        // As in registerUnstackableBlock, the block is looked up lazily inside the factory so that
        // it exists by the time the item is built.
        ModItems.ITEMS.registerItem("na_su_mi", properties -> new NasumiItem(block.get(), properties));
        return block;
    }

    /**
     * Shorthand for a door with no room feature. For example,
     * registerCreativeDoor("creative_door", 16) produces a door with interior size 16 and
     * CreativeRoomFeature.NONE.
     */
    private static DeferredBlock<CreativeDoorBlock> registerCreativeDoor(String name, int interiorSize) {
        return registerCreativeDoor(name, interiorSize, CreativeRoomFeature.NONE);
    }

    /**
     * The lambda captures interiorSize and roomFeature, so each registered door keeps its own pair
     * of values. Every door gets a block item through registerBlock and the same purple stoneLike
     * base with strength 2.0/12.0 and no occlusion.
     */
    private static DeferredBlock<CreativeDoorBlock> registerCreativeDoor(String name, int interiorSize, CreativeRoomFeature roomFeature) {
        return registerBlock(name,
                properties -> new CreativeDoorBlock(properties, interiorSize, roomFeature),
                () -> stoneLike(MapColor.COLOR_PURPLE).strength(2.0F, 12.0F).noOcclusion());
    }

    /**
     * Common base for most blocks here: hardness 1.5, blast resistance 6.0, stone sound, and drops
     * only when mined with the correct tool. It returns a new Properties on every call, so callers
     * can chain further settings without affecting other blocks.
     */
    private static BlockBehaviour.Properties stoneLike(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(1.5F, 6.0F).sound(SoundType.STONE).requiresCorrectToolForDrops();
    }

    /**
     * Private constructor because the class holds only static registration state and is never
     * instantiated.
     */
    private ModBlocks() {
    }
}
