/*
 * Holds keyed lists of elements in insertion order and presents them as one concatenated read-only
 * list without copying. `replace` and `remove` keep a running `elementCount` in step with the map.
 * `view` wraps the current map with that count, and each call adds one to `publicationWorkUnits`.
 */
package com.weldatra.engineering.client.render;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

final class IncrementalPreviewPatchCache<K, T> {
    /**
     * A `LinkedHashMap` keeps first-insertion order, so replacing an existing key leaves its
     * segment in the same position in views.
     */
    private Map<K, List<T>> segments = new LinkedHashMap<>();
    private int elementCount;
    private long publicationWorkUnits;

    void replace(K key, List<T> elements) {
        Objects.requireNonNull(key, "key");
        // `List.copyOf` snapshots the caller's list and throws on null elements.
        List<T> values = List.copyOf(Objects.requireNonNull(elements, "elements"));
        List<T> previous = segments.put(key, values);
        if (previous != null) {
            elementCount -= previous.size();
        }
        // The old segment's size is removed first; `addExact` then throws `ArithmeticException`
        // instead of letting the total wrap past the int range.
        elementCount = Math.addExact(elementCount, values.size());
    }

    void remove(K key) {
        List<T> removed = segments.remove(Objects.requireNonNull(key, "key"));
        if (removed != null) {
            elementCount -= removed.size();
        }
    }

    void clear() {
        // A fresh map is swapped in rather than clearing the old one, so views returned earlier
        // still see the entries they were built over.
        segments = new LinkedHashMap<>();
        elementCount = 0;
    }

    List<T> view() {
        // Every `view` call counts as one unit, whatever the number of elements.
        publicationWorkUnits++;
        return new SegmentView<>(segments, elementCount);
    }

    long publicationWorkUnits() {
        return publicationWorkUnits;
    }

    int segmentCount() {
        return segments.size();
    }

    private static final class SegmentView<K, T> extends AbstractList<T> {
        private final Map<K, List<T>> segments;
        private final int size;

        private SegmentView(Map<K, List<T>> segments, int size) {
            this.segments = segments;
            this.size = size;
        }

        @Override
        public T get(int index) {
            Objects.checkIndex(index, size);
            int remaining = index;
            // Walks the segments linearly. With sizes 3 and 4, index 5 passes the first segment (5
            // − 3 = 2) and returns element 2 of the second.
            for (List<T> segment : segments.values()) {
                if (remaining < segment.size()) {
                    return segment.get(remaining);
                }
                remaining -= segment.size();
            }
            throw new IndexOutOfBoundsException(index);
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public Iterator<T> iterator() {
            Iterator<List<T>> segmentIterator = segments.values().iterator();
            return new Iterator<>() {
                private Iterator<T> elementIterator = List.<T>of().iterator();
                private int emitted;

                @Override
                public boolean hasNext() {
                    advanceSegment();
                    // The `emitted < size` check caps iteration at the size captured when the view
                    // was made.
                    return emitted < size && elementIterator.hasNext();
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    emitted++;
                    return elementIterator.next();
                }

                private void advanceSegment() {
                    // Skips empty segments until one with elements is found or none remain.
                    while (!elementIterator.hasNext() && segmentIterator.hasNext()) {
                        elementIterator = segmentIterator.next().iterator();
                    }
                }
            };
        }
    }
}
