/*
 * Shows one filter panel at a time inside a single FrameLayout: a two-level category picker, a
 * sort list, a difficulty sort list, or a final page of radio-button conditions with a confirm
 * button. Callers create the fragment with newInstance, whose arguments seed the starting
 * selections. They then feed the option lists through the setters and call a show method, which
 * builds its panel on first use and hands it to switchPage. Selections live in int fields shared
 * by the click handlers and later show calls, and each change goes to the FilterListener when one
 * is set.
 */
package com.evvifen.enterprise.course.course_list.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.views.CellLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CourseFilterFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener {
    public static final String TAG = CourseFilterFragment.class.getSimpleName();
    public static final int TAB_CATE = 1;
    public static final int TAB_SORT = 2;
    public static final int TAB_FINAL = 3;
    public static final int TAB_COUNT = 3;
    /**
     * Evaluates to 4, a page value apart from the three public tabs, so switchPage treats the
     * difficulty list as its own page.
     */
    private static final int TAB_DIFFICULTY = TAB_COUNT + 1;

    private static final String KEY_CATE_ONE = "cate_one";
    private static final String KEY_CATE_ONE_NAME = "cate_one_name";
    private static final String KEY_CATE_TWO = "cate_two";
    private static final String KEY_CONDITION = "condition";

    /**
     * Single-choice checkbox list over Category items. A row is checked when its resolved id
     * equals selectedId, and lastChecked remembers the checked row so a click can uncheck it
     * without rebinding the whole list.
     */
    static class CateAdapter extends LoadMoreAdapter<List<Category>> {

        @LayoutRes
        private final int itemLayoutRes;
        private final ItemClickListener itemListener;
        private CateViewHolder lastChecked;
        private String selectedId;

        CateAdapter(Context context, String selectedId, @LayoutRes int itemLayoutRes,
                    ItemClickListener listener) {
            super(context);
            this.selectedId = selectedId;
            this.itemListener = listener;
            this.itemLayoutRes = itemLayoutRes;
        }

        /**
         * Only changes the marker; rows show it when next bound, so callers follow this with
         * notifyDataSetChanged or resetData.
         */
        void setSelectedId(String id) {
            selectedId = id;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent);
        }

        @Override
        protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent) {
            return new CateViewHolder(
                    LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final CateViewHolder h = (CateViewHolder) holder;
            // bind reports whether this row matches selectedId; such a row becomes lastChecked so
            // the next click can clear it.
            if (h.bind(data.get(position), selectedId))
                lastChecked = h;
            h.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time,
                    // because the holder may have moved since.
                    final int pos = h.getAdapterPosition();
                    // The listener sees the item first. Then the old row is unchecked, this row is
                    // checked, and selectedId is updated so that rebinding keeps the new choice.
                    itemListener.onItemSelected(data.get(pos));
                    if (lastChecked != null)
                        lastChecked.checkBox.setChecked(false);
                    h.checkBox.setChecked(true);
                    selectedId = data.get(pos).getId();
                    lastChecked = h;
                }
            });
        }

        @Override
        protected int getHeaderCount() {
            // With no headers, adapter positions index data directly, as onBindViewHolder and the
            // click handler assume.
            return 0;
        }

        interface ItemClickListener {
            void onItemSelected(Category category);
        }

        static class CateViewHolder extends RecyclerView.ViewHolder {

            private final CheckBox checkBox;

            CateViewHolder(View itemView) {
                super(itemView);
                // The item layout's root view must be a CheckBox, or this cast fails.
                checkBox = (CheckBox) itemView;
            }

            boolean bind(Category item, String selectedId) {
                // A null selectedId matches no row, leaving every box unchecked.
                final boolean check = item.getId().equals(selectedId);
                checkBox.setChecked(check);
                checkBox.setText(item.getName());
                return check;
            }

        }

    }

    /**
     * Receives each selection change; category callbacks carry string ids, and the others carry
     * int ids parsed from the option.
     */
    public interface FilterListener {
        void onCateOneChanged(String id, String name);

        void onCateTwoChanged(String id, String name);

        void onSortChanged(int id, String name);

        void onDifficultSortChanged(int id, String name);

        void onConfirm();

        void onHardChanged(int id);

        void onConditionChanged(int id);

    }

    private ArrayList<Category> cateOneList;
    /**
     * Second-level lists keyed by the first-level id as a string, for example "12" for first-level
     * id 12.
     */
    private HashMap<String, ArrayList<Category>> cateTwoMap;
    private ArrayList<Category> sortList;
    private ArrayList<Category> hardList;
    private ArrayList<Category> conditionList;
    private ArrayList<Category> difficultList;

    public FilterListener listener;

    private FrameLayout container;
    /**
     * Tab value of the panel now in the container; it starts at 0, which matches no tab, so the
     * first show call always adds its view.
     */
    private int currentPage;

    private View cateView;
    private RecyclerView cateOneRecycler, cateTwoRecycler;
    private CateAdapter cateTwoAdapter;
    /**
     * Zero is the value that the first-level click handler treats as clearing the second-level
     * selection.
     */
    private int selectedCateOne = 0;
    private int selectedCateTwo = 0;
    private String cateOneName;//一级分类的name，二级分类 id 与一级分类相同时使用

    private RecyclerView sortRecycler;
    private CateAdapter sortAdapter;
    /**
     * Starts at 1, so the sort option whose id is "1" is checked when the sort list first appears.
     */
    private int selectedSort = 1;

    private RecyclerView difficultRecycler;
    private CateAdapter difficultAdapter;
    private int selectedDifficultSort = 0;

    private View finalView;
    private CellLayout conditionBox, hardBox;
    private int selectedHard = 0;
    private int selectedCondition = 0;


    public CourseFilterFragment() {
    }

    /**
     * Packs the starting selections into the arguments so they survive fragment recreation;
     * onCreate copies them into the selection fields, with 0 for missing keys.
     */
    public static CourseFilterFragment newInstance(int cateOne, int cate_two, String cateOneName, int condition) {
        Bundle args = new Bundle();
        CourseFilterFragment fragment = new CourseFilterFragment();
        args.putInt(KEY_CATE_ONE, cateOne);
        args.putInt(KEY_CATE_TWO, cate_two);
        args.putInt(KEY_CONDITION, condition);
        args.putString(KEY_CATE_ONE_NAME, cateOneName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selectedCateOne = args.getInt(KEY_CATE_ONE, 0);
            selectedCateTwo = args.getInt(KEY_CATE_TWO, 0);
            selectedCondition = args.getInt(KEY_CONDITION, 0);
            cateOneName = args.getString(KEY_CATE_ONE_NAME);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Panels are swapped into this bare FrameLayout, which wraps its content until
        // setContainerHeight fixes a height.
        this.container = new FrameLayout(inflater.getContext());
        this.container.setLayoutParams(new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return this.container;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setContainerHeight(int height) {
        // Needs onCreateView to have run, since container is created there; edits the height of
        // the existing layout params in place.
        container.getLayoutParams().height = height;
    }

    public void setCateOneList(ArrayList<Category> list) {
        cateOneList = list;
    }

    public void setCateTwoMap(HashMap<String, ArrayList<Category>> map) {
        cateTwoMap = map;
    }

    /**
     * Fills sortList, the options that showSort displays.
     */
    public void setCateTwoList(ArrayList<Category> list) {
        sortList = list;
    }

    public void setDifficultList(ArrayList<Category> list) {
        difficultList = list;
    }

    /**
     * Read only when showFinal first builds its page; a list set afterwards does not change the
     * buttons.
     */
    public void setHardList(ArrayList<Category> list) {
        hardList = list;
    }

    public void setConditionList(ArrayList<Category> list) {
        conditionList = list;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * cateView is inflated once, but a new first-level adapter is built on every call so it starts
     * from the current selectedCateOne. The second-level adapter is built once and then resynced.
     */
    public void showCate() {
        if (cateView == null) {
            cateView = LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_cate, null);
        }

        // 一级分类
        cateOneRecycler = (RecyclerView) cateView.findViewById(R.id.filter_one_cate_list);
        cateOneRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        CateAdapter cateOneAdapter = new CateAdapter(getContext(),
                String.valueOf(selectedCateOne),
                R.layout.course_filter_one_cate_item,
                new CateAdapter.ItemClickListener() {
                    @Override
                    public void onItemSelected(Category category) {
                        // First-level items are keyed by cate_id, not by the resolved getId, and
                        // the value must parse as an int.
                        int id = Integer.parseInt(category.getCate_id());
                        if (selectedCateOne != id) {
                            selectedCateOne = id;
                            cateOneName = category.getCate_name();
                            if (listener != null) {
                                listener.onCateOneChanged(String.valueOf(selectedCateOne), cateOneName);
                            }

                            // Choosing 0 clears the second-level selection and only redraws the
                            // list already shown. Any other id preselects the second-level entry
                            // with the same id and loads its list: picking 12 checks the row with
                            // id "12" in cateTwoMap["12"].
                            if (selectedCateOne == 0) {
                                selectedCateTwo = 0;
                                // cateTwoAdapter exists by the time a click arrives, because
                                // showCate creates it before returning.
                                cateTwoAdapter.setSelectedId(null);
                                cateTwoAdapter.notifyDataSetChanged();
                            } else {
                                selectedCateTwo = selectedCateOne;
                                cateTwoAdapter.setSelectedId(String.valueOf(selectedCateTwo));
                                updateCateTwo();
                            }
                        }
                    }
                });
        cateOneRecycler.setAdapter(cateOneAdapter);
        if (cateOneList != null) {
            cateOneAdapter.notifyDataSetChanged();
            // The marker is set before resetData so that rows bound from the new list see it.
            cateOneAdapter.setSelectedId(String.valueOf(selectedCateOne));
            cateOneAdapter.resetData(cateOneList);

        }

        // 二级分类
        if (cateTwoRecycler == null) {
            // Created once; later calls only refresh its selection and data below.
            cateTwoRecycler = (RecyclerView) cateView
                    .findViewById(R.id.filter_two_cate_list);
            cateTwoRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            cateTwoAdapter = new CateAdapter(getContext(),
                    String.valueOf(selectedCateTwo),
                    R.layout.course_filter_two_cate_item,
                    new CateAdapter.ItemClickListener() {
                        @Override
                        public void onItemSelected(Category category) {
                            int id = Integer.parseInt(category.getCate_id());
                            if (selectedCateTwo != id) {
                                selectedCateTwo = id;
                                if (listener != null)
                                    listener.onCateTwoChanged(String.valueOf(selectedCateTwo),
                                            selectedCateTwo == selectedCateOne
                                                    ? cateOneName : category.getCate_name());
                            }
                        }
                    });
            cateTwoRecycler.setAdapter(cateTwoAdapter);
        }

        // Runs on every call so the panel reflects selections made since it was last shown.
        cateTwoAdapter.setSelectedId(String.valueOf(selectedCateTwo));
        updateCateTwo();
        switchPage(TAB_CATE, cateView);
    }

    private void updateCateTwo() {
        // Looks up the list for the current first-level id; a missing key or a null list leaves
        // the previous list on screen.
        if (cateTwoMap != null
                && cateTwoMap.containsKey(String.valueOf(selectedCateOne))) {
            ArrayList<Category> list = cateTwoMap.get(String.valueOf(selectedCateOne));
            if (list != null)
                cateTwoAdapter.resetData(list);
        }
    }

    public void showSort() {
        // The layout's root must be a RecyclerView; it is inflated once and reused.
        if (sortRecycler == null) {
            sortRecycler = (RecyclerView) LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_sort, null);
            sortRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            sortAdapter = new CateAdapter(getContext(),
                    String.valueOf(selectedSort), R.layout.course_filter_sort_item,
                    new CateAdapter.ItemClickListener() {
                        @Override
                        public void onItemSelected(Category category) {
                            // Sort options use the resolved getId rather than cate_id.
                            int id = Integer.parseInt(category.getId());
                            if (selectedSort != id) {
                                selectedSort = id;
                                if (listener != null)
                                    listener.onSortChanged(selectedSort, category.getName());
                            }
                        }
                    });
            sortRecycler.setAdapter(sortAdapter);
        }
        // Reloaded on each call, so a list set since the last show appears.
        sortAdapter.resetData(sortList);
        switchPage(TAB_SORT, sortRecycler);
    }

    public void showFinal() {
        // Built only once, so the hard and condition buttons come from the lists as they stood at
        // that first call.
        if (finalView == null) {
            finalView = LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_final, null);
            hardBox = finalView.findViewById(R.id.filter_hard_box);
            conditionBox = finalView.findViewById(R.id.filter_condition_box);

            // Both groups report to onCheckedChanged, which tells them apart by group id.
            hardBox.setOnCheckedChangeListener(this);
            conditionBox.setOnCheckedChangeListener(this);

            ((Button) finalView.findViewById(R.id.filter_final_confirm))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null)
                                listener.onConfirm();
                        }
            });

            bindFinalConditions();
        }
        switchPage(TAB_FINAL, finalView);
    }

    public void showDifficulty() {
        //难度排序
        if(difficultRecycler == null){
            // Reuses the sort layout and item row, but keeps its own adapter and selection.
            difficultRecycler = (RecyclerView) LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_sort, null);
            difficultRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            //需要做 0 - 1的转变
            difficultAdapter = new CateAdapter(getContext(),
                    String.valueOf(selectedDifficultSort + 1), R.layout.course_filter_sort_item, //注意此处的id
                    new CateAdapter.ItemClickListener() {
                        @Override
                        public void onItemSelected(Category category) {
                            // The adapter's initial marker is selectedDifficultSort + 1, so with
                            // the default 0 the item whose id is "1" starts checked. A click
                            // stores the item's id unchanged and passes it to
                            // onDifficultSortChanged.
                            int id = Integer.parseInt(category.getId());
                            if (selectedDifficultSort != id) {
                                selectedDifficultSort = id;
                                if (listener != null)
                                    listener.onDifficultSortChanged(selectedDifficultSort, category.getName());
                            }
                        }
                    });
            difficultRecycler.setAdapter(difficultAdapter);
        }

        difficultAdapter.resetData(difficultList);
        switchPage(TAB_DIFFICULTY, difficultRecycler);
    }

    private void bindFinalConditions() {
        addConditionOptions(hardList, hardBox, selectedHard);
        addConditionOptions(conditionList, conditionBox, selectedCondition);
    }

    /**
     * Turns each option into a RadioButton whose view id is the option's parsed id, and checks the
     * one equal to checked; a null or empty list adds nothing. With ids "0", "1", "2" and checked
     * 0, the first button starts checked.
     */
    private void addConditionOptions(List<Category> list, RadioGroup parent, int checked) {
        if (list != null && list.size() > 0) {
            for (Category c : list) {
                RadioButton btn = (RadioButton) LayoutInflater.from(getContext())
                        .inflate(R.layout.course_filter_final_condition_item, null);
                int id = Integer.parseInt(c.getId());
                // Using the option id as the view id lets onCheckedChanged pass it straight to the
                // listener; a non-numeric id throws here.
                btn.setId(id);
                btn.setText(c.getName());
                btn.setChecked(id == checked);
                parent.addView(btn);
            }
        }
    }

    private void switchPage(int type, View newView) {
        // A repeated call for the page already shown keeps the current view. Otherwise the content
        // is replaced, which also detaches the old panel so a later call can add it again.
        if (currentPage != type) {
            container.removeAllViews();
            container.addView(newView);
            currentPage = type;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the option id that addConditionOptions gave the button.
        switch (group.getId()) {
            case R.id.filter_hard_box:
                selectedHard = checkedId;
                if (listener != null)
                    listener
                            .onHardChanged(selectedHard);
                break;
            case R.id.filter_condition_box:
                selectedCondition = checkedId;
                if (listener != null)
                    listener
                            .onConditionChanged(selectedCondition);
                break;
            default:
                break;
        }
    }
}
