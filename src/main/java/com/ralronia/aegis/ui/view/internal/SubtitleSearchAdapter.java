/*
 * Shows subtitle cues in a RecyclerView as clickable rows of start time and text. setCues replaces
 * the shown list; with range filtering on, it keeps only cues lying wholly inside rangeStart to
 * rangeEnd and shifts their times so that rangeStart becomes zero. onCreateViewHolder inflates
 * each row, bindItem fills it, and a tap on the row passes its cue to the listener. setCues and
 * clear both end with notifyDataSetChanged so the list redraws.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SubtitleSearchAdapter extends RecyclerView.Adapter<SubtitleSearchAdapter.SearchResultViewHolder> {

    private final LayoutInflater inflater;
    private final long rangeStart;
    private final long rangeEnd;
    private final boolean filterByRange;
    private final OnCueClickListener listener;
    /**
     * Holds the shown cues in display order; setCues may swap in a new list rather than refill
     * this one, so a reference kept from before a setCues call can go stale.
     */
    private List<SubtitleCue> cues = new ArrayList<>();

    public SubtitleSearchAdapter(Context context, boolean filterByRange, long rangeStart, long rangeEnd, OnCueClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.filterByRange = filterByRange;
        this.listener = listener;
    }

    /**
     * Shifts a cue so its times count from rangeStart: with rangeStart 60000, a cue at 65000–70000
     * becomes 5000–10000. The setters are called on the cue objects handed to setCues, not on
     * copies made here, so the caller's cues carry the shifted times afterwards.
     */
    private void rebaseCue(SubtitleCue cue) {
        cue.setStartTime(cue.getStartTime() - rangeStart);
        cue.setEndTime(cue.getEndTime() - rangeStart);
    }

    public void setCues(List<SubtitleCue> cues) {
        // Clearing matters only for the loop branch below, which adds into the existing list; the
        // other two branches assign a new list.
        this.cues.clear();
        if (!filterByRange) {
            this.cues = new ArrayList<>(cues);
        } else {
            // Streams need API 24; older devices take the loop below, which applies the same range
            // test and shift as isInRange and rebaseCue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.cues = cues.parallelStream()
                        .filter(this::isInRange)
                        .peek(this::rebaseCue)
                        .collect(Collectors.toList());
            } else {
                for (SubtitleCue cue : cues) {
                    if (cue.getStartTime() >= this.rangeStart && cue.getEndTime() <= this.rangeEnd) {
                        cue.setStartTime(cue.getStartTime() - rangeStart);
                        cue.setEndTime(cue.getEndTime() - rangeStart);
                        this.cues.add(cue);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cues.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Both ends are inclusive, and a cue must fit entirely: one starting before rangeStart or
     * ending after rangeEnd is dropped, not clipped.
     */
    private boolean isInRange(SubtitleCue cue) {
        return cue.getStartTime() >= rangeStart && cue.getEndTime() <= rangeEnd;
    }

    public void clear() {
        cues.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.vdo_subtile_search_result_view, parent, false);
        return new SearchResultViewHolder(view);
    }

    /**
     * Formats the start time from milliseconds: 3725000 gives hr 1, min 2, sec 5 and shows
     * "01:02:05", while 125000 gives hr 0 and shows "02:05".
     */
    public void bindItem(SearchResultViewHolder holder, int position) {
        SubtitleCue cue = cues.get(position);
        long startTime = cue.getStartTime();
        long sec = startTime / 1000 % 60;
        long min = startTime / (60 * 1000) % 60;
        // The modulo wraps hours at 24, so a start of 25 hours (90000000 ms) shows as "01:00:00".
        long hr = startTime / (60 * 60 * 1000) % 24;
        holder.subtitleView.setText(String.format("%s", cue.getText()));
        if(hr > 0){
            holder.startTimeView.setText(String.format("%02d:%02d:%02d", hr, min, sec));
        }else{
            holder.startTimeView.setText(String.format("%02d:%02d", min, sec));
        }
        // The listener receives the cue itself, with shifted times when range filtering is on.
        holder.rootLayout.setOnClickListener(view -> {
            this.listener.onCueClick(cue);
        });
    }

    static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView startTimeView;
        private final AppCompatTextView subtitleView;
        private final ConstraintLayout rootLayout;

        public SearchResultViewHolder(@NonNull View itemView) {
            super(itemView);
            startTimeView = itemView.findViewById(R.id.tv_start_time);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            rootLayout = itemView.findViewById(R.id.ll_root);
        }
    }

    public interface OnCueClickListener {
        void onCueClick(SubtitleCue cue);
    }
}
