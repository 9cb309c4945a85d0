// Stand-in for Minecraft's Blocks (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    /**
     * Air is a plain Block here rather than Minecraft's AirBlock, and blocks made by plain get
     * default properties with no strength, sound or state properties of their own.
     */
    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable());
    public static final Block STONE = plain("stone");
    public static final Block GRANITE = plain("granite");
    public static final Block POLISHED_ANDESITE = plain("polished_andesite");
    public static final Block GRASS_BLOCK = plain("grass_block");
    public static final Block DIRT = plain("dirt");
    public static final Block COARSE_DIRT = plain("coarse_dirt");
    public static final Block PODZOL = plain("podzol");
    public static final Block ROOTED_DIRT = plain("rooted_dirt");
    public static final Block COBBLESTONE = plain("cobblestone");
    public static final Block OAK_PLANKS = plain("oak_planks");
    public static final Block SPRUCE_PLANKS = plain("spruce_planks");
    public static final Block SAND = plain("sand");
    public static final Block OAK_LOG = plain("oak_log");
    public static final Block BIRCH_LOG = plain("birch_log");
    public static final Block GLASS = register("glass", Block::new, Properties.of().noOcclusion());
    public static final Block CUT_SANDSTONE = plain("cut_sandstone");
    public static final Block RED_BED = register("red_bed", BedBlock::new, Properties.of().noOcclusion());
    public static final Block GOLD_BLOCK = plain("gold_block");
    public static final Block IRON_BLOCK = plain("iron_block");
    public static final Block BOOKSHELF = plain("bookshelf");
    public static final Block OBSIDIAN = plain("obsidian");
    public static final Block TORCH = register("torch", Block::new, Properties.of().noCollision());
    public static final Block WALL_TORCH = register("wall_torch", HorizontalDirectionalBlock::new, Properties.of().noCollision());
    public static final Block FIRE = register("fire", BaseFireBlock::new, Properties.of().noCollision().replaceable());
    public static final Block OAK_STAIRS = register("oak_stairs", StairBlock::new, Properties.of());
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of());
    public static final Block REDSTONE_WIRE = register("redstone_wire", RedStoneWireBlock::new, Properties.of().noCollision());
    public static final Block DIAMOND_BLOCK = plain("diamond_block");
    public static final Block CRAFTING_TABLE = plain("crafting_table");
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollision().instabreak());
    public static final Block FARMLAND = plain("farmland");
    public static final Block DARK_OAK_SIGN = register("dark_oak_sign", Block::new, Properties.of().noCollision());
    public static final Block LEVER = register("lever", LeverBlock::new, Properties.of().noCollision());
    public static final Block IRON_DOOR = register("iron_door", p -> new DoorBlock(BlockSetType.IRON, p), Properties.of().noOcclusion());
    /**
     * Uses the oak block set type, whereas Minecraft gives the dark oak door its own dark oak set
     * type.
     */
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", p -> new DoorBlock(BlockSetType.OAK, p), Properties.of().noOcclusion());
    public static final Block REDSTONE_TORCH = register("redstone_torch", Block::new, Properties.of().noCollision());
    public static final Block NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, Properties.of().noCollision());
    public static final Block REPEATER = register("repeater", RepeaterBlock::new, Properties.of());
    public static final Block STONE_BRICKS = plain("stone_bricks");
    public static final Block CHISELED_STONE_BRICKS = plain("chiseled_stone_bricks");
    public static final Block GLASS_PANE = register("glass_pane", Block::new, Properties.of().noOcclusion());
    /**
     * Only carries an age property; unlike Minecraft's nether wart and sweet berry bush, it never
     * ticks or grows.
     */
    public static final Block NETHER_WART = register("nether_wart", aged(BlockStateProperties.AGE_3), Properties.of().noCollision());
    public static final Block END_PORTAL = register("end_portal", EndPortalBlock::new, Properties.of().noCollision());
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new, Properties.of().lightLevel(s -> s.getValue(RedstoneLampBlock.LIT) ? 15 : 0));
    /**
     * Cocoa here has only an age of 0 to 2 and no facing property, unlike Minecraft's cocoa block.
     */
    public static final Block COCOA = register("cocoa", aged(IntegerProperty.create("age", 0, 2)), Properties.of().noOcclusion());
    public static final Block EMERALD_BLOCK = plain("emerald_block");
    /**
     * The comparator, hopper and piston head are plain blocks with no facing or other state here,
     * unlike their Minecraft classes.
     */
    public static final Block COMPARATOR = plain("comparator");
    public static final Block HOPPER = plain("hopper");
    public static final Block BARRIER = plain("barrier");
    public static final Block LIGHT = register("light", Block::new, Properties.of().noCollision().replaceable());
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", StairBlock::new, Properties.of());
    public static final Block PISTON_HEAD = plain("piston_head");
    /**
     * A fixed bottom-half shape with no slab type or waterlogged state, unlike Minecraft's
     * SlabBlock.
     */
    public static final Block OAK_SLAB = register("oak_slab", p -> new Block(p) {
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos pos, CollisionContext c) { return box(0, 0, 0, 16, 8, 16); }
    }, Properties.of());
    public static final Block DIRT_PATH = plain("dirt_path");
    public static final Block COMPOSTER = plain("composter");
    public static final Block BARREL = plain("barrel");
    public static final Block LANTERN = plain("lantern");
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", aged(BlockStateProperties.AGE_3), Properties.of().noCollision());
    public static final Block COPPER_BLOCK = plain("copper_block");
    public static final Block CUT_COPPER = plain("cut_copper");
    public static final Block DEEPSLATE_BRICKS = plain("deepslate_bricks");
    public static final Block DEEPSLATE_TILES = plain("deepslate_tiles");
    public static final Block POLISHED_DEEPSLATE = plain("polished_deepslate");
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluid.WATER, p), Properties.of().noCollision().replaceable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluid.LAVA, p), Properties.of().noCollision().replaceable().lightLevel(s -> 15));

    private Blocks() {}

    private static Block plain(String name) { return register(name, Block::new, Properties.of()); }

    private static Function<Properties, Block> aged(IntegerProperty age) {
        return p -> new Block(p) {
            @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(age); }
        };
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }
}
