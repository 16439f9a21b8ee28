package com.dravato.vnp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startRunsTheUpdatesThenOpensTheStartTab() {
        MainActivity main = launch();
        assertEquals(R.drawable.startlogo, shadowOf(main.updaterView.splash_main.getDrawable()).getCreatedFromResId());

        AppViewActivity app = follow(main);
        assertEquals(100, main.updaterView.progress.getProgress());
        assertTrue(main.isFinishing());
        assertEquals("home", app.currentTab);

        // The second start shows the saved configuration's splash before any request.
        MainActivity second = launch();
        assertEquals(Color.parseColor("#1E3A8A"), ((ColorDrawable) second.updaterView.getBackground()).getColor());
        assertNotEquals(R.drawable.startlogo, shadowOf(second.updaterView.splash_main.getDrawable()).getCreatedFromResId());
    }
}
