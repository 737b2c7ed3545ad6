/*
 * Robolectric tests that build a fresh guide activity for each test after resetting shared state
 * through Robo, then drive it by clicking its next and skip buttons. The main looper is idled
 * after each next click so the page change takes effect before anything is read. One helper reads
 * every indicator dot's drawable to find the one selected. Another finds a page's checkbox among
 * the fragments the support fragment manager holds at that moment, so the tests step forward with
 * next before each lookup. The last test saves settings first and then checks that ticking a
 * page's box changes only its own field.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.syverio.smartscreenonoff.activity.guide.DoubleTapGuideFragment;
import com.syverio.smartscreenonoff.activity.guide.GuideActivity;
import com.syverio.smartscreenonoff.activity.guide.GuidePagerAdapter;
import com.syverio.smartscreenonoff.activity.guide.HomeKeyGuideFragment;
import com.syverio.smartscreenonoff.activity.guide.NotificationLockGuideFragment;
import com.syverio.smartscreenonoff.activity.guide.ShakeToUnlockGuideFragment;
import com.syverio.smartscreenonoff.activity.guide.TapToLockGuideFragment;
import com.syverio.smartscreenonoff.activity.guide.VolumeGuideFragment;
import com.syverio.smartscreenonoff.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The six-page guide: its pages, dots, next and skip, and the pages' checkboxes. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    /**
     * Dot ids in page order, so the index of the selected dot can be compared directly with the
     * pager's current item.
     */
    private static final int[] DOTS = {R.id.imgCount1, R.id.imgCount2, R.id.imgCount3, R.id.imgCount4, R.id.imgCount5, R.id.imgCount6};
    private GuideActivity guide;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the build so the activity is created against the reset state and not
        // against what an earlier test left.
        Robo.reset();
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist when the tests read them.
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
    }

    /**
     * Returns the index of the one dot drawn with circle_select, or -1 if none is. For example, on
     * page 2 dots 0, 1, 3, 4 and 5 must show circle_un_select and dot 2 circle_select, giving 2.
     */
    private int selectedDot() {
        int selected = -1;
        for (int i = 0; i < DOTS.length; i++) {
            int drawable = shadowOf(guide.<ImageView>findViewById(DOTS[i]).getDrawable()).getCreatedFromResId();
            if (drawable == R.drawable.circle_select) {
                // A second selected dot finds selected already set and fails here, so at most one
                // dot can be selected.
                assertEquals(-1, selected);
                selected = i;
            } else {
                // Any dot that is neither selected nor circle_un_select fails the test.
                assertEquals(R.drawable.circle_un_select, drawable);
            }
        }
        return selected;
    }

    private void next() {
        guide.findViewById(R.id.btnNextGuide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sixPagesInTheOrderOfTheirPictures() {
        PagerAdapter adapter = guide.<ViewPager>findViewById(R.id.pagerGuide).getAdapter();
        List<Class<?>> pages = Arrays.asList(TapToLockGuideFragment.class, NotificationLockGuideFragment.class,
                HomeKeyGuideFragment.class, VolumeGuideFragment.class, ShakeToUnlockGuideFragment.class, DoubleTapGuideFragment.class);
        assertEquals(pages.size(), adapter.getCount());
        for (int i = 0; i < pages.size(); i++) {
            // The cast is needed because getItem is declared on GuidePagerAdapter, not on
            // PagerAdapter.
            assertEquals(pages.get(i), ((GuidePagerAdapter) adapter).getItem(i).getClass());
        }
    }

    @Test
    public void nextStepsThroughThePagesWithTheDotsAndClosesOnTheLast() {
        ViewPager pager = guide.findViewById(R.id.pagerGuide);
        assertEquals(0, selectedDot());
        // Five clicks move from page 0 to page 5, and after each click the pager and the dots must
        // agree.
        for (int page = 1; page <= 5; page++) {
            next();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, selectedDot());
        }
        // On the last page the skip button is hidden.
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.btnSkipGuide).getVisibility());
        assertFalse(guide.isFinishing());
        // A sixth click, made on the last page, finishes the activity instead of paging.
        next();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void skipClosesTheGuide() {
        guide.findViewById(R.id.btnSkipGuide).performClick();
        assertTrue(guide.isFinishing());
    }

    private CheckBox box(Class<?> pageClass) {
        for (Fragment page : guide.getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(page)) {
                return page.getView().findViewById(R.id.cboGuide);
            }
        }
        // Fails the test with the page's class name when no held fragment matches.
        throw new AssertionError(pageClass.getSimpleName() + " is not shown");
    }

    @Test
    public void eachPagesCheckboxSavesItsSettingAndKeepsItsOptions() {
        // These values are saved first so the test can show that ticking a box keeps the fields
        // the box does not own.
        Prefs.saveDoubleUnlockSettings(app(), new Prefs.DoubleUnlockSettings(true, "30 s"));
        Prefs.saveLockAfterSettings(app(), new Prefs.LockAfterSettings(false, 2));
        next();
        next();
        CheckBox homeKey = box(HomeKeyGuideFragment.class);
        // The home-key box is labelled with the nhan_home_value_2 string.
        assertEquals(app().getString(R.string.nhan_home_value_2), homeKey.getText().toString());
        homeKey.setChecked(true);
        assertTrue(Prefs.isDoubleHome(app()));

        // Three more clicks reach page 5, the double-tap page.
        next();
        next();
        next();
        // The double-tap box starts checked because double unlock was saved as enabled above.
        assertTrue(box(DoubleTapGuideFragment.class).isChecked());
        box(ShakeToUnlockGuideFragment.class).setChecked(true);
        // Ticking the shake box turns lock-after on but leaves its level at 2 and the
        // double-unlock time at "30 s".
        assertTrue(Prefs.loadLockAfterSettings(app()).isLockAfterEnabled());
        assertEquals(2, Prefs.loadLockAfterSettings(app()).getLockLevel());
        assertEquals("30 s", Prefs.loadDoubleUnlockSettings(app()).getDoubleUnlockTime());
    }
}
