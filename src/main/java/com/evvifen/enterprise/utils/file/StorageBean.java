/*
 * Plain data holder for one storage volume; it has no logic, and callers fill and read it through
 * its setters and getters.
 */
package com.evvifen.enterprise.utils.file;

/**
 * 存储卷信息（路径、是否可移除、挂载状态、总空间、可用空间）
 */
public class StorageBean {
    private String path;
    /**
     * Mount state is kept as text, not as a flag.
     */
    private String mounted;
    private boolean removable;
    /**
     * Sizes are longs, so values beyond 2 GB fit; the unit is whatever the caller stores.
     */
    private long totalSize;
    private long availableSize;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMounted() {
        return mounted;
    }

    public void setMounted(String mounted) {
        this.mounted = mounted;
    }

    public boolean getRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }
}
