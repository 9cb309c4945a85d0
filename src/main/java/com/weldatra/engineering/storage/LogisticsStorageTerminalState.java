/*
 * Carries everything a terminal screen shows: the core position, warehouse id, structure size,
 * capacity figures, a revision number and one page of rows. The stream codec writes and reads
 * these fields in one fixed order. decode must read exactly the sequence encode writes, so adding
 * or moving a field means changing both methods together. Decoding rebuilds the page and the state
 * through their canonical constructors, so a received state passes the same range checks as one
 * built locally.
 */
package com.weldatra.engineering.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Terminal state: structure metrics plus one page of at most 54 rows. */
public record LogisticsStorageTerminalState(
    BlockPos corePos,
    UUID warehouseId,
    boolean structureComplete,
    int xSize,
    int ySize,
    int zSize,
    int storageMatrices,
    long keyCapacity,
    long usedKeyCapacity,
    boolean overCapacity,
    long revision,
    LogisticsStorageTerminalPage page) {
  /**
   * Written by hand because the record has more fields than a composite codec would group, and the
   * rows need a bounded count.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsStorageTerminalState>
      STREAM_CODEC =
          new StreamCodec<>() {
            @Override
            public LogisticsStorageTerminalState decode(RegistryFriendlyByteBuf buffer) {
              BlockPos corePos = BlockPos.STREAM_CODEC.decode(buffer);
              UUID warehouseId = buffer.readUUID();
              boolean structureComplete = buffer.readBoolean();
              int xSize = buffer.readVarInt();
              int ySize = buffer.readVarInt();
              int zSize = buffer.readVarInt();
              int matrices = buffer.readVarInt();
              long capacity = buffer.readVarLong();
              long used = buffer.readVarLong();
              boolean overCapacity = buffer.readBoolean();
              long revision = buffer.readVarLong();
              // Uses the same 96-character limit as encode, so a longer incoming query makes
              // readUtf fail.
              String query = buffer.readUtf(LogisticsStorageTerminalPage.MAX_QUERY_LENGTH);
              LogisticsStorageTerminalPage.Sort sort =
                  buffer.readEnum(LogisticsStorageTerminalPage.Sort.class);
              int page = buffer.readVarInt();
              int pageCount = buffer.readVarInt();
              int totalRows = buffer.readVarInt();
              int rowCount = buffer.readVarInt();
              // The count is checked before the list is allocated, so a received count can never
              // size the list beyond 54 entries.
              if (rowCount < 0 || rowCount > LogisticsStorageTerminalPage.PAGE_SIZE) {
                throw new IllegalArgumentException("Warehouse terminal row count exceeds page limit");
              }
              List<LogisticsStorageTerminalPage.Row> rows = new ArrayList<>(rowCount);
              for (int index = 0; index < rowCount; index++) {
                // The optional codec can decode an empty stack, but the Row constructor then
                // rejects it.
                ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                StorageAmounts amounts =
                    new StorageAmounts(
                        buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong());
                rows.add(new LogisticsStorageTerminalPage.Row(stack, amounts));
              }
              // The page constructor rechecks page, pageCount and totalRows against the decoded
              // rows.
              return new LogisticsStorageTerminalState(
                  corePos,
                  warehouseId,
                  structureComplete,
                  xSize,
                  ySize,
                  zSize,
                  matrices,
                  capacity,
                  used,
                  overCapacity,
                  revision,
                  new LogisticsStorageTerminalPage(
                      query, sort, page, pageCount, totalRows, rows));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, LogisticsStorageTerminalState state) {
              BlockPos.STREAM_CODEC.encode(buffer, state.corePos());
              buffer.writeUUID(state.warehouseId());
              buffer.writeBoolean(state.structureComplete());
              buffer.writeVarInt(state.xSize());
              buffer.writeVarInt(state.ySize());
              buffer.writeVarInt(state.zSize());
              buffer.writeVarInt(state.storageMatrices());
              buffer.writeVarLong(state.keyCapacity());
              buffer.writeVarLong(state.usedKeyCapacity());
              buffer.writeBoolean(state.overCapacity());
              buffer.writeVarLong(state.revision());
              // Page queries are already cut to 96 characters, so this limit holds for any page
              // that passed its constructor.
              buffer.writeUtf(state.page().query(), LogisticsStorageTerminalPage.MAX_QUERY_LENGTH);
              buffer.writeEnum(state.page().sort());
              buffer.writeVarInt(state.page().page());
              buffer.writeVarInt(state.page().pageCount());
              buffer.writeVarInt(state.page().totalRows());
              // The row count goes before the rows so decode knows how many entries to read.
              buffer.writeVarInt(state.page().rows().size());
              for (LogisticsStorageTerminalPage.Row row : state.page().rows()) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, row.stack());
                buffer.writeVarLong(row.amounts().available());
                buffer.writeVarLong(row.amounts().reserved());
                buffer.writeVarLong(row.amounts().inTransit());
              }
            }
          };

  public LogisticsStorageTerminalState {
    Objects.requireNonNull(corePos, "corePos");
    Objects.requireNonNull(warehouseId, "warehouseId");
    Objects.requireNonNull(page, "page");
    // Only non-negativity is checked; usedKeyCapacity is not compared with keyCapacity.
    if (xSize < 0 || ySize < 0 || zSize < 0 || storageMatrices < 0 || keyCapacity < 0L
        || usedKeyCapacity < 0L || revision < 0L) {
      throw new IllegalArgumentException("Warehouse terminal state cannot contain negative metrics");
    }
  }
}
