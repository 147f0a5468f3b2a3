/*
 * Compound view that inflates view_previous_button into itself and holds a round text badge and a
 * spinner. Text and color come from XML attributes read through ThemeAttrs.attrs at construction,
 * or can be set later. The spinner's adapter and selection listener are passed straight through to
 * it. The badge shows at most one character; anything longer becomes ">9".
 */
package com.syririo.logger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatSpinner;

import com.syririo.logger.R;
import com.syririo.logger.ThemeAttrs;
import com.syririo.logger.data.LogEntry;

public class PreviousButton extends FrameLayout {

    private Context context;
    private TextView textView;
    private AppCompatSpinner spinner;
    private FrameLayout layout;

    public PreviousButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        this.context = context;
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.view_previous_button, this);
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        layout = findViewById(R.id.layout);
        textView = findViewById(R.id.tvText);
        spinner = findViewById(R.id.spinner);

        // Values of attr are indexes into ThemeAttrs.attrs, so the 0 and 1 checks below depend on
        // that array's order. Attributes absent from the XML are not counted by getIndexCount.
        final TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ThemeAttrs.attrs);
        final int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            final int attr = typedArray.getIndex(i);
            // index 1: text, index 0: color
            if (attr == 1) {
                setText(typedArray.getString(attr));
            } else if (attr == 0) {
                // Fallback used if the attribute holds no color; its ff alpha byte makes it
                // opaque.
                setColor(typedArray.getColor(attr, 0xff33691e));
            }
        }
        typedArray.recycle();
    }

    public void setAdapter(final ArrayAdapter<LogEntry> arrayAdapter) {
        spinner.setAdapter(arrayAdapter);
    }

    public void setColor(final int color) {
        textView.setTextColor(color);
        final float density = getResources().getDisplayMetrics().density;
        // The badge background must be a GradientDrawable; if the view has none, the oval accent
        // drawable is set and read back.
        GradientDrawable drawable = (GradientDrawable) textView.getBackground();
        if (drawable == null) {
            textView.setBackgroundResource(R.drawable.background_oval_accent);
            drawable = (GradientDrawable) textView.getBackground();
        }
        if (drawable != null)
            drawable.setStroke((int) (3 * density), color);
        // A repaint is queued 10 ms later on the layout's handler so the changed stroke shows.
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 10);
    }

    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener onItemSelectedListener) {
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    public void setText(String s) {
        // Strings of two or more characters show as ">9", so "12" becomes ">9", while "5", "" and
        // null pass through unchanged.
        textView.setText(s != null && s.length() > 1 ? ">9" : s);
    }

}
