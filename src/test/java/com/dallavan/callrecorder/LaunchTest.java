package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.google.android.material.tabs.TabLayout;
import com.media.callrecorder.auto.R;

import org.junit.Test;

import java.io.File;

public class LaunchTest extends AppTest {
    @Test
    public void launchReachesMainScreenWithFourTabs() {
        MainActivity activity = launch(MainFragment.class);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CallRecorder/.nomedia").exists());
    }
}
