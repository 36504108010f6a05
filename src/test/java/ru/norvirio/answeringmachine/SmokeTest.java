package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TextView t = a.findViewById(R.id.textView);
        System.out.println("TEXT=" + t.getText());
        Toolbar tb = a.findViewById(R.id.toolbar);
        System.out.println("MENU=" + tb.getMenu().size());
        System.out.println("SVC=" + shadowOf(a).getNextStartedService());
    }
}
