/*
 * Checks that a first start of the log screen after TestApp.reset has an action bar, an empty list
 * and a hidden counter row.
 */
package com.syririo.logger.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void startShowsEmptyList() {
        LogActivity activity = TestApp.start();
        assertNotNull(activity.getSupportActionBar());
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getItemCount());
        // The counter row is hidden by default; the settings test shows it once its preference is
        // on.
        assertEquals(View.GONE, activity.findViewById(R.id.lQsoCounter).getVisibility());
    }
}
