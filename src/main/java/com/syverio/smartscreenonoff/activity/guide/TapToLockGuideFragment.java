/*
 * Fills the guide page for locking with one tap: a title and detail text with no subtitle or check
 * box, and an image chosen by the device language.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.view.View;
import android.widget.CompoundButton;

import com.syverio.smartscreenonoff.R;

import java.util.Locale;

public class TapToLockGuideFragment extends GuidePageFragment {

    @Override
    public void bindContent() {
        titleView.setText(getString(R.string.khoa_may_1_cham_titel));
        subtitleView.setVisibility(View.GONE);
        detailView.setText(getString(R.string.khoa_may_1_cham_value));
        // A default locale language of "vi" selects hd1_tv, and any other, such as "en", selects
        // hd1_ta.
        if (Locale.getDefault().getLanguage().equals("vi")){
            imageView.setImageResource(R.drawable.hd1_tv);
        }else {
            imageView.setImageResource(R.drawable.hd1_ta);
        }
        checkBox.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }
}
