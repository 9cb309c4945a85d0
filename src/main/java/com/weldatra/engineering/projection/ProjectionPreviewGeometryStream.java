/*
 * Cuts an ordered element list into fixed-capacity chunks, each tagged with a generation, an
 * owner, a sequence number and a terminal flag, and rebuilds the list on the receiving side in
 * sequence order. partition drains a Cursor all at once, while a Cursor can also hand out one
 * chunk per call. A Receiver is bound to one generation and owner by begin and stores chunks by
 * sequence. It publishes the gap-free run of chunks starting at sequence 0 as a PrefixList view
 * that reads straight from the stored chunk payloads.
 */
package com.weldatra.engineering.projection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import com.weldatra.engineering.projection.ProjectionPreviewUpdate.Owner;

/**
 * Splits ordered projection geometry into bounded chunks and reassembles them without rebuilding
 * every received element.
 */
public final class ProjectionPreviewGeometryStream {
	private ProjectionPreviewGeometryStream() {
	}

	/** Partitions an ordered element list into deterministic generation-bound chunks. */
	public static <T> List<Chunk<T>> partition(long generation, Owner owner, List<T> elements, int maxElementsPerChunk) {
		if (generation < 0) {
			throw new IllegalArgumentException("Projection preview geometry generation must be non-negative");
		}
		Objects.requireNonNull(owner, "owner");
		// The Cursor repeats the generation check, rejects a non-positive capacity and a null
		// list, and fixes the chunk count up front, so the result list can be sized exactly.
		Cursor<T> cursor = new Cursor<>(generation, owner, elements, maxElementsPerChunk);
		List<Chunk<T>> chunks = new ArrayList<>(cursor.chunkCount());
		while (cursor.hasNext()) {
			chunks.add(cursor.next());
		}
		// The returned list is unmodifiable, and each chunk already holds its own copy of its
		// slice.
		return List.copyOf(chunks);
	}

	/**
	 * Emits ordered chunks one at a time, so a large stream need not be allocated and published at
	 * once.
	 */
	public static final class Cursor<T> {
		private final long generation;
		private final Owner owner;
		private final List<T> elements;
		/**
		 * Size captured at construction; next compares the live size against it to detect a source
		 * list that grew or shrank.
		 */
		private final int elementCount;
		private final int maxElementsPerChunk;
		private final int chunkCount;
		private int sequence;

		public Cursor(long generation, Owner owner, List<T> elements, int maxElementsPerChunk) {
			if (generation < 0) {
				throw new IllegalArgumentException("Projection preview geometry generation must be non-negative");
			}
			if (maxElementsPerChunk <= 0) {
				throw new IllegalArgumentException("Projection preview geometry chunk capacity must be positive");
			}

			this.generation = generation;
			this.owner = Objects.requireNonNull(owner, "owner");
			this.elements = Objects.requireNonNull(elements, "elements");
			this.elementCount = this.elements.size();
			this.maxElementsPerChunk = maxElementsPerChunk;
			// Rounds up, with a floor of one so an empty list still yields a single empty terminal
			// chunk. For example, 10 elements with capacity 4 give 3 chunks covering [0,4), [4,8)
			// and [8,10).
			this.chunkCount = Math.max(1, Math.ceilDiv(this.elementCount, maxElementsPerChunk));
		}

		public boolean hasNext() {
			return sequence < chunkCount;
		}

		public Chunk<T> next() {
			if (!hasNext()) {
				throw new NoSuchElementException("Projection preview geometry stream is complete");
			}
			// A source list that changed size since the cursor was created would no longer match the
			// precomputed chunk count and terminal chunk.
			if (elements.size() != elementCount) {
				throw new ConcurrentModificationException("Projection preview geometry changed while streaming");
			}

			int currentSequence = sequence++;
			// Multiplying in long and converting with toIntExact makes an offset past int range
			// throw ArithmeticException instead of wrapping.
			int start = Math.toIntExact((long) currentSequence * maxElementsPerChunk);
			// The last chunk is clipped to the element count, so in the 10-by-4 example sequence 2
			// covers only indices 8 and 9 and is the one flagged terminal.
			int end = (int) Math.min((long) start + maxElementsPerChunk, elementCount);
			return new Chunk<>(
					generation,
					owner,
					currentSequence,
					currentSequence == chunkCount - 1,
					elements.subList(start, end));
		}

		public int chunkCount() {
			return chunkCount;
		}
	}

	/** A bounded, ordered generation-scoped stream chunk. */
	public record Chunk<T>(long generation, Owner owner, int sequence, boolean terminal, List<T> elements) {
		/**
		 * The terminal flag is not checked against the sequence here; a Receiver checks it against
		 * the chunks it already holds.
		 */
		public Chunk {
			if (generation < 0) {
				throw new IllegalArgumentException("Projection preview geometry generation must be non-negative");
			}
			Objects.requireNonNull(owner, "owner");
			if (sequence < 0) {
				throw new IllegalArgumentException("Projection preview geometry chunk sequence is out of bounds");
			}
			// List.copyOf detaches the payload from the source list, so later edits to that list
			// do not reach the chunk. It also throws NullPointerException if any element is null.
			elements = List.copyOf(Objects.requireNonNull(elements, "elements"));
		}
	}

	/** Reconstructs one chunk stream, rejecting foreign-generation and conflicting duplicates. */
	public static final class Receiver<T> {
		private final Map<Integer, List<T>> chunks = new HashMap<>();
		private final int maxElements;
		/**
		 * A value of -1 matches no chunk, because chunk generations are non-negative, so accept
		 * rejects everything until begin is called.
		 */
		private long generation = -1;
		private Owner owner;
		private Integer terminalSequence;
		private int receivedElements;
		private int nextContiguousSequence;
		/**
		 * Advanced by begin, by clear, and by each accept that grows the prefix, so callers can
		 * tell when elements() may have changed.
		 */
		private long revision;
		private List<T> contiguousElements = List.of();
		/**
		 * Shared, append-only list of prefix entries. begin and clear replace it with a fresh list
		 * instead of clearing it, so views handed out earlier keep reading the old entries.
		 */
		private List<PrefixChunk<T>> contiguousChunks = new ArrayList<>();
		private int contiguousSize;
		/**
		 * Counts chunks appended to the prefix, one per chunk rather than one per element; reset
		 * by begin and clear.
		 */
		private long publicationWorkUnits;

		public Receiver() {
			this(Integer.MAX_VALUE);
		}

		/** Creates a receiver that rejects chunks which would exceed the given element budget. */
		public Receiver(int maxElements) {
			if (maxElements < 0) {
				throw new IllegalArgumentException("Projection preview geometry receiver budget must be non-negative");
			}
			this.maxElements = maxElements;
		}

		/** Starts, supersedes, or rebinds the receiver to one authoritative owner generation. */
		public void begin(long generation, Owner owner) {
			if (generation < 0) {
				throw new IllegalArgumentException("Projection preview geometry generation must be non-negative");
			}
			this.generation = generation;
			this.owner = Objects.requireNonNull(owner, "owner");
			this.terminalSequence = null;
			this.receivedElements = 0;
			this.nextContiguousSequence = 0;
			this.chunks.clear();
			this.contiguousChunks = new ArrayList<>();
			this.contiguousSize = 0;
			this.publicationWorkUnits = 0;
			this.contiguousElements = List.of();
			// Rebinding always advances the revision, even to the same generation and owner,
			// because the old prefix has been dropped.
			this.revision++;
		}

		public boolean accept(Chunk<T> chunk) {
			Objects.requireNonNull(chunk, "chunk");
			if (chunk.generation() != this.generation || chunk.owner() != this.owner) {
				return false;
			}
			if (this.terminalSequence != null && chunk.sequence() > this.terminalSequence) {
				return false;
			}

			// For example, the same payload resent with sequence 3 returns true and changes no
			// state. A different payload returns false, and so does a terminal claim for a
			// sequence that is not the recorded terminal.
			List<T> existing = this.chunks.get(chunk.sequence());
			if (existing != null) {
				// A chunk already received is accepted again only as an exact duplicate.
				return existing.equals(chunk.elements())
						&& (!chunk.terminal() || this.terminalSequence != null && this.terminalSequence == chunk.sequence());
			}

			// Enforce the preview budget before retaining a new chunk.
			if (this.receivedElements + chunk.elements().size() > this.maxElements) {
				return false;
			}

			if (chunk.terminal()) {
				// A second, different terminal sequence is a conflict. So is a terminal below any
				// sequence already stored, because that stored chunk would then lie past the end
				// of the stream.
				if (this.terminalSequence != null && this.terminalSequence != chunk.sequence()) {
					return false;
				}
				for (int sequence : this.chunks.keySet()) {
					if (sequence > chunk.sequence()) {
						return false;
					}
				}
				this.terminalSequence = chunk.sequence();
			}

			this.chunks.put(chunk.sequence(), chunk.elements());
			this.receivedElements += chunk.elements().size();
			// Example: chunks 1, 0 and terminal 2 arrive in that order. Chunk 1 is stored but the
			// prefix stays empty. Chunk 0 then appends both 0 and 1, and chunk 2 appends the last
			// entry and makes complete() true.
			boolean prefixGrew = appendContiguousChunks();
			if (prefixGrew) {
				// Earlier views keep their own chunk count and size, so the shared chunk list can grow
				// without copying any elements.
				this.contiguousElements = new PrefixList<>(
						this.contiguousChunks,
						this.contiguousChunks.size(),
						this.contiguousSize);
			}
			if (prefixGrew || complete()) {
				this.revision++;
			}
			return true;
		}

		/** Returns the contiguous prefix received so far. */
		public List<T> elements() {
			return this.contiguousElements;
		}

		public boolean complete() {
			return this.terminalSequence != null && this.nextContiguousSequence > this.terminalSequence;
		}

		public long revision() {
			return this.revision;
		}

		/** Discards all stream data and advances the observable revision. */
		public void clear() {
			// Unlike begin, clear also unbinds the generation and owner, so every chunk is
			// rejected until the next begin.
			this.generation = -1;
			this.owner = null;
			this.terminalSequence = null;
			this.receivedElements = 0;
			this.nextContiguousSequence = 0;
			this.chunks.clear();
			this.contiguousChunks = new ArrayList<>();
			this.contiguousSize = 0;
			this.publicationWorkUnits = 0;
			this.contiguousElements = List.of();
			this.revision++;
		}

		long publicationWorkUnits() {
			return this.publicationWorkUnits;
		}

		private boolean appendContiguousChunks() {
			boolean grew = false;
			// Walks forward from nextContiguousSequence while that sequence is stored, turning
			// each payload into a prefix entry with its start and end offsets; addExact throws if
			// the total would exceed int range.
			for (List<T> chunk; (chunk =
							this.chunks.get(this.nextContiguousSequence)) != null;
					this.nextContiguousSequence++) {
				int start = this.contiguousSize;
				this.contiguousSize = Math.addExact(this.contiguousSize, chunk.size());
				this.contiguousChunks.add(new PrefixChunk<>(start, this.contiguousSize, chunk));
				this.publicationWorkUnits++;
				grew = true;
			}
			return grew;
		}
	}

	/** One immutable payload in the currently received contiguous prefix. */
	private record PrefixChunk<T>(int start, int end, List<T> elements) {
		private PrefixChunk {
			elements = Objects.requireNonNull(elements, "elements");
			if (start < 0 || end < start || end - start != elements.size()) {
				throw new IllegalArgumentException("Projection geometry prefix chunk is invalid");
			}
		}
	}

	/** Copy-free view over the first chunks of a growing sequence of immutable prefix chunks. */
	private static final class PrefixList<T> extends AbstractList<T> {
		private final List<PrefixChunk<T>> chunks;
		/**
		 * The chunk count and size are fixed at construction, so later appends to the shared list
		 * do not change what an existing view shows.
		 */
		private final int chunkCount;
		private final int size;

		private PrefixList(List<PrefixChunk<T>> chunks, int chunkCount, int size) {
			this.chunks = Objects.requireNonNull(chunks, "chunks");
			this.chunkCount = chunkCount;
			this.size = size;
			if (chunkCount < 0 || chunkCount > chunks.size() || size < 0) {
				throw new IllegalArgumentException("Projection geometry prefix view is invalid");
			}
		}

		@Override
		public T get(int index) {
			// Entries cover consecutive half-open ranges in order, so a binary search finds the
			// chunk holding the index. With chunk sizes 4, 4 and 2, index 9 first hits [4,8),
			// moves right, and reads element 1 of the chunk covering [8,10). Empty chunks have
			// start equal to end and are stepped over.
			Objects.checkIndex(index, this.size);
			int low = 0;
			int high = this.chunkCount - 1;
			while (low <= high) {
				int middle = (low + high) >>> 1;
				PrefixChunk<T> chunk = this.chunks.get(middle);
				if (index < chunk.start()) {
					high = middle - 1;
				} else if (index >= chunk.end()) {
					low = middle + 1;
				} else {
					return chunk.elements().get(index - chunk.start());
				}
			}
			throw new IndexOutOfBoundsException(index);
		}

		@Override
		public int size() {
			return this.size;
		}

		@Override
		public Iterator<T> iterator() {
			return new Iterator<>() {
				private int chunkIndex;
				private int elementIndex;
				private int emitted;

				@Override
				public boolean hasNext() {
					return this.emitted < PrefixList.this.size;
				}

				@Override
				public T next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					// Skips exhausted and empty chunks; because emitted is still below size, a
					// non-empty chunk is reached within this view's range.
					while (this.elementIndex >= PrefixList.this.chunks.get(this.chunkIndex).elements().size()) {
						this.chunkIndex++;
						this.elementIndex = 0;
					}
					this.emitted++;
					return PrefixList.this.chunks.get(this.chunkIndex).elements().get(this.elementIndex++);
				}
			};
		}
	}
}
