/*
 * Spinner adapter that builds each dropdown row from a LogEntry, showing date and time via
 * DateFormatter, name, QTH, band and mode, plus a copy button. The copy button carries the entry
 * id as its tag and shares the single click listener passed to the constructor, so that listener
 * tells rows apart by reading the tag.
 */
package com.syririo.logger.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.syririo.logger.R;
import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;

import java.util.List;

/**
 * Spinner adapter for log entries: the dropdown rows use the given layout,
 * the closed spinner shows simple_spinner_dropdown_item.
 *
 * @param <T> LogEntry class
 */
class LogEntryAdapter<T> extends ArrayAdapter<T> {
    private final int layoutResId;
    private final List<T> items;
    private View.OnClickListener clickListener;

    public LogEntryAdapter(Context context, int resource, List<T> objects,
                           View.OnClickListener listener) {
        super(context, resource, objects);
        layoutResId = resource;
        items = objects;
        clickListener = listener;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        TextView dateView = view.findViewById(R.id.tvDate);
        TextView nameView = view.findViewById(R.id.tvName);
        TextView qthView = view.findViewById(R.id.tvQth);
        TextView bandView = view.findViewById(R.id.tvBand);
        TextView modeView = view.findViewById(R.id.tvMode);
        AppCompatImageButton copy = view.findViewById(R.id.btnCopy);
        // The item is cast to LogEntry, so the list must hold LogEntry objects; a null entry
        // leaves a recycled row showing its previous content.
        LogEntry entry = (LogEntry) items.get(position);
        if (entry != null) {
            dateView.setText(String.format("%s %s", DateFormatter.getInstance().formatDateString(entry.timeOn),
                    DateFormatter.getInstance().formatTimeString(entry.timeOn)));
            nameView.setText(entry.name);
            qthView.setText(entry.qth);
            bandView.setText(entry.band);
            modeView.setText(entry.getModeName());
            copy.setTag(entry.id);
            copy.setOnClickListener(clickListener);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.simple_spinner_dropdown_item, parent, false);
        }
        // The closed-spinner view is never bound to an item, so it shows only what its layout
        // itself contains.
        return view;
    }
}
