// Stand-in for the Play services AbstractDataBuffer: an iterable list of query results that can be closed.
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void close() {
        items.clear();
    }
}
