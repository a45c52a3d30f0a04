/*
 * Extends the result callback with a more-items flag and selected ids.
 */
package com.evvifen.enterprise;

public interface Selectable<T> extends BusinessCallback<T> {
    boolean hasMore();
    String[] getSelectedIds();
}
