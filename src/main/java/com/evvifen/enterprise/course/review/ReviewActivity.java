/*
 * Shows a course's reviews in a paged list and submits new reviews. onCreate wires four rating
 * bars, a text box, a swipe refresh and a scroll listener, then loads page 1. The presenter calls
 * back setPageTotal, and then onBusinessSuccess with the whole list built up so far, which
 * replaces the adapter's data. Scrolling to the last row while pages remain moves page forward and
 * asks for the next one; if that load fails, page is moved back. A successful submit clears the
 * form and reloads from page 1.
 */
package com.evvifen.enterprise.course.review;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.LabelViewHolder;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.views.ToolbarHelper;

import java.util.ArrayList;

/**
 * 课程评价: the reviews of the course under COURSE_ID_EXTRA, a page at a time as the list is
 * scrolled to its end, below a form that adds one (four scores of 1-5 and a text).
 */
public class ReviewActivity extends BaseActivity
		implements ReviewContract.ReviewView<ArrayList<Review>>, View.OnClickListener {
	public static final String COURSE_ID_EXTRA = "course_id";

	/**
	 * Built when the field is initialised, with this activity as its view, before onCreate has
	 * found any views.
	 */
	private final ReviewContract.ReviewPresenter presenter = new ReviewPresenterImpl(this);
	private String courseId;
	private RatingBar[] scores;
	private EditText contentEdit;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayoutManager layoutManager;
	private ReviewAdapter adapter;
	/**
	 * The 1-based number of the last page asked for.
	 */
	private int page = 1;
	/**
	 * Starts at 0, so no load-more can fire until setPageTotal reports the count.
	 */
	private int pageTotal;
	/**
	 * True while a page after the first loads; the presenter then appends it to its list.
	 */
	private boolean loadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		new ToolbarHelper((Toolbar) findViewById(R.id.toolbar_common), new ToolbarHelper.EmptyToolbarListener() {
			@Override
			public void onBack() {
				finish();
			}
		}).setTitle(R.string.review_state_text_empty);
		courseId = getIntent().getStringExtra(COURSE_ID_EXTRA);
		scores = new RatingBar[]{(RatingBar) findViewById(R.id.review_real_score_rb),
				(RatingBar) findViewById(R.id.review_show_score_rb),
				(RatingBar) findViewById(R.id.review_service_score_rb),
				(RatingBar) findViewById(R.id.review_speed_score_rb)};
		contentEdit = (EditText) findViewById(R.id.review_content_et);
		findViewById(R.id.review_commit_btn).setOnClickListener(this);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swiperefresh);
		swipeRefreshLayout.setColorSchemeResources(colorSchemes);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFirstPage();
			}
		});
		RecyclerView list = (RecyclerView) findViewById(R.id.common_recyclerview);
		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);
		adapter = new ReviewAdapter(this);
		list.setAdapter(adapter);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Fires only when no load is running, pages remain and the last adapter row is
				// visible. For example, at page 1 of 3 with row 9 of 10 visible, it asks for page
				// 2.
				if (!loadingMore && page < pageTotal
						&& layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
					// Set before the request, so scroll events that arrive while the load runs do
					// not ask for the same page again.
					loadingMore = true;
					adapter.setShowFooter(true);
					// ++page changes the field before the string is built, so page already names
					// the page being loaded; onBusinessFailed undoes it.
					presenter.loadReviews(courseId, String.valueOf(++page));
				}
			}
		});
		loadFirstPage();
	}

	private void loadFirstPage() {
		// Resetting page keeps the scroll test and hasNextPage in step with a reload from the top.
		page = 1;
		swipeRefreshLayout.setRefreshing(true);
		presenter.loadReviews(courseId, "1");
	}

	@Override
	public void onClick(View v) {
		hideKeyboard(contentEdit);
		// The scores go in the order of the scores array built in onCreate: real, show, service,
		// then speed.
		presenter.addReview(courseId, score(0), score(1), score(2), score(3), contentEdit.getText().toString());
	}

	/**
	 * An unrated bar gives "0", which the server refuses.
	 */
	private String score(int index) {
		// getRating returns a float, and the cast truncates it, so a rating of 3.5 is sent as "3".
		return String.valueOf((int) scores[index].getRating());
	}

	@Override
	public void onAddSuccess() {
		showToast(R.string.review_state_text_reviewed, null);
		// Clears the form for another review; loadFirstPage then shows the new review along with
		// the rest of the list.
		for (RatingBar bar : scores) {
			bar.setRating(0);
		}
		contentEdit.setText("");
		loadFirstPage();
	}

	/**
	 * The server's reason, or the app's try-again text when it gives none.
	 */
	@Override
	public void onAddFailed(String errorInfo, String type) {
		showToast(R.string.faile_try_again_later, TextUtils.isEmpty(errorInfo) ? null : errorInfo);
	}

	/**
	 * Unused: loadPackageCourses needs a package order's tradeNumber, which this screen has not.
	 */
	@Override
	public void showReviewCourses(ArrayList<ReviewCourse> courseList) {
	}

	@Override
	public void setPageTotal(int page) {
		// The parameter shadows the page field; only pageTotal changes here.
		pageTotal = page;
	}

	@Override
	public void setPageSize(int pageSize) {
	}

	@Override
	public boolean hasNextPage() {
		// For page 2 of 3 this is true; for page 3 of 3 it is false.
		return page < pageTotal;
	}

	@Override
	public boolean isLoadingMore() {
		return loadingMore;
	}

	/**
	 * data is the presenter's list of every page loaded, or null when the page held no usable list.
	 */
	@Override
	public void onBusinessSuccess(ArrayList<Review> data) {
		swipeRefreshLayout.setRefreshing(false);
		// A null list leaves the rows that are shown, but loadingMore is still cleared, so
		// scrolling can ask for more again.
		if (data != null) {
			adapter.resetData(data);
		}
		loadingMore = false;
	}

	@Override
	public void onBusinessFailed(String errMsg, String type) {
		swipeRefreshLayout.setRefreshing(false);
		// Only a failed load-more undoes its page step and hides the footer. For example, a failed
		// page 2 sets page back to 1, so the next scroll to the end asks for page 2 again. A
		// failed first-page load leaves page at 1.
		if (loadingMore) {
			page--;
			adapter.setShowFooter(false);
			loadingMore = false;
		}
		showToast(R.string.faile_try_again_later, TextUtils.isEmpty(errMsg) ? null : errMsg);
	}

	/**
	 * One label row a review: its text, then its four scores; the loading footer below them.
	 */
	private static class ReviewAdapter extends LoadMoreAdapter<ArrayList<Review>> {

		ReviewAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemViewType(int position) {
			// Positions 0 to getDataCount()-1 are reviews, and any later position is the footer.
			// With 10 reviews, position 10 is the footer.
			return position < getDataCount() ? dataViewType : footerViewType;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return viewType == footerViewType ? createFooterViewHolder(parent) : createContentViewHolder(parent);
		}

		@Override
		protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent) {
			return createLabelViewHolder(parent);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The footer holder is not a LabelViewHolder, so it is skipped. With no header rows,
			// position is also the index into data.
			if (holder instanceof LabelViewHolder) {
				Review r = data.get(position);
				((LabelViewHolder) holder).setText(context.getString(R.string.review_item_format,
						r.content, r.realScore, r.showScore, r.serviceScore, r.speedScore));
			}
		}

		@Override
		protected int getHeaderCount() {
			// Zero headers lets onBindViewHolder use position directly as the data index.
			return 0;
		}
	}
}
