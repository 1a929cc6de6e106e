package com.sb.rml;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.RmlDbUtil;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. Robolectric gives each test a new application and data directory but
 * keeps static fields, so the process-wide service holder and the open database are dropped here;
 * the first ServiceProvider.getInstance of a test opens the new database as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context ctx;

    @Before
    public void resetProcess() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Field instance = ServiceProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (RmlDbUtil.getDatabase() != null) {
            RmlDbUtil.closeDb();
        }
        // Android always hands out the signing certificate that Utilities.isDebugBuild reads;
        // Robolectric's package manager has none.
        PackageInfo pi = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        pi.signatures = new Signature[] {new Signature("0102")};
    }

    protected ServiceProvider services() {
        return ServiceProvider.getInstance(ctx);
    }
}
