/*
 * A checkbox preference whose title can wrap over several lines: after the base class binds the
 * row, it finds the title TextView by the standard Android id and turns off single-line mode. The
 * four constructors only pass their arguments to the base class.
 */
package com.lorrolia.djmakebundemremixviral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view under that id gives null, and the row then stays as the base class
        // bound it.
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
