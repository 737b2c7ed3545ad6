/*
 * Fills the guide page for shaking and links its check box to the enabled flag of the Prefs
 * lock-after settings. It loads the flag in bindContent and saves a new settings object on every
 * change.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.view.View;
import android.widget.CompoundButton;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.Prefs;

public class ShakeToUnlockGuideFragment extends GuidePageFragment {

    @Override
    public void bindContent() {
        titleView.setText(getString(R.string.lac_mo_may_titel));
        subtitleView.setVisibility(View.GONE);
        detailView.setText(getString(R.string.lac_mo_may_value));
        imageView.setImageResource(R.drawable.hd6);
        checkBox.setText(getString(R.string.su_dung_chuc_nang));
        checkBox.setVisibility(View.VISIBLE);
        // Reads isLockAfterEnabled, the same flag that onCheckedChanged writes through the first
        // constructor argument.
        checkBox.setChecked(Prefs.loadLockAfterSettings(context).isLockAfterEnabled());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.cboGuide:
                if (b) {
                    // Both branches keep the saved level, and only the first argument, the checked
                    // state, varies.
                    Prefs.saveLockAfterSettings(context, new Prefs.LockAfterSettings(true, Prefs.loadLockAfterSettings(context).getLockLevel()));
                } else {
                    Prefs.saveLockAfterSettings(context, new Prefs.LockAfterSettings(false, Prefs.loadLockAfterSettings(context).getLockLevel()));
                }
                break;
        }
    }
}
