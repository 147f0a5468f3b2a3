package com.syririo.logger.activity;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syririo.logger.R;
import com.syririo.logger.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private LogActivity start() {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        TestApp.idle();
        return activity;
    }

    @Test
    public void startShowsEmptyListAndHonoursQsoCounterSetting() {
        LogActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lQsoCounter).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(activity.getString(R.string.pref_key_show_qso_counter), true).commit();
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lQsoCounter).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvQsoCounter)).getText().toString());
    }
}
