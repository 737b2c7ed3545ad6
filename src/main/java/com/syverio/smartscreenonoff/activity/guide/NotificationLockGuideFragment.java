/*
 * Fills the guide page for locking from the notification. It is the only page here that shows the
 * subtitle, and it links its check box to the Prefs notification-turn-off flag in both directions.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.view.View;
import android.widget.CompoundButton;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.Prefs;

import java.util.Locale;

public class NotificationLockGuideFragment extends GuidePageFragment {

    @Override
    public void bindContent() {
        titleView.setText(getString(R.string.khoa_may_thong_bao_titel));
        subtitleView.setText(getString(R.string.khoa_may_thong_bao_value_1));
        // Made VISIBLE explicitly instead of relying on the layout's default state.
        subtitleView.setVisibility(View.VISIBLE);
        detailView.setText(getString(R.string.khoa_may_thong_bao_value_2));
        // Language "vi" picks hd2_tv, and every other language picks hd2_ta.
        if (Locale.getDefault().getLanguage().equals("vi")){
            imageView.setImageResource(R.drawable.hd2_tv);
        }else {
            imageView.setImageResource(R.drawable.hd2_ta);
        }
        checkBox.setText(getString(R.string.khoa_may_thong_bao_value_3));
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(Prefs.isNotificationTurnOff(context));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            // The checked state is saved at each toggle, so leaving the guide needs no separate
            // save step.
            case R.id.cboGuide:
                if (b) {
                    Prefs.setNotificationTurnOff(context, true);
                } else {
                    Prefs.setNotificationTurnOff(context, false);
                }
                break;
        }
    }
}
