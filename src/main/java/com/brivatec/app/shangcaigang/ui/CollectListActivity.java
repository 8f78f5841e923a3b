/*
 * Screen that lists collected items in tabs: a ViewPager holds one page per entry of the
 * collect_category string array and is bound to a TabPageIndicator. A page-change listener keeps
 * select_index one greater than the selected page position. The push and search buttons both read
 * that index. Push opens the publishing screen whose constant matches the index, but only for a
 * logged-in user, and search passes the index on as an extra.
 */
package com.brivatec.app.shangcaigang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.R;
import com.brivatec.app.shangcaigang.adapter.CollectListCategoryPagerAdapter;
import com.brivatec.app.shangcaigang.indicator.TabPageIndicator;
import com.brivatec.app.shangcaigang.utils.Constants;
import com.brivatec.app.shangcaigang.utils.MyApplication;
import com.brivatec.app.shangcaigang.utils.Utils;

public class CollectListActivity extends FragmentActivity implements View.OnClickListener {
    ViewPager vp_pager;
    TabPageIndicator ti_indicator;
    private static final String TAG = SecondaryMarketGoodsListActivity.class.getName();
    /**
     * A 1-based tab index that starts at 1, so the first tab counts as selected before any
     * page-change event arrives.
     */
    int select_index = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        MyApplication.activities.add(this);
        findViewById(R.id.iv_goback).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText("我的收藏");
        findViewById(R.id.ll_push).setOnClickListener(this);
        findViewById(R.id.ll_search).setOnClickListener(this);
        String[] tabString = getResources().getStringArray(R.array.collect_category);
        vp_pager = (ViewPager) findViewById(R.id.vp_pager);
        vp_pager.setAdapter(new CollectListCategoryPagerAdapter(getSupportFragmentManager(),tabString));
        ti_indicator = (TabPageIndicator) findViewById(R.id.vp_indicator);
        ti_indicator.setViewPager(vp_pager);
        vp_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Converts the 0-based pager position to the 1-based index. For example, position
                // 2 gives select_index 3.
                select_index = position+1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.activities.remove(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch(v.getId()){
            case R.id.iv_goback:
                finish();
                break;
            case R.id.ll_push:
                if(Utils.isLogin(this)){
                    // The index is compared with the search-index constants. An index matching
                    // none of them leaves intent null, so no screen opens.
                    switch(select_index){
                        case Constants.SEARCH_INDEX_SERONKARY_MARKET:
                            intent = new Intent(this,PushSecondaryMarketGoodsActivity.class);
                            break;
                        case Constants.SEARCH_INDEX_JOB:
                            intent = new Intent(this,PushJobActivity.class);
                            break;
                        case Constants.SEARCH_INDEX_DISCUNT:
                            intent = new Intent(this,PushDiscountActivity.class);
                            break;
                        case Constants.SEARCH_INDEX_HOUSE:
                            intent = new Intent(this,PushHouseActivity.class);
                            break;
                        case Constants.SEARCH_INDEX_DEBIT:
                            intent = new Intent(this,PushDebitActivity.class);
                            break;
                        default:
                            break;

                    }
                    if (intent!=null){
                        startActivity(intent);
                    }
                }else{
                    Utils.showToast(this,"请先登录");
                    Intent intent1 = new Intent(this,LoginActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.ll_search:
                // Search needs no login and receives the current tab index under the
                // Constants.SEARCH_INDEX key.
                Intent intent1 = new Intent(this, SearchActivity.class);
                intent1.putExtra(Constants.SEARCH_INDEX, select_index);
                startActivity(intent1);
                break;
        }
    }
}
