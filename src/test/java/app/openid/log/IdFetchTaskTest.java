/*
 * Robolectric tests for IdFetchTask, which writes the fetched open id into the static
 * OpenIdState.openId. setUp seeds the app context, an "old" id, SDK level 4 and a nas.duid system
 * property of "duid-7" that a successful fetch is expected to return. Tests vary which id-provider
 * package is installed and whether run() is called on the main thread.
 */
package app.openid.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import callback.OpenIdCallback;

import idprovider.IdManager;
import idprovider.IdUtils;
import idprovider.SdkVersion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdFetchTaskTest {
    Application ctx;
    IdFetchTask task;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        OpenIdState.appContext = ctx;
        // Starting from "old" lets the last test show that a refused fetch leaves the id
        // untouched.
        OpenIdState.openId = "old";
        SdkVersion.level = 4;
        System.setProperty("nas.duid", "duid-7");
        task = new IdFetchTask(ctx, new CallbackReceiverWrapper(new OpenIdCallback(null)));
    }

    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /**
     * Runs the task on a new thread, waits for it, and returns the RuntimeException it threw, or
     * null.
     */
    RuntimeException runOffMainThread() throws InterruptedException {
        RuntimeException[] thrown = new RuntimeException[1];
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        thread.start();
        thread.join();
        return thrown[0];
    }

    @Test
    public void noServiceGivesNull() {
        // With no provider package installed the id becomes null.
        task.run();
        assertNull(OpenIdState.openId);
    }

    @Test
    public void readsTheDuidOffTheMainThreadOnly() throws Exception {
        install("com.oplus.stdid");
        // On the main thread the id comes back empty; only the worker-thread run reads the DUID.
        task.run();
        assertEquals("", OpenIdState.openId);
        runOffMainThread();
        assertEquals("duid-7", OpenIdState.openId);
    }

    @Test
    public void legacyServiceIsUsedWhenTheStandardOneIsMissing() throws Exception {
        // Only the package named by IdUtils.toPackageName is installed, and the manager then
        // reports app type OP_APP.
        install(IdUtils.toPackageName("Y29tLmhleXRhcC5vcGVuaWQ="));
        runOffMainThread();
        assertEquals("OP_APP", IdManager.getInstance().appType);
        assertEquals("duid-7", OpenIdState.openId);
    }

    @Test
    public void oldSdkLevelDeliversNothing() throws Exception {
        install("com.oplus.stdid");
        SdkVersion.level = 3;
        // At SDK level 3 the run throws with message "10001" and the id stays "old".
        assertEquals("10001", runOffMainThread().getMessage());
        assertEquals("old", OpenIdState.openId);
    }
}
