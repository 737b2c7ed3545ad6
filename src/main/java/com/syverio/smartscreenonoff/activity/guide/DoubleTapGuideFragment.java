/*
 * Fills the guide page for double tap and links its check box to the enabled flag in the Prefs
 * double-unlock settings object.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.view.View;
import android.widget.CompoundButton;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.Prefs;

public class DoubleTapGuideFragment extends GuidePageFragment {

    @Override
    public void bindContent() {
        titleView.setText(getString(R.string.cham_2_lan_titel));
        subtitleView.setVisibility(View.GONE);
        detailView.setText(getString(R.string.cham_2_lan_value));
        imageView.setImageResource(R.drawable.hd7);
        checkBox.setText(getString(R.string.su_dung_chuc_nang));
        checkBox.setVisibility(View.VISIBLE);
        // The box shows only the enabled flag read through loadDoubleUnlockSettings.
        checkBox.setChecked(Prefs.loadDoubleUnlockSettings(context).isDoubleUnlockEnabled());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.cboGuide:
                if (b) {
                    // Both branches keep the saved time. Checking and unchecking differ only in
                    // the flag passed.
                    Prefs.saveDoubleUnlockSettings(context, new Prefs.DoubleUnlockSettings(true, Prefs.loadDoubleUnlockSettings(context).getDoubleUnlockTime()));
                } else {
                    Prefs.saveDoubleUnlockSettings(context, new Prefs.DoubleUnlockSettings(false, Prefs.loadDoubleUnlockSettings(context).getDoubleUnlockTime()));
                }
                break;
        }
    }
}
