/*
 * Runs the subtitle search adapter inside a real RecyclerView under Robolectric. The tests check
 * that rows show each cue's start time and text, that clicks reach the listener, that clear()
 * empties a full list, and that the optional time range drops and rebases cues. The helpers build
 * one-line cues, then attach and lay out the list so its rows exist before the assertions read
 * them.
 */
package com.ralronia.aegis.ui.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchAdapterTest {
    private static SubtitleCue cue(long start, long end, String text) {
        SubtitleCue cue = new SubtitleCue();
        cue.setStartTime(start);
        cue.setEndTime(end);
        cue.setLines(Arrays.asList(text));
        return cue;
    }

    private static RecyclerView show(Activity activity, SubtitleSearchAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        layOut(list);
        return list;
    }

    /**
     * An exact 480 by 800 measure and layout makes the list bind its rows synchronously, so child
     * views exist for the assertions. The clear test calls it again to see the rows removed.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void listsCuesWithTheirStartTimesAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SubtitleCue[] clicked = new SubtitleCue[1];
        SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(activity, false, 0, 0, c -> clicked[0] = c);
        SubtitleCue late = cue(3723000, 3724000, "late");
        adapter.setCues(Arrays.asList(cue(65000, 66000, "early"), late));
        RecyclerView list = show(activity, adapter);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        // 3723000 ms is 3723 s, or one hour, two minutes and three seconds, shown as 01:02:03. The
        // first cue's 65000 ms has no hour part and shows as 01:05.
        assertEquals("01:02:03", ((TextView) second.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("late", ((TextView) second.findViewById(R.id.tv_subtitle)).getText().toString());
        assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.tv_start_time)).getText().toString());
        // The click goes to the row's root view, and the listener must receive the very same cue
        // object.
        second.findViewById(R.id.ll_root).performClick();
        assertSame(late, clicked[0]);
    }

    @Test
    public void clearsMoreRowsThanOneRecyclerPoolHolds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(activity, false, 0, 0, c -> { });
        // Six rows are more than the five views RecyclerView's default recycled pool keeps per
        // view type.
        adapter.setCues(Arrays.asList(cue(1000, 2000, "a"), cue(3000, 4000, "b"), cue(5000, 6000, "c"),
                cue(7000, 8000, "d"), cue(9000, 10000, "e"), cue(11000, 12000, "f")));
        RecyclerView list = show(activity, adapter);
        assertEquals(6, list.getChildCount());
        adapter.clear();
        layOut(list);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void rangeFilterDropsCuesOutsideAndShiftsTheRest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the range flag on and bounds of 10000 to 20000 ms, a cue that starts before the
        // range or ends after it is dropped. The kept cue is shifted back by 10000: 12000 becomes
        // 2000 and 15000 becomes 5000. setCues changes the cue objects it is given.
        SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(activity, true, 10000, 20000, c -> { });
        SubtitleCue inside = cue(12000, 15000, "inside");
        adapter.setCues(Arrays.asList(cue(9000, 11000, "before"), inside, cue(19000, 21000, "after")));
        assertEquals(1, adapter.getItemCount());
        assertEquals(2000, inside.getStartTime());
        assertEquals(5000, inside.getEndTime());
    }
}
