/*
 * Shows a six-page guide in a ViewPager whose adapter is built on the support fragment manager,
 * with six dot images acting as the position indicator in place of the hidden tab strip. onCreate
 * sets the layout, then initViews looks up every view before setupPager attaches the adapter and
 * listeners. The page-change listener is the only place that updates currentPage, the dots and the
 * skip button. The next button reads currentPage to step forward, or to leave on the last page.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.ads.MyBaseActivityWithAds;

public class GuideActivity extends MyBaseActivityWithAds {
    private ViewPager guidePager;
    private TabLayout guideTabs;
    /**
     * Indicator dots, one per page index: countImage1 matches PAGE_0 and countImage6 matches
     * PAGE_5, and exactly one shows circle_select at a time.
     */
    ImageView countImage1, countImage2, countImage3, countImage4, countImage5, countImage6;
    TextView skipButton;
    ImageView nextButton;
    /**
     * Page last reported by onPageSelected. It starts at PAGE_0 because the pager opens on its
     * first item and does not report that initial selection.
     */
    private int currentPage = PAGE_0;
    /**
     * Page indices used as switch cases in onPageSelected. PAGE_5 is the last page, where the next
     * button closes the guide.
     */
    public static final int PAGE_0 = 0;
    public static final int PAGE_1 = 1;
    public static final int PAGE_2 = 2;
    public static final int PAGE_3 = 3;
    public static final int PAGE_4 = 4;
    public static final int PAGE_5 = 5;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
    }


    private void initViews() {
        skipButton = findViewById(R.id.btnSkipGuide);
        nextButton = findViewById(R.id.btnNextGuide);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip goes through onBackPressed, the same path as the system back key.
                onBackPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advance to the next page, or close the guide on the last one
                if (currentPage < PAGE_5) {
                    // For example, on page 2 the pager moves to item 3, and onPageSelected then
                    // sets currentPage to 3. The field is not changed here.
                    guidePager.setCurrentItem(currentPage + 1);
                } else {
                    // Reached only when currentPage is PAGE_5, so on the last page next closes the
                    // guide the way skip does.
                    onBackPressed();
                }
            }
        });
        countImage1 = findViewById(R.id.imgCount1);
        countImage2 = findViewById(R.id.imgCount2);
        countImage3 = findViewById(R.id.imgCount3);
        countImage4 = findViewById(R.id.imgCount4);
        countImage5 = findViewById(R.id.imgCount5);
        countImage6 = findViewById(R.id.imgCount6);
        guidePager = findViewById(R.id.pagerGuide);
        guideTabs = findViewById(R.id.tabLoutGuide);
        // The tab strip stays hidden even though it is still linked to the pager below, so the
        // dots are all the user sees.
        guideTabs.setVisibility(View.GONE);
        setupPager();
    }

    private void setupPager() {
        GuidePagerAdapter adapter = new GuidePagerAdapter(getSupportFragmentManager());
        guidePager.setAdapter(adapter);
        // The extra ViewPagerOnTabSelectedListener moves the pager when a tab is selected, keeping
        // both directions in sync.
        guideTabs.setupWithViewPager(guidePager);
        guideTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(guidePager));
        // onPageSelected is not called for the first page, so the dots for page 0 are set here by
        // hand.
        countImage1.setImageResource(R.drawable.circle_select);
        countImage2.setImageResource(R.drawable.circle_un_select);
        countImage3.setImageResource(R.drawable.circle_un_select);
        countImage4.setImageResource(R.drawable.circle_un_select);
        countImage5.setImageResource(R.drawable.circle_un_select);
        countImage6.setImageResource(R.drawable.circle_un_select);

        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Recorded before the switch, so the next button always steps from the page now
                // showing, including after a swipe.
                currentPage = i;
                // Each case lights one dot and dims the other five. An index outside 0 to 5
                // matches no case and leaves the dots unchanged.
                switch (i) {
                    case PAGE_0:
                        countImage1.setImageResource(R.drawable.circle_select);
                        countImage2.setImageResource(R.drawable.circle_un_select);
                        countImage3.setImageResource(R.drawable.circle_un_select);
                        countImage4.setImageResource(R.drawable.circle_un_select);
                        countImage5.setImageResource(R.drawable.circle_un_select);
                        countImage6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_1:
                        countImage1.setImageResource(R.drawable.circle_un_select);
                        countImage2.setImageResource(R.drawable.circle_select);
                        countImage3.setImageResource(R.drawable.circle_un_select);
                        countImage4.setImageResource(R.drawable.circle_un_select);
                        countImage5.setImageResource(R.drawable.circle_un_select);
                        countImage6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_2:
                        countImage1.setImageResource(R.drawable.circle_un_select);
                        countImage2.setImageResource(R.drawable.circle_un_select);
                        countImage3.setImageResource(R.drawable.circle_select);
                        countImage4.setImageResource(R.drawable.circle_un_select);
                        countImage5.setImageResource(R.drawable.circle_un_select);
                        countImage6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_3:
                        countImage1.setImageResource(R.drawable.circle_un_select);
                        countImage2.setImageResource(R.drawable.circle_un_select);
                        countImage3.setImageResource(R.drawable.circle_un_select);
                        countImage4.setImageResource(R.drawable.circle_select);
                        countImage5.setImageResource(R.drawable.circle_un_select);
                        countImage6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_4:
                        countImage1.setImageResource(R.drawable.circle_un_select);
                        countImage2.setImageResource(R.drawable.circle_un_select);
                        countImage3.setImageResource(R.drawable.circle_un_select);
                        countImage4.setImageResource(R.drawable.circle_un_select);
                        countImage5.setImageResource(R.drawable.circle_select);
                        countImage6.setImageResource(R.drawable.circle_un_select);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_5:
                        countImage1.setImageResource(R.drawable.circle_un_select);
                        countImage2.setImageResource(R.drawable.circle_un_select);
                        countImage3.setImageResource(R.drawable.circle_un_select);
                        countImage4.setImageResource(R.drawable.circle_un_select);
                        countImage5.setImageResource(R.drawable.circle_un_select);
                        countImage6.setImageResource(R.drawable.circle_select);
                        // INVISIBLE rather than GONE keeps the button's space on the last page.
                        // Going back to any earlier page makes it visible again.
                        skipButton.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

}
