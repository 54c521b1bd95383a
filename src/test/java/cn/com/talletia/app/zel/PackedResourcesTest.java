/*
 * Checks that the compiled R ids match the packed resources. The id of userorpassempty resolves
 * back to that entry name and to a string, and the package name is the app's. A plain Application
 * is used so that the app's own Application class does not start.
 */
package cn.com.talletia.app.zel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packed resources answer to the committed R.java's ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackedResourcesTest {

    @Test
    public void committedIdsReachPackedResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("userorpassempty",
                context.getResources().getResourceEntryName(R.string.userorpassempty));
        assertNotNull(context.getString(R.string.userorpassempty));
        assertEquals("cn.com.talletia.app.zel", context.getPackageName());
    }
}
