package com.alvonia.insight.rssapp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.fragments.RssListFragment;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsFirstFeed() {
        MainActivity activity = startMain();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RssListFragment);
        ListView list = activity.findViewById(R.id.rssList);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
    }
}
