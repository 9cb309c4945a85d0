/*
 * Exposes the storage core's authority to NeoForge's transfer API as indexed item slots. There is
 * one slot per stored key, sorted by the key's string form, plus a trailing empty slot for new
 * items while the structure is complete, not over capacity and below its key capacity. Inserts and
 * extracts first simulate against the authority. They then record a snapshot of its contents in
 * the transaction and commit the simulated amount, so an aborted transaction restores the snapshot
 * through revertToSnapshot. Indices are recomputed from the current keys on every call, so one
 * index can name a different resource after the contents change.
 */
package com.weldatra.engineering.storage;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** NeoForge transfer adapter with transactional rollback through storage snapshots. */
public final class LogisticsStorageResourceHandler
    extends SnapshotJournal<Map<StorageKey, StorageAmounts>> implements ResourceHandler<ItemResource> {
  private final LogisticsStorageCoreBlockEntity core;

  public LogisticsStorageResourceHandler(LogisticsStorageCoreBlockEntity core) {
    this.core = Objects.requireNonNull(core, "core");
  }

  @Override
  public int size() {
    int visible = visibleKeys().size();
    // The extra insertion slot sits at index visible; the MAX_VALUE check keeps visible + 1 from
    // overflowing.
    return canExposeInsertionSlot() && visible < Integer.MAX_VALUE ? visible + 1 : visible;
  }

  @Override
  public ItemResource getResource(int index) {
    List<StorageKey> keys = visibleKeys();
    // The insertion slot and out-of-range indices both report EMPTY.
    return index >= 0 && index < keys.size() ? keys.get(index).resource() : ItemResource.EMPTY;
  }

  @Override
  public long getAmountAsLong(int index) {
    List<StorageKey> keys = visibleKeys();
    return index >= 0 && index < keys.size() ? core.authority().amount(keys.get(index)) : 0L;
  }

  @Override
  public long getCapacityAsLong(int index, ItemResource resource) {
    // Valid slots report unbounded capacity; real limits come from the authority's simulated
    // insert.
    return isValid(index, resource) ? Long.MAX_VALUE : 0L;
  }

  @Override
  public boolean isValid(int index, ItemResource resource) {
    if (resource == null || resource.isEmpty() || index < 0 || index >= size()) {
      return false;
    }
    List<StorageKey> keys = visibleKeys();
    // Any non-empty resource is valid at the trailing insertion slot, while an existing slot
    // accepts only its own resource.
    return index >= keys.size() || keys.get(index).resource().equals(resource);
  }

  @Override
  public int insert(
      int index,
      ItemResource resource,
      int amount,
      TransactionContext transaction) {
    TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
    // After the slot check, insertion goes to the whole storage through the indexless insert, not
    // to one slot.
    if (amount == 0 || !core.structureComplete() || !isValid(index, resource)) {
      return 0;
    }
    return insert(resource, amount, transaction);
  }

  @Override
  public int insert(ItemResource resource, int amount, TransactionContext transaction) {
    TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
    if (amount == 0 || !core.structureComplete()) {
      return 0;
    }
    StorageKey key = new StorageKey(resource);
    // Simulating first means a snapshot is taken only when something will change, and the commit
    // asks for exactly the simulated amount.
    long accepted = core.authority().insert(key, amount, StorageInterface.Action.SIMULATE);
    if (accepted <= 0L) {
      return 0;
    }
    // Must run before the commit so the journal holds the pre-change contents for rollback.
    updateSnapshots(transaction);
    return (int) core.authority().insert(key, accepted, StorageInterface.Action.COMMIT);
  }

  @Override
  public int extract(
      int index,
      ItemResource resource,
      int amount,
      TransactionContext transaction) {
    TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
    List<StorageKey> keys = visibleKeys();
    // The trailing insertion slot lies at keys.size(), so it is out of range for extraction.
    if (amount == 0 || index < 0 || index >= keys.size()) {
      return 0;
    }
    StorageKey key = keys.get(index);
    // Extracts only if the resource still matches the key currently at that index.
    return key.resource().equals(resource) ? extract(resource, amount, transaction) : 0;
  }

  @Override
  public int extract(ItemResource resource, int amount, TransactionContext transaction) {
    TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
    // Unlike insertion, extraction does not require a complete structure.
    if (amount == 0) {
      return 0;
    }
    StorageKey key = new StorageKey(resource);
    long extracted = core.authority().extract(key, amount, StorageInterface.Action.SIMULATE);
    if (extracted <= 0L) {
      return 0;
    }
    updateSnapshots(transaction);
    return (int) core.authority().extract(key, extracted, StorageInterface.Action.COMMIT);
  }

  @Override
  protected Map<StorageKey, StorageAmounts> createSnapshot() {
    return core.authority().snapshot();
  }

  @Override
  protected void revertToSnapshot(Map<StorageKey, StorageAmounts> snapshot) {
    core.authority().restore(snapshot);
  }

  private List<StorageKey> visibleKeys() {
    // Sorting by string gives a repeatable index order as long as the key set does not change.
    return core.authority().keys().stream()
        .sorted(Comparator.comparing(StorageKey::toString))
        .toList();
  }

  private boolean canExposeInsertionSlot() {
    // All three conditions must hold for the extra insertion slot to appear in size().
    return core.structureComplete()
        && !core.overCapacity()
        && core.authority().usedKeyCapacity() < core.authority().keyCapacity();
  }
}
