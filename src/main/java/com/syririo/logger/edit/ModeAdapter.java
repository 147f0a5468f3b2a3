/*
 * Feeds a drop-down of mode entries. Rows without a submode are bold family headers, and submode
 * rows are indented beneath them. The filter scans a fixed copy of the full list and builds a new
 * matching list. publishResults copies that list into the adapter's backing list, and getView
 * reads it through modes. Each pass must start from allModes, because every published result
 * replaces what modes holds.
 */
package com.syririo.logger.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.syririo.logger.data.ModeCatalog;

import java.util.ArrayList;

class ModeAdapter extends ArrayAdapter<ModeCatalog.ModeEntry> {
    private static final String TAG = ModeAdapter.class.getSimpleName();
    private final int layoutResource;
    /**
     * This is the same list object handed to ArrayAdapter, so clear and add in publishResults
     * change what it holds.
     */
    private final ArrayList<ModeCatalog.ModeEntry> modes;
    /**
     * Shallow copy taken once at construction and never changed afterwards, so every filter pass
     * sees all entries.
     */
    private final ArrayList<ModeCatalog.ModeEntry> allModes;
    private ArrayList<ModeCatalog.ModeEntry> filtered;

    public ModeAdapter(Context context, int layoutResource, ArrayList<ModeCatalog.ModeEntry> modes) {
        super(context, layoutResource, modes);
        this.layoutResource = layoutResource;
        this.modes = modes;
        this.allModes = (ArrayList<ModeCatalog.ModeEntry>) modes.clone();
        filtered = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Text placed in the field when an entry is picked: the submode if there is one,
            // otherwise the family.
            ModeCatalog.ModeEntry mode = ((ModeCatalog.ModeEntry) resultValue);
            return mode.submode.isEmpty() ? mode.family : mode.submode;
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // A new list each pass, since the list handed to publishResults is read on the UI
                // thread while the next pass runs.
                filtered = new ArrayList<>();
                Log.w(TAG, "performFiltering: modes.size=" + modes.size() + " all.size=" + allModes.size());

                for (ModeCatalog.ModeEntry mode : allModes) {
                    Log.w(TAG, "performFiltering: for=" + mode.family + " submode=" + mode.submode);
                    // Case-insensitive prefix test on either the family or the submode. With
                    // constraint "ft", entry DIGI/FT8 matches by submode only, so a DIGI header is
                    // added first and then FT8. A later DIGI/FT4 finds that header already present
                    // and adds only itself.
                    if (mode.family.toUpperCase().startsWith(constraint.toString().toUpperCase()) ||
                            (!mode.submode.isEmpty() && mode.submode.toUpperCase().startsWith(constraint.toString().toUpperCase()))) {
                        // a submode matched on its own: insert its family header once before it
                        if (!mode.family.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                            // The duplicate check uses contains, so it depends on how ModeEntry
                            // defines equality.
                            if (!filtered.contains(new ModeCatalog.ModeEntry(mode.family, "")))
                                filtered.add(new ModeCatalog.ModeEntry(mode.family, ""));
                        }
                        filtered.add(mode);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            } else {
                // A null constraint gives empty results with count zero, which publishResults
                // ignores.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<ModeCatalog.ModeEntry> filtered = (ArrayList<ModeCatalog.ModeEntry>) results.values;
            // When nothing matches, the count is zero and the displayed list stays as it was.
            if (results != null && results.count > 0) {
                clear();
                for (ModeCatalog.ModeEntry f : filtered) {
                    add(f);
                }
                notifyDataSetChanged();
            }
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResource, parent, false);
        }

        TextView textView = view.findViewById(android.R.id.text1);
        com.syririo.logger.data.ModeCatalog.ModeEntry mode = modes.get(position);

        if (mode != null) {
            Typeface typeface = null;
            int style = Typeface.NORMAL;
            // Header rows reuse the view's current typeface in bold. Submode rows pass null with
            // NORMAL, which falls back to the default typeface, so a recycled view that last
            // showed a header loses its bold.
            if (mode.submode.isEmpty()) {
                style = Typeface.BOLD;
                textView.setText(mode.family);
                typeface = textView.getTypeface();
            } else {
                textView.setText("     " + mode.submode);
            }
            textView.setTypeface(typeface, style);
        }
        return view;
    }
}
