/*
 * Binds a list of LogEntry records to RecyclerView rows inflated from R.layout.fragment_item, each
 * row held by a LogViewHolder that caches its text views. onBindViewHolder fills a row from the
 * entry at its position and sends a tap on the row to the ListCallbacks given to the constructor,
 * if there is one. The list is held by reference, and setItems only swaps that reference without
 * notifying the adapter.
 */
package com.syririo.logger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syririo.logger.data.DateFormatter;
import com.syririo.logger.data.LogEntry;
import com.syririo.logger.edit.LogListFragment;

import java.util.ArrayList;
import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

    /**
     * Not copied, so changes the owner makes to this list show up on the next bind or item count.
     */
    private List<LogEntry> items;
    /**
     * May be null; the click handler checks it before each call.
     */
    private final LogListFragment.ListCallbacks itemClickListener;

    public LogAdapter(List<LogEntry> items, LogListFragment.ListCallbacks itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LogViewHolder holder, int position) {
        // Stored on the holder and read at click time, so a reused holder reports the entry it
        // shows now.
        holder.item = items.get(position);
        LogEntry entry = items.get(position);
        // Both branches set every field, so a recycled row never keeps text from the entry it
        // showed before.
        if (entry.swl) {
            // show both call signs, without the station details
            holder.callSign.setText(items.get(position).stationCallsign);
            holder.callSignRight.setText(items.get(position).callsign);
            holder.name.setText("");
            holder.qth.setText("");
            holder.locator.setText("");
        } else {
            holder.callSign.setText(items.get(position).callsign);
            holder.callSignRight.setText("");
            holder.name.setText(items.get(position).name);
            holder.qth.setText(entry.qth);
            holder.locator.setText(entry.gridsquare);
        }
        holder.dateTime.setText(String.format("%s %s"
                , DateFormatter.getInstance().formatDateString(entry.timeOn)
                , DateFormatter.getInstance().formatTimeString(entry.timeOn)
                )
        );
        // Shows the band only when no frequency is set, e.g. freq "" and band "20m" shows "20m";
        // both strings must be non-null for the length checks.
        if (entry.freq.length() < 1 && entry.band.length() > 0) {
            holder.frequency.setText(entry.band);
        } else {
            holder.frequency.setText(entry.freq);
        }
        holder.mode.setText(entry.getModeName());
        holder.rstReceived.setText(entry.rstRecv);
        holder.rstSent.setText(entry.rstSent);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != LogAdapter.this.itemClickListener) {
                    LogAdapter.this.itemClickListener.onItemSelected(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<LogEntry> entrylist) {
        items = entrylist;
    }


    /**
     * Looks up each child view once per inflated row, so binding needs no findViewById calls.
     */
    public class LogViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView callSign;
        final TextView callSignRight;
        final TextView name;
        final TextView qth;
        final TextView dateTime;
        final TextView locator;
        final TextView frequency;
        final TextView mode;
        final TextView rstReceived;
        final TextView rstSent;
        LogEntry item;

        LogViewHolder(View view) {
            super(view);
            rootView = view;
            callSign = view.findViewById(R.id.tvCallSign);
            callSignRight = view.findViewById(R.id.tvCallSignRight);
            name = view.findViewById(R.id.tvName);
            qth = view.findViewById(R.id.tvQTH);
            dateTime = view.findViewById(R.id.tvDateTime);
            locator = view.findViewById(R.id.tvLoc);
            frequency = view.findViewById(R.id.tvFreq);
            mode = view.findViewById(R.id.tvMode);
            rstReceived = view.findViewById(R.id.tvRstR);
            rstSent = view.findViewById(R.id.tvRstS);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + callSign.getText() + "'";
        }
    }
}
