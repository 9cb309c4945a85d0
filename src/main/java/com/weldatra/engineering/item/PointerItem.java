/*
 * Lets a player link a Collector Prism to a Crystal Core in two clicks. Clicking a collector
 * stores its position, dimension and id in the held stack's custom data; clicking a core then
 * checks that selection against the live world before calling bindCore. Sneak-clicking either
 * block clears links and the stored selection instead. All changes happen on the server, and
 * outcomes are reported as overlay messages, with a particle line drawn between the two blocks on
 * a successful link.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.etg.CollectorCoreLinkRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Player-held binder between one Collector identity and one Crystal Core. */
public final class PointerItem extends Item {
  private static final String TAG_SELECTED = "CollectorSelected";
  private static final String TAG_X = "CollectorX";
  private static final String TAG_Y = "CollectorY";
  private static final String TAG_Z = "CollectorZ";
  private static final String TAG_DIMENSION = "CollectorDimension";
  private static final String TAG_COLLECTOR_ID = "CollectorId";

  public PointerItem(Properties properties) {
    // Stack size is forced to one, so a stored selection always belongs to a single pointer.
    super(properties.stacksTo(1));
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    BlockEntity target = context.getLevel().getBlockEntity(context.getClickedPos());
    if (!(target instanceof CollectorPrismBlockEntity)
        && !(target instanceof CrystalCoreBlockEntity)) {
      // Any other block passes, leaving the click to other handlers.
      return InteractionResult.PASS;
    }
    if (context.getLevel().isClientSide()) {
      return InteractionResult.CONSUME;
    }
    ServerLevel level = (ServerLevel) context.getLevel();
    Player player = context.getPlayer();
    ItemStack stack = context.getItemInHand();
    // Sneaking clears instead of selecting or binding; with a null player this branch is never
    // taken.
    if (player != null && player.isSecondaryUseActive()) {
      return clear(level, target, stack, player);
    }
    if (target instanceof CollectorPrismBlockEntity collector) {
      // Selecting a collector overwrites any earlier selection on this stack.
      storeSelection(stack, level, collector);
      send(player, "message.etg_engineering.pointer.collector_selected",
          collector.getBlockPos().getX(), collector.getBlockPos().getY(),
          collector.getBlockPos().getZ());
      play(level, collector.getBlockPos(), 1.25F);
      return InteractionResult.SUCCESS_SERVER;
    }
    return bind(level, (CrystalCoreBlockEntity) target, stack, player);
  }

  public static Optional<Selection> selection(ItemStack stack) {
    CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
        .copyTag();
    if (!tag.getBooleanOr(TAG_SELECTED, false)) {
      return Optional.empty();
    }
    String dimension = tag.getStringOr(TAG_DIMENSION, "");
    // tryParse returns null on malformed text instead of throwing.
    if (Identifier.tryParse(dimension) == null) {
      return Optional.empty();
    }
    try {
      // A missing or malformed id makes fromString throw IllegalArgumentException, which is caught
      // below and treated as no selection.
      UUID collectorId = UUID.fromString(tag.getStringOr(TAG_COLLECTOR_ID, ""));
      return Optional.of(new Selection(new BlockPos(tag.getIntOr(TAG_X, 0),
          tag.getIntOr(TAG_Y, 0), tag.getIntOr(TAG_Z, 0)), dimension, collectorId));
    } catch (IllegalArgumentException exception) {
      return Optional.empty();
    }
  }

  /**
   * Every branch returns SUCCESS_SERVER, so a refused link still consumes the click; the order of
   * the checks decides which message the player sees.
   */
  private static InteractionResult bind(ServerLevel level, CrystalCoreBlockEntity core,
      ItemStack stack, Player player) {
    Selection selection = selection(stack).orElse(null);
    if (selection == null) {
      send(player, "message.etg_engineering.pointer.select_collector_first");
      return InteractionResult.SUCCESS_SERVER;
    }
    // Dimensions are compared as identifier strings; a selection from another dimension can never
    // be bound here, so it is discarded.
    if (!selection.dimension().equals(level.dimension().identifier().toString())) {
      clearSelection(stack);
      send(player, "message.etg_engineering.pointer.dimension_mismatch");
      return InteractionResult.SUCCESS_SERVER;
    }
    // The collector must be loaded and still be a Collector Prism with the stored id, so a
    // different collector placed at the same spot fails. These failures drop the selection, while
    // the range and path failures below keep it, allowing a retry once the layout changes.
    if (!level.isLoaded(selection.pos())
        || !(level.getBlockEntity(selection.pos()) instanceof CollectorPrismBlockEntity collector)
        || !collector.collectorId().equals(selection.collectorId())) {
      clearSelection(stack);
      send(player, "message.etg_engineering.pointer.collector_missing");
      return InteractionResult.SUCCESS_SERVER;
    }
    BlockPos corePos = core.getBlockPos();
    if (!CollectorCoreLinkRules.withinRange(selection.pos(), corePos)) {
      send(player, "message.etg_engineering.pointer.out_of_range");
      return InteractionResult.SUCCESS_SERVER;
    }
    // The path is checked against the current world state.
    if (!CollectorCoreLinkRules.hasConnectedEmptyPath(level, selection.pos(), corePos)) {
      send(player, "message.etg_engineering.pointer.path_blocked");
      return InteractionResult.SUCCESS_SERVER;
    }

    // The link is stored on the collector, and the selection is consumed, so the next core click
    // needs a fresh collector choice.
    collector.bindCore(corePos);
    clearSelection(stack);
    send(player, "message.etg_engineering.pointer.linked", selection.pos().getX(),
        selection.pos().getY(), selection.pos().getZ(), corePos.getX(), corePos.getY(),
        corePos.getZ());
    playBindingAnimation(level, selection.pos(), corePos);
    return InteractionResult.SUCCESS_SERVER;
  }

  private static InteractionResult clear(ServerLevel level, BlockEntity target,
      ItemStack stack, Player player) {
    boolean clearedBinding = false;
    if (target instanceof CollectorPrismBlockEntity collector) {
      // Sneak-clicking a collector always clears its link, but it counts as cleared only if one
      // was set.
      clearedBinding = collector.boundCorePos().isPresent();
      collector.clearBoundCore();
    } else if (target instanceof CrystalCoreBlockEntity core) {
      Selection selection = selection(stack).orElse(null);
      // On a core, the link is cleared only when the held selection still names the loaded
      // collector that is currently bound to this very core.
      if (selection != null
          && selection.dimension().equals(level.dimension().identifier().toString())
          && level.isLoaded(selection.pos())
          && level.getBlockEntity(selection.pos())
              instanceof CollectorPrismBlockEntity collector
          && collector.collectorId().equals(selection.collectorId())
          && collector.isBoundTo(core.getBlockPos())) {
        collector.clearBoundCore();
        clearedBinding = true;
      }
    }
    // This is read before clearSelection wipes it, so the message can report whether a selection
    // existed.
    boolean clearedSelection = selection(stack).isPresent();
    clearSelection(stack);
    send(player, clearedBinding || clearedSelection ? "message.etg_engineering.pointer.cleared"
        : "message.etg_engineering.pointer.nothing_to_clear");
    play(level, target.getBlockPos(), clearedBinding ? 0.7F : 0.9F);
    return InteractionResult.SUCCESS_SERVER;
  }

  private static void storeSelection(ItemStack stack, ServerLevel level,
      CollectorPrismBlockEntity collector) {
    BlockPos pos = collector.getBlockPos();
    // These six keys are the ones selection reads and clearSelection removes; other custom data on
    // the stack is left untouched.
    CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
      tag.putBoolean(TAG_SELECTED, true);
      tag.putInt(TAG_X, pos.getX());
      tag.putInt(TAG_Y, pos.getY());
      tag.putInt(TAG_Z, pos.getZ());
      tag.putString(TAG_DIMENSION, level.dimension().identifier().toString());
      tag.putString(TAG_COLLECTOR_ID, collector.collectorId().toString());
    });
  }

  private static void clearSelection(ItemStack stack) {
    CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
      tag.remove(TAG_SELECTED);
      tag.remove(TAG_X);
      tag.remove(TAG_Y);
      tag.remove(TAG_Z);
      tag.remove(TAG_DIMENSION);
      tag.remove(TAG_COLLECTOR_ID);
    });
  }

  private static void playBindingAnimation(ServerLevel level, BlockPos collectorPos,
      BlockPos corePos) {
    Vec3 start = Vec3.atCenterOf(collectorPos).add(0.0D, 0.55D, 0.0D);
    Vec3 end = Vec3.atCenterOf(corePos);
    Vec3 delta = end.subtract(start);
    // Gives about six particles per block, with at least 12; the inclusive loop adds one more
    // point, so a 5-block line gets 31 points and a 1-block line gets 13.
    int particles = Math.max(12, (int) Math.ceil(delta.length() * 6.0D));
    for (int index = 0; index <= particles; index++) {
      Vec3 point = start.add(delta.scale((double) index / particles));
      level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, 0.015D,
          0.015D, 0.015D, 0.0D);
    }
    play(level, collectorPos, 1.45F);
    play(level, corePos, 1.7F);
  }

  private static void play(ServerLevel level, BlockPos pos, float pitch) {
    // A null player excludes no listener, so the user hears the chime too.
    level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
        0.55F, pitch);
  }

  private static void send(Player player, String key, Object... args) {
    if (player != null) {
      player.sendOverlayMessage(Component.translatable(key, args));
    }
  }

  public record Selection(BlockPos pos, String dimension, UUID collectorId) {
    public Selection {
      // Stored as an immutable position, so a mutable BlockPos passed in cannot change the
      // selection afterwards.
      pos = pos.immutable();
    }
  }
}
