/*
 * Builds a lecturer card from an inflated layout: avatar, name, expandable description, rating,
 * level badge, arrow and a bottom row with student and course counts. The layout is inflated into
 * the view once, and the children are cached in fields that every public setter then updates. The
 * name, description and integer level from XML are applied during construction through the same
 * setters a caller would use. There are two badge slots. setLecturerLevel maps an int constant to
 * a round icon in levelIv. setLevelIcon matches a localized level name and, through isAllInfo,
 * chooses which slot is shown and whether it gets the round or the square icon.
 */
package com.evvifen.enterprise.views.customitem;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.CircleImageView;
import com.evvifen.enterprise.views.text.ExpandableTextView;

public class LecturerItemView extends RelativeLayout{

    // 讲师等级 - 普通认证
    public static final int LEVEL_CERTIFICATED = 1;
    // 讲师等级 - 中级认证
    public static final int LEVEL_INTERMEDIATE = 2;
    // 讲师等级 - 高级认证
    public static final int LEVEL_ADVANCED = 3;
    // 讲师等级 - 卓越认证
    public static final int LEVEL_SUPERFINE = 4;
    // 讲师等级 - 金牌认证
    public static final int LEVEL_GOLD = 5;

    private CircleImageView avatarIv;
    private ImageView levelIv,level2Iv;
    private TextView nameTv;
    private ExpandableTextView descTv;
    private TextView rateTv;
    private View arrowView;
    private View bottomView;
    private TextView studentCountTv;
    private TextView courseCountTv;

    public LecturerItemView(Context context) {
        super(context);
        initView(null, 0);
    }

    public LecturerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public LecturerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        // With attachToRoot true, inflate returns this view itself, so root is this
        // LecturerItemView and the lookups below search the newly added children.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.lecturer_custom_item_rl, this, true);
        avatarIv = (CircleImageView) root.findViewById(R.id.course_detail_intro_lec_iv);
        levelIv = (ImageView) root.findViewById(R.id.course_detail_intro_lec_level_iv);
        level2Iv = (ImageView) root.findViewById(R.id.lecturer_custom_item_level_2_iv);
        nameTv = (TextView) root.findViewById(R.id.lecturer_custom_item_name);

        descTv = (ExpandableTextView) root.findViewById(R.id.lecturer_custom_item_description);
        rateTv = (TextView) root.findViewById(R.id.lecturer_custom_item_rate);
        arrowView = root.findViewById(R.id.lecturer_custom_item_arrow);
        bottomView = root.findViewById(R.id.lecturer_custom_item_bottom);
        studentCountTv = (TextView)root.findViewById(R.id.lecturer_custom_item_student_count);
        courseCountTv = (TextView)root.findViewById(R.id.lecturer_custom_item_course_count);
        TypedArray typedArray = null;
        try {
            // When attrs is null and no style supplies values, name and desc come back null and
            // the level falls back to LEVEL_CERTIFICATED, so only the level icon gets set.
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LecturerItemView,
                    defStyle, 0);
            String name = typedArray.getString(R.styleable.LecturerItemView_lecturer_name);
            String desc = typedArray.getString(R.styleable.LecturerItemView_lecturer_desc);
            // 讲师等级
            int lecturerLevel = typedArray.getInteger(R.styleable.LecturerItemView_lecturer_level,
                    LecturerItemView.LEVEL_CERTIFICATED);

            // A null name or description is skipped, which leaves whatever text the layout itself
            // defines.
            if (name != null) {
                setLecturerName(name);
            }

            if (desc != null) {
                setLecturerDesc(desc);
            }

            setLecturerLevel(lecturerLevel);

        } catch (Exception e) {
            // Any failure while reading attributes is only printed, and construction carries on
            // with the children set so far. The finally block hands the TypedArray back whether or
            // not reading succeeded.
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    /**
     * 设置讲师图片
     * @param resId drawable_res_id
     */
    public void setLecturerIv(@DrawableRes int resId) {
        avatarIv.setImageResource(resId);
    }

    /**
     * isAllInfo true shows level2Iv and makes levelIv INVISIBLE, so the hidden slot still takes
     * its space; false does the reverse.
     */
    public void setLevelIcon(@NonNull String lecturerLevel,boolean isAllInfo) {
        if (isAllInfo){
            level2Iv.setVisibility(View.VISIBLE);
            levelIv.setVisibility(View.INVISIBLE);
        }else {
            level2Iv.setVisibility(View.INVISIBLE);
            levelIv.setVisibility(View.VISIBLE);
        }
        // The level names are read from string resources, so lecturerLevel must match the
        // localized text exactly. For example, the intermediate text with isAllInfo true picks
        // ic_intermediate_lecturer_square_15dp for level2Iv.
        Resources resources = getContext().getResources();

        // 普通认证
        String level_certificated = resources
                .getString(R.string.lecturer_level_certificated);
        // 中级认证
        String level_intermediate = resources
                .getString(R.string.lecturer_level_intermediate);
        // 高级认证
        String level_advanced = resources
                .getString(R.string.lecturer_level_advanced);
        // 卓越认证
        String level_superfine = resources
                .getString(R.string.lecturer_level_superfine);
        // 金牌认证
        String level_gold = resources
                .getString(R.string.lecturer_level_gold);
        int levelRes;
        if (level_certificated.equals(lecturerLevel)) {
            levelRes = R.drawable.ic_certificated_lecturer_15dp;
            if (isAllInfo){
                levelRes = R.drawable.ic_certificated_lecturer_square_15dp;
            }
        } else if (level_intermediate.equals(lecturerLevel)) {
            levelRes = R.drawable.ic_intermediate_lecturer_15dp;
            if (isAllInfo){
                levelRes = R.drawable.ic_intermediate_lecturer_square_15dp;
            }
        } else if (level_advanced.equals(lecturerLevel)) {
            levelRes = R.drawable.ic_advanced_lecturer_15dp;
            if (isAllInfo){
                levelRes = R.drawable.ic_advanced_lecturer_square_15dp;
            }
        } else if (level_superfine.equals(lecturerLevel)) {
            levelRes = R.drawable.ic_superfine_lecturer_15dp;
            if (isAllInfo){
                levelRes = R.drawable.ic_superfine_lecturer_square_15dp;
            }
        } else if (level_gold.equals(lecturerLevel)) {
            levelRes = R.drawable.ic_gold_lecturer_15dp;
            if (isAllInfo){
                levelRes = R.drawable.ic_gold_lecturer_square_15dp;
            }
        } else {
            levelRes = R.drawable.ic_certificated_lecturer_15dp;
            if (isAllInfo){
                levelRes = R.drawable.ic_certificated_lecturer_square_15dp;
            }
        }
        // Only the slot made visible above receives the icon, so the hidden slot keeps its
        // previous image.
        if (isAllInfo){
            level2Iv.setImageResource(levelRes);
        }else {
            levelIv.setImageResource(levelRes);
        }
    }


    /**
     * 设置讲师图片
     */
    public void setLecturerIv(@NonNull String url) {
        // The URL is logged first. An empty URL loads nothing, not even the placeholder, so the
        // current avatar stays. The image is center-cropped at 120 by 120 pixels, and load
        // failures are only printed.
        try {
            Logger.error(url);
            if (!TextUtils.isEmpty(url)) {
                Glide.with(getContext())
                        .load(url)
                        .centerCrop()
                        .placeholder(R.drawable.icon_default_head)
                        .override(120, 120)
                        .into(avatarIv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads user avatar
     */
    public void loadAvatar(@NonNull Context context, @NonNull String url) {
        // Unlike setLecturerIv, this binds Glide to the caller's context instead of the view's
        // context, skips center-cropping and disables the fade animation; an empty URL is likewise
        // ignored.
        try {
            if (!TextUtils.isEmpty(url)) {
                Glide.with(context)
                        .load(url)
                        .placeholder(R.drawable.icon_default_head)
                        .dontAnimate()
                        .override(120, 120)
                        .into(avatarIv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置讲师名
     * @param name 讲师名
     */
    public void setLecturerName(@NonNull String name) {
        // Any exception while setting the text is swallowed without a trace.
        try {
            nameTv.setText(name);
        } catch (Exception e) {
        }
    }


    /**
     * 控制讲师名字是否显示
     * @param isVisible 显示则为true
     */
    public void setLecturerNameVisibility(boolean isVisible) {
        nameTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置讲师名字大小
     */
    public void setLecturerNameTextSize(float size) {
        // The size is read as raw pixels, not sp: passing 42 gives 42 px text whatever the font
        // scale.
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 设置讲师简介
     * @param desc 讲师简介
     */
    public void setLecturerDesc(@NonNull String desc) {
        try {
            // The text is first converted with ViewUtils.toHalfWidth and passed together with a
            // one-entry state array holding false for position 0, the same position given as the
            // last argument.
            SparseBooleanArray states = new SparseBooleanArray();
            states.put(0, false);
            descTv.setTextWithState(
                    ViewUtils.toHalfWidth(desc),
                    states,
                    0);
        } catch (Exception e) {
            // If anything above throws, the raw description is set as plain text, without the
            // half-width conversion.
            descTv.setText(desc);
        }
    }

    /**
     * 设置讲师好评率
     */
    public void setLecturerRate(String rate) {
        // Null hides the rating. Otherwise a percent sign is appended before formatting, so "98"
        // becomes "98%" inside the resource pattern. An empty string is not null and shows as just
        // "%".
        if (rate != null) {
            rateTv.setVisibility(VISIBLE);
            rateTv.setText(String.format(
                    getContext().getString(R.string.lecturer_header_rate_text_str),
                    rate + "%"));
        } else {
            rateTv.setVisibility(GONE);
        }
    }

    /**
     * 设置讲师旁显示的箭头是否显示
     * @param show 显示或隐藏
     */
    public void setArrowVisibility(boolean show) {
        if (show) {
            arrowView.setVisibility(VISIBLE);
        } else {
            arrowView.setVisibility(GONE);
        }
    }

    /**
     * 设置LV图标
     * @param level 使用常量
     */
    public void setLecturerLevel(int level) {
        // Unknown values fall back to the certificated icon. This always writes to levelIv and
        // never changes either slot's visibility.
        switch (level) {
            case LEVEL_CERTIFICATED :
                levelIv.setImageResource(R.drawable.ic_certificated_lecturer_15dp);
                break;
            case LEVEL_INTERMEDIATE :
                levelIv.setImageResource(R.drawable.ic_intermediate_lecturer_15dp);
                break;
            case LEVEL_ADVANCED :
                levelIv.setImageResource(R.drawable.ic_advanced_lecturer_15dp);
                break;
            case LEVEL_SUPERFINE :
                levelIv.setImageResource(R.drawable.ic_superfine_lecturer_15dp);
                break;
            case LEVEL_GOLD :
                levelIv.setImageResource(R.drawable.ic_gold_lecturer_15dp);
                break;
            default :
                levelIv.setImageResource(R.drawable.ic_certificated_lecturer_15dp);
                break;
        }
    }

    /**
     * 显示/隐藏最底下的一部分
     */
    public void setBottomViewShow(boolean isShown) {
        bottomView.setVisibility(isShown ? VISIBLE : GONE);
    }

    /**
     * 设置学生数
     */
    public void setStudentCount(String studentCount) {
        // A null or empty count is shown as "0" in the format string; setCourseCount below does
        // the same.
        studentCount = TextUtils.isEmpty(studentCount) ? "0" : studentCount;
        studentCountTv.setText(String.format(getResources().getString(R.string.lecturer_item_student_count_format),studentCount));
    }

    /**
     * 设置课程数
     */
    public void setCourseCount(String courseCount) {
        courseCount = TextUtils.isEmpty(courseCount) ? "0" : courseCount;
        courseCountTv.setText(String.format(getResources().getString(R.string.lecturer_item_course_count_format),courseCount));
    }
}
