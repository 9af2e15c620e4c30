/*
 * Inflates layout offline_sheet and keeps direct references to its views. These are a close
 * button, a title, the saved-files and used-space rows, and three delete rows (unused for 7 days,
 * unused for 30 days, and all), each made of a button, a text, a count text and a size text.
 * inflate() is the only way to build one, and getRoot() returns the inflated root.
 */
package com.ralronia.aegis.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralronia.aegis.R;

/**
 * View binding of layout offline_sheet, written as the view-binding generator would make it.
 */
public final class OfflineSheetBinding {
    /**
     * The layout's root must be a LinearLayout, because inflate() casts to it and throws
     * ClassCastException otherwise.
     */
    private final LinearLayout rootView;
    public final Button closeButton;
    public final TextView titleText;
    public final TextView manageFilesText;
    public final TextView savedFilesText;
    public final TextView savedFilesCountText;
    public final TextView usedSpaceText;
    public final TextView usedSpaceSizeText;
    public final Button deleteUnused7DaysButton;
    public final TextView deleteUnused7DaysText;
    public final TextView deleteUnused7DaysCountText;
    public final TextView deleteUnused7DaysSizeText;
    public final Button deleteUnused30DaysButton;
    public final TextView deleteUnused30DaysText;
    public final TextView deleteUnused30DaysCountText;
    public final TextView deleteUnused30DaysSizeText;
    public final Button deleteAllButton;
    public final TextView deleteAllText;
    public final TextView deleteAllCountText;
    public final TextView deleteAllSizeText;

    /**
     * findViewById returns null for an id that is not in the layout, and nothing here checks for
     * it, so a missing view only shows up when its field is used.
     */
    private OfflineSheetBinding(LinearLayout rootView) {
        this.rootView = rootView;
        closeButton = rootView.findViewById(R.id.close_button);
        titleText = rootView.findViewById(R.id.title_text);
        manageFilesText = rootView.findViewById(R.id.manage_files_text);
        savedFilesText = rootView.findViewById(R.id.saved_files_text);
        savedFilesCountText = rootView.findViewById(R.id.saved_files_count_text);
        usedSpaceText = rootView.findViewById(R.id.used_space_text);
        usedSpaceSizeText = rootView.findViewById(R.id.used_space_size_text);
        deleteUnused7DaysButton = rootView.findViewById(R.id.delete_unused_7_days_button);
        deleteUnused7DaysText = rootView.findViewById(R.id.delete_unused_7_days_text);
        deleteUnused7DaysCountText = rootView.findViewById(R.id.delete_unused_7_days_count_text);
        deleteUnused7DaysSizeText = rootView.findViewById(R.id.delete_unused_7_days_size_text);
        deleteUnused30DaysButton = rootView.findViewById(R.id.delete_unused_30_days_button);
        deleteUnused30DaysText = rootView.findViewById(R.id.delete_unused_30_days_text);
        deleteUnused30DaysCountText = rootView.findViewById(R.id.delete_unused_30_days_count_text);
        deleteUnused30DaysSizeText = rootView.findViewById(R.id.delete_unused_30_days_size_text);
        deleteAllButton = rootView.findViewById(R.id.delete_all_button);
        deleteAllText = rootView.findViewById(R.id.delete_all_text);
        deleteAllCountText = rootView.findViewById(R.id.delete_all_count_text);
        deleteAllSizeText = rootView.findViewById(R.id.delete_all_size_text);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The layout is always inflated with attachRoot false so that the parent's layout params still
     * apply. Adding the view is done here only when asked. parent may be null only when
     * attachToParent is false, because addView on a null parent throws.
     */
    public static OfflineSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.offline_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new OfflineSheetBinding((LinearLayout) root);
    }
}
