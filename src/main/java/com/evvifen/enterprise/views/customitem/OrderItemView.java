/*
 * Shows one order as a card: a colour strip and a top row with the order number, the pay state and
 * a purchase-device icon; a middle area with cover, title, price and author; and cancel, pay and
 * review buttons. Callers fill it through setters. bindOrder sets isTraining and isPackage, which
 * setPayState, setReviewState and onClick all read, so bindOrder needs to run before them.
 * setPayState also reads courseType, and the pay click reads orderDevice. Clicks on the middle
 * area and on the three buttons reach onClick, which sends the stored ids to the
 * OrderItemListener; with no listener they do nothing.
 */
package com.evvifen.enterprise.views.customitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.R;

public class OrderItemView extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {

    private View topView;
    private View bottomIncludeView;
    private View topColorView;

    private ImageView payStateIv;

    // 根View
    private FrameLayout cardLayout;
    // 订单号文本
    private TextView orderIdTv;
    // 支付状态文本
    private TextView stateTv;

    // 图像View
    private ImageView coverIv;
    // 标题（课程或包的）
    private TextView titleTv;
    // 原始价格
    private TextView oldPriceTv;
    /**
     * 作者/讲师
     */
    private TextView authorTv;
    // 购买时间文本
    private TextView dateTv;

    private Button cancelBtn;
    private Button payBtn;
    // 评论按钮
    private Button reviewBtn;
    private View reviewSpaceView;

    //作者旁边的 -- 视频图标
    private View courseTypeIv;
    //手机会员的标签
    private View mobileVipView;

    // 显示类型：课程/专题/培训
    private TextView typeTv;
    /** 总价，默认不显示 */
    private TextView totalPriceTv;

    /**
     * These are the ARGB colours of the top colour strip: setPayState uses the first for its third
     * state and the second for its other two.
     */
    public static final int COLOR_ACTIVE = 0xFF00B9F1;
    public static final int COLOR_INACTIVE = 0xFFB6B6B6;

    private OrderItemListener listener;

    private String orderId;
    private String courseId;
    private String courseTitle;
    private String shortOrderId;

    //1代表视频
    private String courseType = "3";

    // 0代表课程 1代表专题 2代表训练营
    private String orderCourseType;

    private boolean isReviewable;

    /**
     * Stored by setOrderDevice; the value 2 sends pay clicks to onPayRequested instead of
     * onPayCourse.
     */
    private int orderDevice;

    /**
     * Set to true only when bindOrder receives "2". It changes the paid-state text, the review
     * button text and the review click target.
     */
    private boolean isTraining = false;

    // 是否是套餐课程
    private boolean isPackage;
    // 套餐id
    private String packageId;



    public OrderItemView(Context context) {
        super(context);
        initView();
    }

    public OrderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OrderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // inflate and initialize views
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.order_custom_view_root, this, true);
        // rootView is this view, because attachToRoot is true, so the plain findViewById calls
        // below search the same hierarchy.
        cardLayout = (FrameLayout) rootView.findViewById(R.id.order_custom_view_root_cv);

        topColorView = rootView.findViewById(R.id.order_custom_view_top_color);

        payStateIv = (ImageView) findViewById(R.id.order_custom_item_pay_state_iv);
        orderIdTv = (TextView) findViewById(R.id.order_custom_view_root_id_tv);
        stateTv = (TextView) findViewById(R.id.order_custom_view_root_state_tv);

        // Only the middle area and the three buttons are registered here as click sources.
        findViewById(R.id.order_custom_view_middle)
                .setOnClickListener(this);

        coverIv = (ImageView) findViewById(R.id.order_custom_view_iv);
        titleTv = (TextView) findViewById(R.id.order_custom_view_title_tv);
        oldPriceTv = (TextView) findViewById(R.id.order_custom_item_old_price_tv);
        authorTv = (TextView) findViewById(R.id.order_custom_item_author_tv);
        courseTypeIv = findViewById(R.id.order_custom_item_course_type_iv);

        dateTv = (TextView) findViewById(R.id.order_custom_view_root_date_tv);

        cancelBtn = (Button) findViewById(R.id.order_custom_view_root_cancel_btn);
        payBtn = (Button) findViewById(R.id.order_custom_view_root_pay_btn);
        reviewBtn = (Button) findViewById(R.id.order_custom_view_root_review_btn);
        reviewSpaceView = findViewById(R.id.order_custom_view_root_space);
        mobileVipView = findViewById(R.id.order_custom_view_mobile_vip);

        topView = findViewById(R.id.order_custom_view_top);
        bottomIncludeView = findViewById(R.id.order_custom_view_bottom_include);
        typeTv = (TextView) findViewById(R.id.order_custom_view_type);
        totalPriceTv = (TextView) findViewById(R.id.order_custom_view_total_price);
        // The total price is hidden until setTotalPrice gets a non-empty value.
        totalPriceTv.setVisibility(View.GONE);

        // set click listeners
        cancelBtn.setOnClickListener(this);
        payBtn.setOnClickListener(this);
        reviewBtn.setOnClickListener(this);
    }

    /**
     * Changes only the strip colour; no button's enabled state is touched.
     */
    private void setRootViewEnable(boolean enable) {
        if (topColorView != null) {
            topColorView.setBackgroundColor(
                    enable ? COLOR_ACTIVE : COLOR_INACTIVE);
        }
    }

    public void setCourseId(@NonNull String id) {
        this.courseId = id;
    }

    /**
     * 绑定订单id
     *
     * @param id 订单id
     * @param isPackage 是否为套餐
     * @param orderCourseType 类型
     * @param isReviewable 是否以订单id评价
     */
    public void bindOrder(@NonNull String id, boolean isPackage,String orderCourseType, boolean isReviewable) {

        // isPackage and orderId are stored before the switch, so a null orderCourseType still
        // records them and then throws NullPointerException when the switch reads it.
        setIsPackage(isPackage);

        this.orderId = id;
        this.isReviewable = isReviewable;
        this.orderCourseType = orderCourseType;
        //设置类型
        isTraining = false;
        String type;
        switch (orderCourseType) {
            case "0":
                type = getContext().getString(R.string.course_str);
                break;
            case "1":
                type = getContext().getString(R.string.package_str);
                break;
            case "2":
                type = getContext().getString(R.string.training_course);
                isTraining = true;
                break;
            // Unknown type codes are labelled as a course and are not treated as training.
            default:
                type = getContext().getString(R.string.course_str);
                break;
        }
        typeTv.setText(type);
        typeTv.setVisibility(VISIBLE);

        orderIdTv.setText(String.format(
                getContext().getString(R.string.order_id_format_text),
                id));



    }



    public void setShortOrderId(String shortOrderId) {
        this.shortOrderId = shortOrderId;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
        // Only "1" shows the video icon next to the author; null, empty and every other value hide
        // it.
        if (!TextUtils.isEmpty(courseType)&&"1".equals(courseType)){
            courseTypeIv.setVisibility(VISIBLE);
        }else
            courseTypeIv.setVisibility(GONE);
    }

    /**
     * 设置课程图片URL
     */
    public void setCourseImageUrl(@NonNull String url) {
        // An empty URL loads nothing, so the previous cover stays. Otherwise the image is
        // center-cropped at 267 by 200 pixels with a cross-fade.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(getContext())
                    .load(url)
                    .placeholder(R.drawable.ico_course_default)
                    .crossFade()
                    .override(267, 200)
                    .centerCrop()
                    .into(coverIv);
        }
    }

    /**
     * 设置课程名
     */
    public void setCourseTitle(@NonNull String title) {
        try {
            this.courseTitle = title;
            titleTv.setText(title);
        } catch (Exception e) {
        }
    }

    /**
     * 设置课程原价
     */
    public void setCoursePrice(@NonNull String price) {
        oldPriceTv.setText(String.format(
                getResources().getString(R.string.checkout_course_price),
                price));
    }


    /**
     * 设置课程作者
     */
    public void setCourseAuthor(@NonNull String author) {
        try {
            authorTv.setText(author);
        } catch (Exception e) {
        }
    }


    /**
     * 设置购买日期
     */
    public void setOrderDate(@NonNull String date) {
        // 订单日期
        dateTv.setText(String.format(
                getContext().getString(R.string.order_create_time_format),
                date));
    }


    /**
     * Has an empty body, so calling it changes nothing.
     */
    @Deprecated
    public void setAvailableToDate(@NonNull String date) {

    }

    /**
     * 设置订单支付状态
     *
     * @param state 支付状态
     */
    public void setPayState(@NonNull String state) {

        // The pay-state icon is hidden first and shown again only in the second branch. A state
        // text matching none of the three literals leaves everything else as it was.
        setPayStateIconVisible(false);
        switch (state) {
            // The first literal greys the strip and hides the state text and all three buttons.
            case "\u5df2\u53d6\u6d88":
                setRootViewEnable(false);
                stateTv.setVisibility(View.GONE);
                setReviewVisible(false);
                setCancelButtonVisible(false);
                setCancelEnable(false);
                setPayButtonVisible(false);
                break;
            // The second literal greys the strip and shows the pay-state icon. Training orders
            // replace the state text with train_has_buy. The review button is shown only while
            // courseType is "3"; cancel and pay are hidden.
            case "\u5df2\u4ed8\u6b3e":
                setRootViewEnable(false);
                if(isTraining){
                    // 培训课程使用单独的状态文本
                    stateTv.setText(R.string.train_has_buy);
                }else{
                    stateTv.setText(state);

                }
                stateTv.setVisibility(View.VISIBLE);
                setReviewVisible(TextUtils.equals("3",courseType));
                setCancelButtonVisible(false);
                setCancelEnable(false);
                setPayButtonVisible(false);
                setPayStateIconVisible(true);
                break;
            // The third literal uses the active strip colour, shows the state text and enables the
            // cancel and pay buttons, with the pay button labelled to_pay_order; review is hidden.
            case "\u5f85\u4ed8\u6b3e":
                setRootViewEnable(true);
                stateTv.setText(state);
                stateTv.setVisibility(View.VISIBLE);
                setReviewVisible(false);
                setCancelButtonVisible(true);
                setCancelEnable(true);
                setPayButtonVisible(true);
                payBtn.setText(R.string.to_pay_order);
                setPayEnable(true);
                break;
        }
    }

    private void setPayStateIconVisible(boolean visible) {
        payStateIv.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setPayButtonVisible(boolean visible) {
        payBtn.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setPayEnable(boolean enable) {
        payBtn.setEnabled(enable);
    }

    private void setCancelEnable(boolean enable) {
        cancelBtn.setEnabled(enable);
    }

    private void setCancelButtonVisible(boolean visible) {
        cancelBtn.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * This sets only the review button's text and enabled state; its visibility comes from
     * setPayState. States 0, 1 and 3 leave it enabled with different texts, 2 disables it, and
     * other values leave it unchanged.
     */
    public void setReviewState(int reviewState) {
        switch (reviewState) {
            case 0:
                setReviewEnable(true);
                setReviewText(R.string.review_state_text_empty);
                break;
            case 1:
                setReviewEnable(true);
                setReviewText(R.string.review_state_text_enable);
                break;
            case 2:
                setReviewEnable(false);
                setReviewText(R.string.review_state_text_reviewed);
                break;
            case 3:
                setReviewEnable(true);
                setReviewText(R.string.review_state_text_append);
                break;
        }

        // For training orders this overrides the switch whatever the state, so the button always
        // reads view_course and stays enabled.
        if (isTraining) {
            setReviewEnable(true);
            setReviewText(R.string.view_course);
        }
    }

    private void setReviewText(@StringRes int text) {
        reviewBtn.setText(text);
    }

    private void setReviewEnable(boolean enable) {
        reviewBtn.setEnabled(enable);
    }

    private void setReviewVisible(boolean visible) {
        reviewBtn.setVisibility(visible ? VISIBLE : GONE);
        // The spacer beside the review button is hidden and shown together with it.
        reviewSpaceView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置购买设备图标
     */
    public void setOrderDevice(int order_device) {
        this.orderDevice = order_device;
        // The value is stored for the pay click, and an icon is drawn left of the state text. 1
        // and 3 share the pad icon, 4 and 5 share the Android icon, and 0 or any unknown value
        // gets the PC icon.
        switch (order_device) {
            case 0: // 网页
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_pc_14dp,0,0,0);
                break;
            case 1: // ipad
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_pad_14dp,0,0,0);
                break;
            case 2: // iphone
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_iphone_16dp,0,0,0);
                break;
            case 3: // ipad
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_pad_14dp,0,0,0);
                break;
            case 4: // 安卓
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_android_16dp,0,0,0);
                break;
            case 5:
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_android_16dp,0,0,0);
                break;
            default:
                stateTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_pc_14dp,0,0,0);
                break;
        }
    }

    public void setOrderItemListener(OrderItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            //套餐 / 课程 --> 进入课程页
            case R.id.order_custom_view_middle:
                // Packages send packageId, which stays null unless setPackageId was called; other
                // orders send courseId.
                listener.onCourseClick(isPackage ? packageId : courseId, orderCourseType, isPackage);
                break;
            //取消订单
            case R.id.order_custom_view_root_cancel_btn:
                listener.onCancelOrder(orderId, courseType);
                break;

            // 支付
            case R.id.order_custom_view_root_pay_btn:
                // Orders bought from device 2 call onPayRequested with no data and return; all
                // others go to onPayCourse with the stored title, order id and course type.
                if (orderDevice == 2) { // 如果是iphone购买的课程
                    listener.onPayRequested();
                    break;
                }
                // pay course action

                listener.onPayCourse(courseTitle,orderId,courseType);
                break;
            // 评价
            case R.id.order_custom_view_root_review_btn:
                // Training orders open the course by courseId even when isPackage is true. Other
                // orders pass the order id with true when they are reviewable or a package, and
                // the course id with false otherwise.
                if(isTraining){
                    //是培训课程
                    listener.onCourseClick(courseId, orderCourseType, isPackage);
                }else{
                    if (isReviewable) {
                        listener.onReviewClick(orderId, true);
                    } else if (isPackage) {
                        listener.onReviewClick(orderId, true);
                    } else {
                        // 评论课程的时候，直接发那个课程id
                        listener.onReviewClick(courseId, false);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener == null) {
            return false;
        }
        // Both listed ids forward courseId. The long press is consumed by returning true whenever
        // a listener is set, even for other views.
        switch (v.getId()) {
            // 课程视图长按
            case R.id.order_custom_view_root_cv:
            case R.id.order_custom_view_middle:
                listener.onCourseLongClick(courseId);
            default:
                break;
        }
        return true;
    }

    public void setMobileVip(String isMobileVip){
        // Null, empty or "0" hides the mobile member tag; any other text shows it.
        if (TextUtils.isEmpty(isMobileVip)||"0".equals(isMobileVip)){
            mobileVipView.setVisibility(GONE);
        }else mobileVipView.setVisibility(VISIBLE);
    }
    public interface OrderItemListener {

        /**
         * 点击课程项 OrderView -> 传课程id
         * 课程项包括类型 CourseView
         * @param id 课程id / 套餐id
         * @param courseType 课程类型
         * @param isPackage 是否是套餐
         */
        void onCourseClick(String id,String courseType , boolean isPackage);

        /**
         * 购买课程
         */
        void onPayCourse(String courseName,String orderId,String courseType);

        /**
         * 取消订单
         */
        void onCancelOrder(String orderId,String courseType);

        /**
         * 评价课程
         * @param courseOrOrderId 课程id 或 订单id （决定与第2个参数）
         * @param isReviewable    是否是课程可评论的（可评论传订单id，否则传课程id）
         */
        void onReviewClick(String courseOrOrderId, boolean isReviewable);


        /**
         * 课程项 OrderView 的长按
         */
        void onCourseLongClick(String courseId);

        void onPayRequested();
    }

    private void setIsPackage(boolean isPackage) {
        this.isPackage = isPackage;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setTopVisible(boolean visible){
        // The card's existing layout params are changed in place. Visible uses a top margin of
        // dip_5 and shows the strip, the top row and the bottom buttons; hidden sets the margin to
        // 0 and hides all three.
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) cardLayout.getLayoutParams();
        if(visible){
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dip_5);
            topColorView.setVisibility(VISIBLE);
            topView.setVisibility(VISIBLE);
            bottomIncludeView.setVisibility(VISIBLE);

        }else{
            layoutParams.topMargin = 0;
            topColorView.setVisibility(GONE);
            topView.setVisibility(GONE);
            bottomIncludeView.setVisibility(GONE);
        }

    }

    public void setTotalPrice(String totalPrice){
        try{
            // An empty value hides the line, but the text is still set, so null becomes the word
            // "null" in a hidden view.
            if(TextUtils.isEmpty(totalPrice)){
                totalPriceTv.setVisibility(GONE);
            }else{

                totalPriceTv.setVisibility(VISIBLE);
            }
            // The amount is wrapped in a red font tag after a fixed sign character, and
            // Html.fromHtml turns it into coloured text. For example, "12.00" is inserted as that
            // tagged fragment into total_price_str_format.
            totalPriceTv.setText(Html.fromHtml(String.format(getResources().getString(R.string.total_price_str_format),"<font color=#de1414>\uffe5"+totalPrice+"</font>")));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setBottomVisible(boolean visible){
        bottomIncludeView.setVisibility(visible?VISIBLE:GONE);
    }

}
