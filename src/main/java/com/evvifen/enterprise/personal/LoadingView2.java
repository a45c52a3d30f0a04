/*
 * Operations for a selectable view: select all, toggle edit mode and delete the selection.
 */
package com.evvifen.enterprise.personal;

public interface LoadingView2 {

    void setAllSelected(boolean allSelected);

    void setEditMode(boolean editMode);

    void deleteSelected();
}
