/*
 * Launches the main screen under Robolectric, checks that the home tab is selected with the banner
 * showing, then switches to the settings tab and checks what is visible.
 */
package com.syvono.app.huawei2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeAndSwitchesToSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_home)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());

        activity.findViewById(R.id.rb_setting).performClick();
        // Runs the work posted by the click before the assertions read visibility.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.tv_my_order).isShown());
        // isShown is false when the view or any of its ancestors is hidden, so this holds
        // whichever one the tab switch hid.
        assertTrue(!activity.findViewById(R.id.banner).isShown());
    }
}
