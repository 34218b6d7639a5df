/*
 * Runs a full-screen, swipeable intro of animated logo pages, with one indicator dot and one pair
 * of captions per page. initView reads the logo resource ids, builds one ImageView and one dot per
 * id, and shows page 0. Each later page change loads that page's GIF and updates the captions and
 * dots. The start button checks a first-login flag in the shared preferences. On the first launch
 * it sets the flag and opens registration; otherwise it just closes.
 */
package com.pelritix.ride.login.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.login.adapter.MyPageAdapter;
import com.pelritix.ride.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PageActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    /**
     * One full-size ImageView per entry of logoArray, in the same order, so index i in views, dots
     * and logoArray always refers to the same page.
     */
    private List<View> views = new ArrayList<>();
    private List<View> dots = new ArrayList<>();
    private LinearLayout bottomDot;
    /**
     * Drawable ids read from the logo_page_array resource; its length fixes how many pages and
     * dots are built.
     */
    private int[] logoArray;
    private Button pageBtn;
    private TextView oneText, twoText;

    @Override
    protected int setLayoutViewId() {
        return R.layout.page_activity;
    }

    @Override
    protected void init() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void initView() {
        //将保存在资源文件中ImageView 图片转化为数组
        TypedArray typedArray = getResources().obtainTypedArray(R.array.logo_page_array);
        logoArray = new int[typedArray.length()];
        for (int i = 0; i< typedArray.length(); i++) {
            // Entries that are not resource references come back as 0 because of the default
            // passed here.
            int resourceId = typedArray.getResourceId(i, 0);
            logoArray[i] = resourceId;
        }
        // A TypedArray must be recycled after reading; the ids are already copied into logoArray,
        // so nothing reads it later.
        typedArray.recycle();
        viewPager = (ViewPager) findViewById(R.id.page_view);
        bottomDot = (LinearLayout) findViewById(R.id.page_bottom_dot);
        pageBtn = (Button) findViewById(R.id.page_start_btn);
        pageBtn.setOnClickListener(this);
        oneText = (TextView) findViewById(R.id.page_text_one);
        twoText = (TextView) findViewById(R.id.page_text_two);
        // The label is chosen once, when the screen is built, so it does not change while the
        // intro is open.
        if (isFirstLogin()) {
            pageBtn.setText(getString(R.string.page_btn_text));
        } else {
            pageBtn.setText(getString(R.string.page_btn_text_two));
        }
        //按钮字体
        CommonUtils.setFont(this, pageBtn, "Montserrat-Bold");
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams dotParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, giving 20 px between neighbouring dots.
        dotParams.setMargins(10, 0, 10, 0);
        //将要显示的logo，保存起来
        for (int i = 0; i < logoArray.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(layoutParams);
            views.add(imageView);
            //每页一个底部的点
            ImageView dot = new ImageView(this);
            bottomDot.addView(dot, dotParams);
            dots.add(dot);
        }
        //viewPager设置adapter
        MyPageAdapter myPageAdapter = new MyPageAdapter(views);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(myPageAdapter);
        //默认显示第一张image
        Glide.with(getApplicationContext()).load(logoArray[0]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into((ImageView) views.get(0));
        setPageDescriptionText(0);
        setDotBackground(0);
    }

    //判断是否是首次登陆，true - 是
    private boolean isFirstLogin() {
        // An absent key reads as the string "null", so a missing key, the literal "null" and an
        // empty value all count as a first login.
        String isFirstLogin = shared.getString("is_first_login", "null");
        if ("null".equals(isFirstLogin) || TextUtils.isEmpty(isFirstLogin)) {
            return true;
        }
        return false;
    }

    //设置点选中 - 背景色切换
    private void setDotBackground(int selected) {
        // Exactly one dot, the one at the selected index, gets the solid background; every other
        // dot is hollow.
        for (int i = 0; i < dots.size(); i++) {
            if (i == selected) {
                dots.get(i).setBackgroundResource(R.drawable.solid_img);
            } else {
                dots.get(i).setBackgroundResource(R.drawable.hollow_img);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        //滑动到指定位置，切换显示指定图片
        Glide.with(getApplicationContext()).load(logoArray[position]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into((ImageView) views.get(position));
        setPageDescriptionText(position);
        setDotBackground(position);
    }
    //滑动对应的图片，设置文字对象
    private void setPageDescriptionText(int position) {
        // Captions are ordered by position, not by resource name: position 1 shows the "four"
        // texts and positions 2 and 3 show "two" and "three". Any position above 3 leaves the
        // previous captions in place.
        switch (position) {
            case 0:
                oneText.setText(getString(R.string.page_one_top_text));
                twoText.setText(getString(R.string.page_one_bottom_text));
                break;
            case 1:
                oneText.setText(getString(R.string.page_four_top_text));
                twoText.setText(getString(R.string.page_four_bottom_text));
                break;
            case 2:
                oneText.setText(getString(R.string.page_two_top_text));
                twoText.setText(getString(R.string.page_two_bottom_text));
                break;
            case 3:
                oneText.setText(getString(R.string.page_three_top_text));
                twoText.setText(getString(R.string.page_three_bottom_text));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.page_start_btn:
                // Storing "1" makes isFirstLogin false from then on, so the intro only sends the
                // user to registration once.
                if (isFirstLogin()) {   //首次
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("is_first_login", "1");
                    // commit writes synchronously, so the flag is saved before RegisterActivity
                    // starts.
                    editor.commit();
                    Intent intent = new Intent(PageActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                break;
        }
    }
}
