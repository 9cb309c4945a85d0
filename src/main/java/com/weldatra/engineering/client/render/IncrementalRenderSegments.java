/*
 * Collects elements in a pending buffer and publishes them as immutable chunks of up to
 * `segmentCapacity`. `view` exposes only published elements as one list, so pending elements stay
 * hidden until published. Each published `Segment` records its half-open range in the overall
 * list, and `get` uses those ranges for a binary search. `publicationWorkUnits` counts every
 * element copied at publication.
 */
package com.weldatra.engineering.client.render;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

final class IncrementalRenderSegments<T> {
    private final int segmentCapacity;
    private final List<T> pending;
    private final List<Segment<T>> published = new ArrayList<>();
    private int publishedSize;
    private long publicationWorkUnits;

    /**
     * The capacity must be at least 1; it also presizes the pending buffer.
     */
    IncrementalRenderSegments(int segmentCapacity) {
        if (segmentCapacity <= 0) {
            throw new IllegalArgumentException("Incremental render segment capacity must be positive");
        }
        this.segmentCapacity = segmentCapacity;
        this.pending = new ArrayList<>(segmentCapacity);
    }

    boolean add(T element) {
        pending.add(Objects.requireNonNull(element, "element"));
        // Publishes automatically when the buffer fills, and returns true only when that
        // publication happened.
        if (pending.size() >= segmentCapacity) {
            return publishPending();
        }
        return false;
    }

    /**
     * Flushes a partially filled buffer. An empty buffer returns false, so a published segment is
     * never empty.
     */
    boolean publishPending() {
        if (pending.isEmpty()) {
            return false;
        }
        // The buffer is copied before being cleared; reversing the order would publish nothing.
        List<T> elements = List.copyOf(pending);
        pending.clear();
        // With capacity 4 and seven adds plus a flush, the segments become [0,4) and [4,7).
        int start = publishedSize;
        publishedSize = Math.addExact(publishedSize, elements.size());
        published.add(new Segment<>(start, publishedSize, elements));
        publicationWorkUnits += elements.size();
        return true;
    }

    List<T> view() {
        return publishedSize == 0
                ? List.of()
                : new SegmentView<>(published, published.size(), publishedSize);
    }

    long publicationWorkUnits() {
        return publicationWorkUnits;
    }

    int segmentCount() {
        return published.size();
    }

    /**
     * Invariant: `[start, end)` is non-negative and its length equals the number of elements.
     */
    private record Segment<T>(int start, int end, List<T> elements) {
        private Segment {
            Objects.requireNonNull(elements, "elements");
            if (start < 0 || end < start || end - start != elements.size()) {
                throw new IllegalArgumentException("Incremental render segment bounds are invalid");
            }
        }
    }

    private static final class SegmentView<T> extends AbstractList<T> {
        private final List<Segment<T>> segments;
        private final int segmentCount;
        private final int size;

        private SegmentView(List<Segment<T>> segments, int segmentCount, int size) {
            this.segments = segments;
            this.segmentCount = segmentCount;
            this.size = size;
        }

        @Override
        public T get(int index) {
            Objects.checkIndex(index, size);
            int low = 0;
            int high = segmentCount - 1;
            // Binary search over the segment ranges. With [0,4) and [4,7), index 5 checks middle 0
            // (5 ≥ 4, so low = 1), then middle 1, which contains 5 and yields element 5 − 4 = 1.
            while (low <= high) {
                int middle = (low + high) >>> 1;
                Segment<T> segment = segments.get(middle);
                if (index < segment.start()) {
                    high = middle - 1;
                } else if (index >= segment.end()) {
                    low = middle + 1;
                } else {
                    return segment.elements().get(index - segment.start());
                }
            }
            throw new IndexOutOfBoundsException(index);
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<>() {
                private int segmentIndex;
                private int elementIndex;
                private int emitted;

                @Override
                public boolean hasNext() {
                    return emitted < size;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // Moves to the next segment once the current one is exhausted. Published
                    // segments always hold elements, so this steps once per boundary.
                    while (elementIndex >= segments.get(segmentIndex).elements().size()) {
                        segmentIndex++;
                        elementIndex = 0;
                    }
                    emitted++;
                    return segments.get(segmentIndex).elements().get(elementIndex++);
                }
            };
        }
    }
}
