package com.fennotro.wbt.advancedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import com.fennotro.wbt.R;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedReviewAdapterTest {

    @Test
    public void tappingARowTogglesItAndTheOrderFollowsAMove() {
        AdvancedReviewAdapter adapter = new AdvancedReviewAdapter(new ArrayList<>(Arrays.asList(
                new AdvancedReviewAdapter.Item("grace", "Grace", ""),
                new AdvancedReviewAdapter.Item("cross", "The Cross", "easter"),
                new AdvancedReviewAdapter.Item("joy", "Joy", ""))), null, null);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.getChildAt(1).performClick();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        CheckBox check = list.getChildAt(1).findViewById(R.id.cbSelect);
        assertFalse(check.isChecked());
        assertEquals(Arrays.asList("grace", "joy"), adapter.getSelectedOrdered());

        adapter.onItemMove(2, 0);
        assertEquals(Arrays.asList("joy", "grace"), adapter.getSelectedOrdered());
    }
}
