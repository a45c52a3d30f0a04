package com.evvifen.enterprise;

/**
 * A callback that also takes paging settings and reports paging and load-more state.
 */
public interface PagedCallback<T> extends BusinessCallback<T> {
    void setPageTotal(int pageTotal);
    void setPageSize(int pageSize);
    boolean hasNextPage();
    boolean isLoadingMore();
}
