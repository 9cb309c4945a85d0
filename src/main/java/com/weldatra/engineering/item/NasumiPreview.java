/*
 * Builds and parses an NBT preview of a snapshot. The block grid is reduced to at most 32 samples
 * per axis, and each sample takes the non-air cell nearest its center. The result is stored as a
 * block-state palette plus a bit-packed code array. create picks the finest stride whose encoded
 * tag fits the 64 KiB budget, while read checks every size, count and code against the same limits
 * before returning an immutable Preview. Tags without schema 2 are read as an older color grid,
 * and the bit layout written by createAtStride must stay in step with unpack.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.ProjectionCapacity;
import com.weldatra.engineering.world.NasumiSavedData;
import com.mojang.serialization.DataResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Encodes and decodes a downsampled block-state preview of a Na Sumeru snapshot. */
public final class NasumiPreview {
  public static final String TAG = "Preview";
  public static final int SCHEMA = 2;
  /**
   * First target for samples per axis; create may go coarser than this but never finer.
   */
  public static final int MAX_SAMPLE_AXIS = 32;
  /**
   * Byte budget for the NBT-encoded tag, enforced by create when writing and again by read.
   */
  public static final int MAX_ENCODED_BYTES = 64 * 1024;
  /**
   * 32768 cells, the largest detailed cube read accepts.
   */
  private static final int MAX_SAMPLE_CELLS = 32 * 32 * 32;

  private NasumiPreview() {}

  /** The level and anchor are unused; the preview depends only on the snapshot. */
  public static CompoundTag create(NasumiSavedData.Snapshot snapshot, ServerLevel level,
      BlockPos minimum) {
    return create(snapshot);
  }

  /** Samples the snapshot, doubling the stride until the encoded tag fits the byte budget. */
  public static CompoundTag create(NasumiSavedData.Snapshot snapshot) {
    if (!snapshot.isStructurallyValid()) {
      throw new IllegalArgumentException("Invalid Na Sumeru snapshot");
    }
    final int sourceLimit =
        Math.max(snapshot.xSize(), Math.max(snapshot.ySize(), snapshot.zSize()));
    // The starting stride is the ceiling of the longest axis over 32, so the first attempt already
    // has at most 32 samples per axis; a 100-block axis starts at stride 4, giving 25 samples.
    int stride = Math.max(1, (sourceLimit + MAX_SAMPLE_AXIS - 1) / MAX_SAMPLE_AXIS);
    while (true) {
      CompoundTag candidate = createAtStride(snapshot, stride);
      if (encodedSize(candidate) <= MAX_ENCODED_BYTES) {
        return candidate;
      }
      // At a stride equal to the longest axis, every axis has one sample, so nothing coarser
      // exists; a 100-block axis tries 4, 8, 16, 32 and 64, then is capped at 100.
      if (stride >= sourceLimit) {
        throw new IllegalArgumentException("A single preview state exceeds the byte budget");
      }
      stride = Math.min(sourceLimit, stride * 2);
    }
  }

  private static CompoundTag createAtStride(NasumiSavedData.Snapshot snapshot, int stride) {
    // Sample counts are ceilings, so a partial block at the far edge still gets a sample: 100
    // cells at stride 8 give 13.
    final int sampleX = (snapshot.xSize() + stride - 1) / stride;
    final int sampleY = (snapshot.ySize() + stride - 1) / stride;
    final int sampleZ = (snapshot.zSize() + stride - 1) / stride;
    BlockState[] representatives = new BlockState[sampleX * sampleY * sampleZ];
    Arrays.fill(representatives, Blocks.AIR.defaultBlockState());
    double[] representativeDistance = new double[representatives.length];
    Arrays.fill(representativeDistance, Double.POSITIVE_INFINITY);
    for (NasumiSavedData.Cell cell : snapshot.cells()) {
      // Air never competes, so a sample stays air only when none of its cells holds a block.
      if (cell.state().isAir()) {
        continue;
      }
      // Cells are mapped by scaling the coordinate rather than dividing by the stride, which keeps
      // the index below the sample count; with 100 cells and 25 samples, x = 99 lands in sample
      // 24.
      final int sx = cell.x() * sampleX / snapshot.xSize();
      final int sy = cell.y() * sampleY / snapshot.ySize();
      final int sz = cell.z() * sampleZ / snapshot.zSize();
      // Squared distance from the cell center to its sample's center, in sample units; the closest
      // cell represents the sample, and on a tie the later cell wins because of the <= test.
      final double dx = (cell.x() + 0.5D) * sampleX / snapshot.xSize() - sx - 0.5D;
      final double dy = (cell.y() + 0.5D) * sampleY / snapshot.ySize() - sy - 0.5D;
      final double dz = (cell.z() + 0.5D) * sampleZ / snapshot.zSize() - sz - 0.5D;
      final double distance = dx * dx + dy * dy + dz * dz;
      // X varies fastest, then Z, then Y; stateAt, colorAt and read use the same order.
      final int index = (sy * sampleZ + sz) * sampleX + sx;
      if (distance <= representativeDistance[index]) {
        representatives[index] = cell.state();
        representativeDistance[index] = distance;
      }
    }

    // Air is code zero, so an absent bit range decodes directly to a void sample.
    Map<BlockState, Integer> palette = new LinkedHashMap<>();
    palette.put(Blocks.AIR.defaultBlockState(), 0);
    int[] indices = new int[representatives.length];
    for (int i = 0; i < representatives.length; i++) {
      // Each new state takes the next free code, and LinkedHashMap keeps insertion order, so
      // walking keySet below lists every state at the index of its code.
      indices[i] = palette.computeIfAbsent(representatives[i], ignored -> palette.size());
    }
    final int bits = bitsFor(palette.size());
    byte[] packed = new byte[(indices.length * bits + 7) / 8];
    for (int i = 0; i < indices.length; i++) {
      for (int bit = 0; bit < bits; bit++) {
        if ((indices[i] & (1 << bit)) != 0) {
          // Bit b of sample i sits at bit address i * bits + b, least significant first in each
          // byte; with 3 bits, sample 2 uses bits 6 and 7 of byte 0 and bit 0 of byte 1.
          int address = i * bits + bit;
          packed[address >>> 3] |= (byte) (1 << (address & 7));
        }
      }
    }
    ListTag encodedPalette = new ListTag();
    for (BlockState state : palette.keySet()) {
      Tag encodedState =
          BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow();
      encodedPalette.add(encodedState);
    }

    CompoundTag tag = new CompoundTag();
    tag.putInt("Schema", SCHEMA);
    tag.putInt("XSize", snapshot.xSize());
    tag.putInt("YSize", snapshot.ySize());
    tag.putInt("ZSize", snapshot.zSize());
    tag.putInt("SampleX", sampleX);
    tag.putInt("SampleY", sampleY);
    tag.putInt("SampleZ", sampleZ);
    tag.put("Palette", encodedPalette);
    tag.putInt("Bits", bits);
    tag.putByteArray("States", packed);
    return tag;
  }

  public static boolean isDetailed(CompoundTag tag) {
    // A missing Schema reads as 0, so only tags carrying schema 2 count as detailed.
    return tag.getIntOr("Schema", 0) == SCHEMA;
  }

  /** Parses a schema-2 cube, or the legacy color grid of schema 1 and earlier. */
  public static Optional<Preview> read(CompoundTag tag) {
    final int xSize = tag.getIntOr("XSize", 0);
    final int ySize = tag.getIntOr("YSize", 0);
    final int zSize = tag.getIntOr("ZSize", 0);
    final int sampleX = tag.getIntOr("SampleX", 0);
    final int sampleY = tag.getIntOr("SampleY", 0);
    final int sampleZ = tag.getIntOr("SampleZ", 0);
    final boolean detailed = isDetailed(tag);
    // Legacy color grids allow at most 12 samples per axis, and detailed cubes allow 32.
    final int maximumAxis = detailed ? MAX_SAMPLE_AXIS : 12;
    // Any failure here, including an oversized tag, yields an empty result instead of an
    // exception.
    if (!ProjectionCapacity.acceptsDimensions(xSize, ySize, zSize) || sampleX < 1 || sampleY < 1
        || sampleZ < 1 || sampleX > maximumAxis || sampleY > maximumAxis || sampleZ > maximumAxis
        || sampleX > xSize || sampleY > ySize || sampleZ > zSize
        || encodedSize(tag) > MAX_ENCODED_BYTES) {
      return Optional.empty();
    }
    final int sampleCount = sampleX * sampleY * sampleZ;
    if (!detailed) {
      // A schema above 1 that is not 2 is not a known format, so it is rejected instead of being
      // read as colors.
      if (tag.getIntOr("Schema", 0) > 1) {
        return Optional.empty();
      }
      int[] colors = tag.getIntArray("Colors").orElse(null);
      // A legacy preview gets an empty palette and zero bits, which is what makes
      // Preview.detailed() false.
      return colors == null || colors.length != sampleCount ? Optional.empty() : Optional.of(
          new Preview(xSize, ySize, zSize, sampleX, sampleY, sampleZ, colors, List.of(),
              new byte[0], 0));
    }

    // A cube holds at most one state per sample plus air, so a longer palette is rejected.
    if (!(tag.get("Palette") instanceof ListTag encodedPalette) || encodedPalette.isEmpty()
        || encodedPalette.size() > sampleCount + 1 || sampleCount > MAX_SAMPLE_CELLS) {
      return Optional.empty();
    }
    final int bits = tag.getIntOr("Bits", 0);
    byte[] states = tag.getByteArray("States").orElse(null);
    // Bits and byte length must match exactly what createAtStride writes for this palette size and
    // sample count.
    if (bits != bitsFor(encodedPalette.size()) || states == null
        || states.length != (sampleCount * bits + 7) / 8) {
      return Optional.empty();
    }
    List<BlockState> palette = new ArrayList<>(encodedPalette.size());
    for (Tag encoded : encodedPalette) {
      DataResult<BlockState> parsed = BlockState.CODEC.parse(NbtOps.INSTANCE, encoded);
      if (parsed.error().isPresent() || parsed.result().isEmpty()) {
        return Optional.empty();
      }
      palette.add(parsed.result().orElseThrow());
    }
    // Codes can exceed the palette when its size is not a power of two; for example, 2 bits can
    // hold 3 when the palette has only 3 entries. Checking every code here lets stateAt index the
    // palette without a range check.
    for (int i = 0; i < sampleCount; i++) {
      if (unpack(states, bits, i) >= palette.size()) {
        return Optional.empty();
      }
    }
    return Optional.of(new Preview(xSize, ySize, zSize, sampleX, sampleY, sampleZ, new int[0],
        palette, states, bits));
  }

  public static int encodedSize(CompoundTag tag) {
    try {
      // Counts the bytes NbtIo would write by sending them to a null stream; both byte budgets
      // compare against this total.
      DataOutputStream output = new DataOutputStream(OutputStream.nullOutputStream());
      NbtIo.write(tag, output);
      return output.size();
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  private static int bitsFor(int paletteSize) {
    // Returns the smallest bit count that holds codes 0 to paletteSize - 1, never below one: sizes
    // 1 and 2 give 1, 3 and 4 give 2, and 5 gives 3.
    return Math.max(1, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
  }

  private static int unpack(byte[] states, int bits, int cell) {
    int code = 0;
    for (int bit = 0; bit < bits; bit++) {
      int address = cell * bits + bit;
      code |= ((states[address >>> 3] >>> (address & 7)) & 1) << bit;
    }
    return code;
  }

  public record Preview(int xSize, int ySize, int zSize, int sampleX, int sampleY, int sampleZ,
      int[] colors, List<BlockState> palette, byte[] states, int bits) {
    /**
     * Arrays are cloned and the palette copied on the way in, and the array accessors clone on the
     * way out, so callers cannot change a Preview through arrays they hold.
     */
    public Preview {
      colors = colors.clone();
      palette = List.copyOf(palette);
      states = states.clone();
    }

    @Override
    public int[] colors() {
      return colors.clone();
    }

    @Override
    public byte[] states() {
      return states.clone();
    }

    public boolean detailed() {
      return !palette.isEmpty();
    }

    public BlockState stateAt(int x, int y, int z) {
      if (x < 0 || y < 0 || z < 0 || x >= sampleX || y >= sampleY || z >= sampleZ) {
        return Blocks.AIR.defaultBlockState();
      }
      // Inside the grid, the palette lookup assumes a detailed preview.
      return palette.get(unpack(states, bits, (y * sampleZ + z) * sampleX + x));
    }

    /** Reads the legacy color grid; only meaningful for non-detailed previews. */
    public int colorAt(int x, int y, int z) {
      // Unlike stateAt, there is no range check here, so out-of-range coordinates throw.
      return colors[(y * sampleZ + z) * sampleX + x];
    }

    public int nonAirCount() {
      int count = 0;
      if (detailed()) {
        for (int i = 0; i < sampleX * sampleY * sampleZ; i++) {
          if (!palette.get(unpack(states, bits, i)).isAir()) {
            count++;
          }
        }
      } else {
        for (int color : colors) {
          if (color != 0) {
            count++;
          }
        }
      }
      return count;
    }
  }
}
