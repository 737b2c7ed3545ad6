/*
 * Base class for one guide page. It inflates a shared layout with a title, subtitle, image, detail
 * text and check box. onCreateView keeps the container's context and the root view, and
 * onViewCreated looks up the children and registers this fragment as the box's listener. It then
 * calls bindContent, where each subclass fills the views and sets the box from saved settings.
 */
package com.syverio.smartscreenonoff.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syverio.smartscreenonoff.R;

public abstract class GuidePageFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    protected Context context;
    protected View rootView;
    protected TextView titleView, subtitleView, detailView;
    protected ImageView imageView;
    protected CheckBox checkBox;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This context is the one subclasses pass to Prefs.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragmet_guide, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        titleView = rootView.findViewById(R.id.tvGuideTitel);
        subtitleView = rootView.findViewById(R.id.tvGuideValue1);
        imageView = rootView.findViewById(R.id.imgGuide);
        detailView = rootView.findViewById(R.id.tvGuideValue2);
        checkBox = rootView.findViewById(R.id.cboGuide);
        // The listener is attached before bindContent, so a setChecked there that changes the
        // box's state also reaches onCheckedChanged.
        checkBox.setOnCheckedChangeListener(this);
        bindContent();
    }

    public abstract void bindContent();

    @Override
    public abstract void onCheckedChanged(CompoundButton compoundButton, boolean b);
}
