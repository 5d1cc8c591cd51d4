package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The resources pipeline: aapt's R ids resolve at run time through the resources APK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void stringResolves() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Landrule", context.getString(R.string.app_name));
    }
}
