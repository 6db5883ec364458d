/*
 * A bounded list over a fixed ring of slots that drops its oldest element when an add would go
 * past capacity. Logical index i maps to slot (head + i) mod length. get and set do this mapping,
 * while add and remove move head and tail and shift elements through set, so every element move is
 * done by logical index.
 */
package com.calvitia.positioning.core.models.math;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {

    private final List<E> list;
    private final int length;
    private int head = 0;
    private int tail = 0;

    public CircularArrayList(int capacity) {
        this.length = capacity + 1; // An empty element is used to distinguish full from empty
        this.list = new ArrayList<>(Collections.nCopies(length, null));
    }

    public int capacity() {
        return length - 1;
    }

    /**
     * Copies logical positions head through lastPlusOne - 1 one place up. It works from the end so
     * that no element is overwritten before it has been copied.
     */
    private void shiftUp(int head, int lastPlusOne) {
        assert lastPlusOne > head;
        for (int k = lastPlusOne - 1; k >= head; k--) {
            this.set(k + 1, this.get(k));
        }
    }

    @Override
    public int size() {
        // Example: length 5, head 3, tail 1 gives (1 - 3) + 5 = 3 elements, in slots 3, 4 and 0.
        return (tail - head) + (tail < head ? length : 0);
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= this.size()) throw new IndexOutOfBoundsException();
        // Adding length before the second mod keeps the slot non-negative even if the sum were
        // negative.
        return list.get(((head + index) % length + length) % length);
    }

    @Override
    public E set(int index, E element) {
        if (index < 0 || index >= this.size()) throw new IndexOutOfBoundsException();
        return list.set(((head + index) % length + length) % length, element);
    }

    @Override
    public void add(int index, E element) {
        int size = size();
        // When the list is full, the element at index 0 is evicted first and the target index
        // moves down by one, so an append still lands at the end. Inserting at index 0 into a full
        // list then fails with index -1.
        if (size == capacity()) {
            this.remove(0);
            --index;
            size = size();
        }
        if (index < 0 || index > size) throw new IndexOutOfBoundsException();
        // Tail grows before the shift so that size() already covers the new last slot, which
        // shiftUp writes into through set.
        tail = ((tail + 1) % length + length) % length;
        if (index < size) {
            shiftUp(index, size);
        }
        this.set(index, element);
    }

    @Override
    public E remove(int index) {
        int size = size();
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException();
        E e = this.get(index);
        // Elements before index move one place up, overwriting the removed element, and then head
        // advances past the stale slot at position 0.
        if (index > 0) {
            shiftUp(0, index);
        }
        head = ((head + 1) % length + length) % length;
        return e;
    }

}
