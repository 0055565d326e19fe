/*
 * Inflates a layout with a title and a value text view into this row and passes clicks on that
 * layout to a registered listener, with the row itself as the argument. The text setters write
 * straight into those views.
 */
package com.solnotor.mywellness.sdk.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import res.Ids;
import res.Layouts;

public class RacePropertyRow extends BasePropertyRow {
    private PropertyRow.OnPropertyClickListener callback;
    private TextView titleView;
    private TextView valueView;

    public RacePropertyRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Passing false keeps the inflated root as the return value while still using this row for
        // its layout params, so the addView below attaches it.
        View view = LayoutInflater.from(context).inflate(Layouts.racePropertyRow, this, false);
        // Clicks land on the inflated child, so it needs this row as its listener to reach
        // onClick.
        view.setOnClickListener(this);
        titleView = (TextView) view.findViewById(Ids.title);
        valueView = (TextView) view.findViewById(Ids.value);
        addView(view);
    }

    @Override
    public void onClick(View v) {
        // Until a listener is set, or after it is set to null, clicks are ignored.
        if (callback != null) {
            callback.onPropertyClick(this);
        }
    }

    @Override
    public void setOnClickProperty(PropertyRow.OnPropertyClickListener listener) {
        callback = listener;
    }

    @Override
    public void setTxtValueProperty(String value) {
        valueView.setText(value);
    }

    @Override
    public void setTxtTitleProperty(String title) {
        titleView.setText(title);
    }

    // This row has no unit of measure to show.
    @Override
    public void setTxtUmProperty(String um) {
    }
}
