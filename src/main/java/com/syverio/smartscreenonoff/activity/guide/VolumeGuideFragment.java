/*
 * Fills the guide page for the volume keys and links its check box to the Prefs volume flag.
 * bindContent shows the stored value, and onCheckedChanged saves each toggle.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.view.View;
import android.widget.CompoundButton;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.Prefs;

public class VolumeGuideFragment extends GuidePageFragment {

    @Override
    public void bindContent() {
        titleView.setText(getString(R.string.mo_am_luong_titel));
        subtitleView.setVisibility(View.GONE);
        detailView.setText(getString(R.string.mo_am_luong_value_1));
        imageView.setImageResource(R.drawable.hd5);
        checkBox.setText(getString(R.string.su_dung_chuc_nang));
        checkBox.setVisibility(View.VISIBLE);
        // Setting the box after the listener is attached can call onCheckedChanged, which then
        // stores the value just read.
        checkBox.setChecked(Prefs.isVolume(context));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.cboGuide:
                if (b) {
                    Prefs.setVolume(context, true);
                } else {
                    Prefs.setVolume(context, false);
                }
                break;
        }
    }
}
