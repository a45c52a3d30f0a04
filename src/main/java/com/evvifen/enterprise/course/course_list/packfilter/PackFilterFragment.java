/*
 * Shows one filter panel at a time inside a single FrameLayout: a two-level category picker, a
 * sort list, or a final page with hard, condition and difficulty radio groups plus a confirm
 * button. newInstance arguments seed the starting selections, and the setters supply the option
 * lists. Each show method builds its panel on first use and then passes it to switchPage. Click
 * and check handlers update int selection fields and forward each change to the FilterListener
 * when one is set.
 */
package com.evvifen.enterprise.course.course_list.packfilter;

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
import android.widget.TextView;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.course_list.filter.Category;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.views.CellLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackFilterFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener {
    public static final String TAG = PackFilterFragment.class.getSimpleName();
    public static final int TAB_CATE = 1;
    public static final int TAB_SORT = 2;
    public static final int TAB_FINAL = 3;
    public static final int TAB_COUNT = 3;

    private static final String KEY_CATE_ONE = "cate_one";
    private static final String KEY_CATE_TWO = "cate_two";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_CATE_ONE_NAME = "cate_one_name";

    /**
     * Single-choice checkbox list: a row is checked when its resolved id equals selectedId, and
     * lastChecked holds the checked row so a click can clear it without a full rebind.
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
         * Changes only the marker; rows reflect it at their next bind, so callers follow this with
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
            // Rows matching selectedId become lastChecked so the next click can uncheck them.
            if (h.bind(data.get(position), selectedId))
                lastChecked = h;
            h.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time because the holder may have been rebound to another
                    // position since this listener was set.
                    final int pos = h.getAdapterPosition();
                    // The listener is told first; then the old row is unchecked, this row checked,
                    // and selectedId updated so rebinding keeps the choice.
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
            // No header rows, so adapter positions index data directly.
            return 0;
        }

        interface ItemClickListener {
            void onItemSelected(Category category);
        }

        static class CateViewHolder extends RecyclerView.ViewHolder {

            private final CheckBox checkBox;

            CateViewHolder(View itemView) {
                super(itemView);
                // The item layout's root must be a CheckBox.
                checkBox = (CheckBox) itemView;
            }

            boolean bind(Category item, String selectedId) {
                // A null selectedId matches nothing, so every box shows unchecked.
                final boolean check = item.getId().equals(selectedId);
                checkBox.setChecked(check);
                checkBox.setText(item.getName());
                return check;
            }

        }

    }

    /**
     * Receives each selection change; difficulty arrives as a radio-button id through
     * onDifficultChanged.
     */
    public interface FilterListener {
        void onCateOneChanged(String id, String name);

        void onCateTwoChanged(String id, String name);

        void onSortChanged(int id, String name);

        void onConfirm();

        void onDifficultChanged(int id);

        void onHardChanged(int id);

        void onConditionChanged(int id);

    }

    private ArrayList<Category> cateOneList;
    /**
     * Second-level lists keyed by the first-level id as a string.
     */
    private HashMap<String, ArrayList<Category>> cateTwoMap;
    private ArrayList<Category> sortList;
    private ArrayList<Category> hardList;
    private ArrayList<Category> conditionList;
    private ArrayList<Category> difficultList;

    public FilterListener listener;

    private FrameLayout container;
    /**
     * Starts at 0, which matches no tab, so the first show call always installs its view.
     */
    private int currentPage;

    private View cateView;
    private RecyclerView cateOneRecycler, cateTwoRecycler;
    private CateAdapter cateTwoAdapter;
    /**
     * Zero is the value that clears the second-level selection in the first-level click handler.
     */
    private int selectedCateOne = 0;
    private int selectedCateTwo = 0;
    private String cateOneName;

    private RecyclerView sortRecycler;
    private CateAdapter sortAdapter;
    /**
     * Starts at 1, so the sort option with id "1" is checked on first display.
     */
    private int selectedSort = 1;

    private View finalView;
    private CellLayout hardBox, conditionBox, difficultBox;
    private TextView difficultText;
    private int selectedDifficultSort = 0;
    private int selectedHard = 0;
    private int selectedCondition = 0;
    /**
     * Starts at 1, so the difficulty button whose id is 1 is checked when the final page is first
     * built.
     */
    private int selectedDifficulty = 1;

    public PackFilterFragment() {
    }

    /**
     * Stores the starting selections as arguments; onCreate copies them back, with 0 for any
     * missing key.
     */
    public static PackFilterFragment newInstance(int cateOne, int cate_two, String cateOneName, int condition) {
        Bundle args = new Bundle();
        PackFilterFragment fragment = new PackFilterFragment();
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
        // Panels are swapped into this FrameLayout, which wraps its content until
        // setContainerHeight sets a height.
        this.container = new FrameLayout(inflater.getContext());
        this.container.setLayoutParams(new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
        // Requires onCreateView to have created container; edits the current layout params in
        // place.
        container.getLayoutParams().height = height;
    }

    public void setCateOneList(ArrayList<Category> list) {
        cateOneList = list;
    }

    public void setCateTwoMap(HashMap<String, ArrayList<Category>> map) {
        cateTwoMap = map;
    }

    /**
     * Fills sortList, which showSort displays.
     */
    public void setCateTwoList(ArrayList<Category> list) {
        sortList = list;
    }

    /**
     * Supplies the options for the third radio group on the final page, not a separate list page.
     */
    public void setDifficultList(ArrayList<Category> list) {
        difficultList = list;
    }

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
     * Both category adapters are built only on the first call; later calls just resync the second
     * level and switch to the page.
     */
    public void showCate() {
        if (cateView == null) {
            cateView = LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_cate, null);
        }

        // 一级分类
        if (cateOneRecycler == null) {
            cateOneRecycler = cateView.findViewById(R.id.filter_one_cate_list);
            cateOneRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            CateAdapter cateOneAdapter = new CateAdapter(getContext(),
                    String.valueOf(selectedCateOne),
                    R.layout.course_filter_one_cate_item,
                    new CateAdapter.ItemClickListener() {
                        @Override
                        public void onItemSelected(Category category) {
                            // First-level items use cate_id, which must parse as an int.
                            int id = Integer.parseInt(category.getCate_id());
                            if (selectedCateOne != id) {
                                selectedCateOne = id;
                                cateOneName = category.getCate_name();

                                if (listener != null) {
                                    listener.onCateOneChanged(String.valueOf(selectedCateOne), cateOneName);
                                }

                                // Choosing 0 clears the second-level marker and redraws the
                                // current list. Any other id checks the second-level entry with
                                // the same id and loads its list: picking 7 loads cateTwoMap["7"]
                                // with the row "7" checked.
                                if (selectedCateOne == 0) {
                                    selectedCateTwo = 0;
                                    // cateTwoAdapter is set by the time a click can arrive, since
                                    // showCate builds it before returning.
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
                // Set before resetData so rows bound from the list see the starting selection. If
                // cateOneList is still null at the first call, the first-level list stays empty,
                // because later calls skip this block.
                cateOneAdapter.setSelectedId(String.valueOf(selectedCateOne));
                cateOneAdapter.resetData(cateOneList);
            }
        }

        // 二级分类
        if (cateTwoRecycler == null) {
            // Created once; the lines after this block refresh its selection and data on every
            // call.
            cateTwoRecycler = cateView.findViewById(R.id.filter_two_cate_list);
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
                                // When the pick shares the first-level id, cateOneName is reported
                                // in place of the item's own name.
                                if (listener != null)
                                    listener.onCateTwoChanged(String.valueOf(selectedCateTwo),
                                            selectedCateTwo == selectedCateOne
                                                    ? cateOneName : category.getCate_name());
                            }
                        }
                    });
            cateTwoRecycler.setAdapter(cateTwoAdapter);
        }

        // Re-applied on every call so the panel matches selections changed since it was last
        // shown.
        cateTwoAdapter.setSelectedId(String.valueOf(selectedCateTwo));
        updateCateTwo();
        switchPage(TAB_CATE, cateView);
    }

    private void updateCateTwo() {
        // A missing key or a null list leaves the second-level list unchanged.
        if (cateTwoMap != null
                && cateTwoMap.containsKey(String.valueOf(selectedCateOne))) {
            ArrayList<Category> list = cateTwoMap.get(String.valueOf(selectedCateOne));
            if (list != null)
                cateTwoAdapter.resetData(list);
        }
    }

    public void showSort() {
        if (sortRecycler == null) {
            // The layout root must be a RecyclerView; it is inflated once and reused.
            sortRecycler = (RecyclerView) LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_sort, null);
            sortRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            sortAdapter = new CateAdapter(getContext(),
                    String.valueOf(selectedSort),
                    R.layout.course_filter_sort_item,
                    new CateAdapter.ItemClickListener() {
                        @Override
                        public void onItemSelected(Category category) {
                            // Sort options use the resolved getId, unlike the category lists.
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
        // Reloaded on each call, so a newer sortList appears.
        sortAdapter.resetData(sortList);
        switchPage(TAB_SORT, sortRecycler);
    }

    public void showFinal() {
        if (finalView == null) {
            // Built once, so all three radio groups take their options from the lists as they
            // stood at the first call.
            finalView = LayoutInflater.from(getContext())
                    .inflate(R.layout.course_filter_final, null);
            hardBox = finalView.findViewById(R.id.filter_hard_box);
            conditionBox = finalView.findViewById(R.id.filter_condition_box);
            difficultBox = finalView.findViewById(R.id.filter_difficult_box);
            difficultText = finalView.findViewById(R.id.difficult_text);
            hardBox.setOnCheckedChangeListener(this);
            conditionBox.setOnCheckedChangeListener(this);
            // All three groups report to onCheckedChanged, which tells them apart by group id.
            difficultBox.setOnCheckedChangeListener(this);

            ((Button) finalView.findViewById(R.id.filter_final_confirm))
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onConfirm();
                }
            });

            // 动态条件列表
            bindFinalConditions();
        }
        switchPage(TAB_FINAL, finalView);
    }

    private void bindFinalConditions() {
        addConditionOptions(hardList, hardBox, selectedHard);
        addConditionOptions(conditionList, conditionBox, selectedCondition);
        // Bound last, so its list decides the final visibility of the difficulty row in
        // addConditionOptions.
        addConditionOptions(difficultList, difficultBox, selectedDifficulty);
    }

    private void addConditionOptions(List<Category> list, RadioGroup parent, int checked) {
        if (list != null && list.size() > 0) {
            // Every call sets the difficulty row and its label from the list it receives, so after
            // bindFinalConditions they follow difficultList. With hard options present but
            // difficultList null, the row ends up hidden.
            difficultBox.setVisibility(View.VISIBLE);
            difficultText.setVisibility(View.VISIBLE);
            for (Category c : list) {
                RadioButton btn = (RadioButton) LayoutInflater.from(getContext())
                        .inflate(R.layout.course_filter_final_condition_item, null);
                // The parsed id becomes the button's view id, which onCheckedChanged then receives
                // as checkedId; a non-numeric id throws here.
                int id = Integer.parseInt(c.getId());
                btn.setId(id);
                btn.setText(c.getName());
                btn.setChecked(id == checked);
                parent.addView(btn);
            }
        } else {
            difficultBox.setVisibility(View.GONE);
            difficultText.setVisibility(View.GONE);
        }
    }

    private void switchPage(int type, View newView) {
        // Re-showing the current page keeps its view. Otherwise the content is replaced, detaching
        // the old panel so a later call can add it again.
        if (currentPage != type) {
            container.removeAllViews();
            container.addView(newView);
            currentPage = type;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
            case R.id.filter_difficult_box:
                // checkedId is the option id that addConditionOptions assigned as the button's
                // view id.
                selectedDifficulty = checkedId;
                if (listener != null)
                    listener
                            .onDifficultChanged(selectedDifficulty);
                break;
            default:
                break;
        }
    }
}
