/*
 * A RecyclerView adapter that shows downloaded courses as rows and supports a multi-select mode.
 * Each row is bound from the course list into a CourseViewHolder. Selection state lives in
 * selectedIds (position to course id) plus the allSelected flag, and changes are reported to the
 * DownloadListener, as are plain clicks and long presses. getItemCount caches the size in
 * itemCount, and bindCourse reads that cache to decide whether a row's divider shows.
 */
package com.evvifen.enterprise.download;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.views.customitem.DownloadCourseView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DownloadCourseAdapter extends RecyclerView.Adapter implements DownloadController {

    private List<DownloadCourse> courses;

    /**
     * Keys are adapter positions and values are course ids, kept in ascending position order.
     * getSelectedIds hands out this same map, so later clears and toggles change what callers hold.
     */
    private TreeMap<Integer, String> selectedIds;
    private boolean selectMode = false;
    /**
     * When true, bindCourse checks every row without consulting selectedIds.
     */
    private boolean allSelected = false;

    /**
     * Written only by getItemCount and read by bindCourse to spot the last row.
     */
    private int itemCount;

    private DownloadController.DownloadListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCourse((CourseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCourseViewHolder(parent, viewType);
    }

    public DownloadCourseAdapter(ArrayList<DownloadCourse> courses) {
        this.courses = courses;

        selectedIds = new TreeMap<>();
    }

    /**
     * Leaves selectedIds untouched; because its keys are positions, they afterwards refer to
     * whichever course now sits at each position.
     */
    public void updateCourses(List<DownloadCourse> courses) {
        this.courses = courses;
        this.notifyDataSetChanged();
    }

    /**
     * Entering or leaving select mode always starts from an empty selection, but the listener is
     * not told; only the rows are rebound.
     */
    @Override
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        allSelected = false;

        if (null != selectedIds) {
            selectedIds.clear();
        }

        this.notifyDataSetChanged();
    }

    @Override
    public void toggleSelectAll() {
        selectMode = true;

        if (!allSelected) {
            if (null != courses) {
                final int n = courses.size();
                for (int i = 0; i < n; i++) {
                    String courseId = courses.get(i).getCourseId();
                    selectedIds.put(i, courseId);
                }
                allSelected = true;

                this.notifyDataSetChanged();
            }
        } else {
            resetSelection();
        }
    }

    @Override
    public void setListener(DownloadController.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public TreeMap<Integer, String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Clears the selection and notifies the listener but keeps selection mode on, then rebinds
     * rows so check marks match the cleared selection.
     */
    @Override
    public void deselectAll() {
        try {
            selectedIds.clear();
            allSelected = false;

            notifySelectionChanged();
            this.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public int getItemCount() {
        // The cached size must be fresh before binding, since the divider test compares against
        // it.
        itemCount = courses == null ? 0 : courses.size();
        return itemCount;
    }

    public CourseViewHolder createCourseViewHolder(final ViewGroup parent, final int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_download_item_custom,
                parent, false);
        return new CourseViewHolder(rootView);
    }

    public void bindCourse(final CourseViewHolder holder, final int position) {
        try {
            // Single-element array so the anonymous click listener can read the position captured
            // at bind time.
            final int[] positionRef = {position};

            final DownloadCourse course = courses.get(position);
            final DownloadCourseView csView = holder.getCourseView();

            // Outside select mode the checked state is left as is; the check box is only hidden at
            // the setCheckVisibility call.
            if (selectMode) {
                if (allSelected) {
                    csView.setChecked(true);
                } else {
                    csView.setChecked(selectedIds.containsKey(position));
                }
            }

            try {
                // Image failures are caught on their own so the text fields below are still bound;
                // the image is scaled to 267 by 200 and center-cropped.
                Glide.with(csView.getImgView().getContext())
                        .load(course.getImgUrl())
                        .placeholder(R.drawable.ico_course_default)
                        .override(267, 200)
                        .centerCrop()
                        .into(csView.getImgView());
            } catch (Exception e) {
                e.printStackTrace();
            }

            csView.setCheckVisibility(selectMode);

            // Unescape HTML entities in the course title
            String title = course.getTitle();
            try {
                // The "&amp;" step runs first, so "&amp;lt;" becomes "&lt;" and then "<". None of
                // these patterns contain regex metacharacters, so replaceAll matches them
                // literally.
                title = title.replaceAll("&amp;", "&");
                title = title.replaceAll("&lt;", "<");
                title = title.replaceAll("&gt;", ">");
                title = title.replaceAll("&quot;", "\"");
                title = title.replaceAll("&apos;", "'");
                title = title.replaceAll("&nbsp;", " ");

                csView.setTitle(title);
            } catch (Exception e) {
                e.printStackTrace();

                // If the title is null, the first replaceAll throws and this concatenation shows
                // the text "null".
                csView.setTitle("" + title);
            }

            csView.setAuthor(course.getAuthor());
            csView.setChapterTotalCount(course.getChapterTotalCount());

            csView.setFinishAndTotalCount(course.getDownloadSuccessCount());

            csView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In select mode a tap toggles the row; otherwise the course id goes to
                    // onItemClick with -1 as the second argument.
                    if (selectMode) {
                        try {
                            toggleSelection(csView, positionRef[0], course.getCourseId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        notifyCourseClicked(course.getCourseId());
                    }
                }
            });

            csView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != listener && !selectMode)
                    listener.onItemLongClick(course.getCourseId());
                    // A handled long press is consumed; otherwise it is left unconsumed, so the
                    // click listener may still fire.
                    return null != listener && !selectMode;
                }
            });

            // Hides the divider under the last row: with 5 items, position 4 gives 4 + 1 == 5, so
            // GONE.
            holder.getDivider().setVisibility(position + 1 == itemCount ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the view's check mark first, then the map entry, so row and map stay in step.
     * allSelected is recomputed by size: with 3 courses and 2 picked, selecting a third makes it
     * true.
     */
    private void toggleSelection(DownloadCourseView view, int pos, String courseId) throws Exception {
        view.setChecked(!view.isChecked());

        if (selectedIds.containsKey(pos)) {
            removeSelectedId(pos);
        } else {
            selectedIds.put(pos, courseId);
        }

        // Dereferences courses, so this relies on the list being non-null whenever a click can
        // happen.
        allSelected = selectedIds.size() == courses.size();

        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        if (null != listener)
            listener.onSelectionChanged(allSelected, selectedIds);
    }

    private void notifyCourseClicked(String courseId) {
        if (null != listener)
            listener.onItemClick(courseId, -1);
    }

    /**
     * Walks every entry and removes the matching key through the iterator, which avoids
     * ConcurrentModificationException during the loop.
     */
    private void removeSelectedId(int pos) {
        try {
            Iterator<Map.Entry<Integer, String>> it = selectedIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> entry = it.next();
                final int key = entry.getKey();
                if (key == pos) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike deselectAll, this clears without calling the listener; only the rows are rebound.
     */
    private void resetSelection() {
        if (null != selectedIds) selectedIds.clear();
        allSelected = false;
        this.notifyDataSetChanged();
    }

    /**
     * Looks up the course view and divider once per inflated row so binding does not repeat
     * findViewById.
     */
    public static class CourseViewHolder extends RecyclerView.ViewHolder {

        private final View divider;

        private final DownloadCourseView courseView;

        public CourseViewHolder(View itemView) {
            super(itemView);

            courseView = (DownloadCourseView) itemView.findViewById(R.id.my_download_adapter_item_custom);
            divider = itemView.findViewById(R.id.my_downloaded_list_divider);
        }

        public DownloadCourseView getCourseView() {
            return courseView;
        }

        /**
         * Private, yet reachable from bindCourse because the holder is nested in the adapter.
         */
        private View getDivider() {
            return divider;
        }
    }
}
