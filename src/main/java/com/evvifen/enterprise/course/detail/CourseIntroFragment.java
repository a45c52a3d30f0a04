/*
 * Shows a course's intro page: name, period, author, description, teaching aims and target
 * audience, plus a lecturer card with avatar, name, description and a level badge. Views are bound
 * in onViewCreated and stay blank until the parent pager pushes a CourseDesc into showCourseDesc;
 * the fragment does not fetch anything itself.
 */
package com.evvifen.enterprise.course.detail;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.CircleImageView;
import com.evvifen.enterprise.views.text.ExpandableTextView;

/**
 * Use the {@link CourseIntroFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CourseIntroFragment extends BaseFragment {
    // 讲师等级
    public static final int TYPE_CERTIFIED = 1;
    public static final int TYPE_INTERMEDIATE = 2;
    public static final int TYPE_ADVANCED = 3;
    public static final int TYPE_SUPERFINE = 4;
    public static final int TYPE_GOLD = 5;
    /**
     * Argument key under which newInstance stores the course id.
     */
    private static final String COURSE_ID_KEY = "course_id_key";
    private TextView courseNameText;
    private TextView authorText;
    private TextView periodText;
    private TextView targetAudienceText;
    private View lecturerSpaceView;
    private TextView aimsText;
    private TextView descText;
    private CircleImageView lecturerAvatar;
    private TextView lecturerName;
    private ImageView levelIcon;
    private ExpandableTextView lecturerDescText;
    public CourseIntroFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     *
     * @return A new instance of fragment CourseIntroFragment.
     */
    public static CourseIntroFragment newInstance(String courseId) {
        Bundle bundle = new Bundle();
        bundle.putString(COURSE_ID_KEY,courseId);
        CourseIntroFragment fragment = new CourseIntroFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getTitle() {
        // Read through the application context, so it needs no attached activity; the parent pager
        // uses it as the tab label.
        return CtoApplication.getInstance().getString(R.string.course_comments_title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_intro_root, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        courseNameText = (TextView)view.findViewById(R.id.course_detail_intro_header_tv);
        authorText = (TextView)view.findViewById(R.id.course_author_tv);
        periodText = (TextView)view.findViewById(R.id.course_period_tv);

        descText = (TextView)view.findViewById(R.id.course_detail_desc);
        aimsText = (TextView)view.findViewById(R.id.course_detail_aims);
        //讲师条目
        lecturerSpaceView = view.findViewById(R.id.course_detail_intro_lec_above_space);
        lecturerAvatar = (CircleImageView)view.findViewById(R.id.course_detail_intro_lec_iv);
        lecturerName = (TextView)view.findViewById(R.id.course_detail_intro_lec_name);
        levelIcon = (ImageView)view.findViewById(R.id.course_detail_intro_lec_level_iv);
        lecturerDescText = (ExpandableTextView)view.findViewById(R.id.lecturer_custom_item_description);
        targetAudienceText = (TextView)view.findViewById(R.id.course_targetAudience);
    }

    /**
     * The views are bound in onViewCreated; calling this before then throws. A missing lecturer
     * info leaves the author text empty; the description, aims and audience are still set.
     */
    public void showCourseDesc(CourseDesc courseDesc) {

        //课程名称
        courseNameText.setText(courseDesc.getName());
        setPeriod(courseDesc.getPeriod());
        setCourseName(courseDesc.getName());
        // 课程讲师
        String lecturer = courseDesc.getLecturerInfo() != null ? courseDesc.getLecturerInfo().getName() : null;
        // A null or empty name still reaches setText, so the author text is cleared rather than
        // left stale.
        if (!TextUtils.isEmpty(lecturer)) {
            authorText.setText(lecturer);
        }else{
            authorText.setText(  lecturer );
        }
        //描述
        descText.setText(courseDesc.getDesc());
        // 教学目标
        aimsText.setText(courseDesc.getTeachingAims());
        //目标受众
        targetAudienceText.setText(courseDesc.getTargetAudience());
        // Runs last, and its failures are caught inside, so a broken lecturer card cannot stop the
        // course texts.
        showLecturerInfo(courseDesc);
    }

    private void showLecturerInfo(CourseDesc courseDesc){
        try {
            LecturerInfo lecturerInfo = courseDesc.getLecturerInfo();
            // The space above the card is shown even when lecturer info is null, because it is set
            // before the first lecturer read throws.
            lecturerSpaceView.setVisibility(View.VISIBLE);
            // The avatar loads only for a non-empty URL; otherwise the view keeps its previous
            // image.
            if (!TextUtils.isEmpty(lecturerInfo.getImgUrl())) {
                Glide.with(getContext())
                        .load(lecturerInfo.getImgUrl())
                        .centerCrop()
                        .into(lecturerAvatar);
            }
            lecturerName.setText(lecturerInfo.getName());
            lecturerDescText.setText(ViewUtils.toHalfWidth(lecturerInfo.getDesc()));
            // Only an all-digit level sets the badge, for example "3" gives the advanced icon; a
            // non-numeric level leaves the badge unchanged.
            if (TextUtils.isDigitsOnly(lecturerInfo.getLevel())){
                setLecturerLevelIcon(Integer.parseInt(lecturerInfo.getLevel()));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void setLecturerLevelIcon(int level){
        // Levels 1 to 5 each pick their own badge; any other number, such as 0 or 9, falls back to
        // the certified icon.
        switch (level){
            case TYPE_CERTIFIED:
                levelIcon.setImageResource(R.drawable.ic_certificated_lecturer_15dp);
                break;
            case TYPE_INTERMEDIATE:
                levelIcon.setImageResource(R.drawable.ic_intermediate_lecturer_15dp);
                break;
            case TYPE_ADVANCED:
                levelIcon.setImageResource(R.drawable.ic_advanced_lecturer_15dp);
                break;
            case TYPE_SUPERFINE:
                levelIcon.setImageResource(R.drawable.ic_superfine_lecturer_15dp);
                break;
            case TYPE_GOLD:
                levelIcon.setImageResource(R.drawable.ic_gold_lecturer_15dp);
                break;
            default:
                levelIcon.setImageResource(R.drawable.ic_certificated_lecturer_15dp);
                break;
        }
    }

    /**
     *
     * @param currentPeriod 当前课时
     */
    private void setPeriod( @NonNull  String currentPeriod){
        periodText.setText(currentPeriod);
    }

    private void setCourseName(String title) {
        try {
            // Errors are only logged, so the caller carries on with the other fields.
            courseNameText.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
