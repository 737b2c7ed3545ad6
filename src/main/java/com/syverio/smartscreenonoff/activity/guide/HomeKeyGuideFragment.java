/*
 * Fills the guide page for the home key and links its check box to the Prefs double-home flag.
 * bindContent shows the stored value, and onCheckedChanged writes each change back.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.Prefs;

public class HomeKeyGuideFragment extends GuidePageFragment {
    @Override
    public void bindContent() {
        titleView.setText(getString(R.string.nhan_home_titel));
        subtitleView.setVisibility(View.GONE);
        detailView.setText(getString(R.string.nhan_home_value_1));
        imageView.setImageResource(R.drawable.hd3);
        checkBox.setText(getString(R.string.nhan_home_value_2));
        checkBox.setVisibility(View.VISIBLE);
        // If this changes the box's current state, onCheckedChanged runs and stores the same value
        // again.
        checkBox.setChecked(Prefs.isDoubleHome(context));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            // Only the shared cboGuide box is handled, and the branches store b unchanged, true or
            // false.
            case R.id.cboGuide:
                if (b) {
                    Log.d("HomeKeyGuideFragment", "onCheckedChanged: ");
                    Prefs.setDoubleHome(context, true);
                } else {
                    Prefs.setDoubleHome(context, false);
                }
                break;
        }
    }
}
