package com.cyveria.unbornheart;

import static org.junit.Assert.assertEquals;

import com.cyveria.unbornheart.data.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertEquals(UHApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("Unborn Heart", UHApplication.getInstance().getString(R.string.app_name));
        assertEquals("01:15", Common.formatTimeInSeconds(75));
    }
}
