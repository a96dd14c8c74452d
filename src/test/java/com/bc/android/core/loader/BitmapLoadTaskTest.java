/*
 * Runs BitmapLoadTask under Robolectric against a target that is also its own host. It checks that
 * a ready bitmap is delivered, and that a future that never completes still reaches the host with
 * null and a toast. It also checks which context the task uses once the target is released. Tasks
 * run in place and the main looper is idled, so each load has finished before the asserts run.
 */
package com.bc.android.core.loader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bc.android.core.host.ImageHost;
import com.bc.android.core.host.ImageHost.ImageTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoadTaskTest {

    /**
     * Records whether onBitmapLoaded ran and with which bitmap. Its released flag decides what
     * isReleased reports.
     */
    static class Target implements ImageTarget, ImageHost {
        boolean released;
        boolean called;
        Bitmap loaded;

        @Override
        public boolean isReleased() {
            return released;
        }
        @Override
        public ImageHost getHost(ImageHost ifNone) {
            return this;
        }
        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }
        @Override
        public void onBitmapLoaded(ImageTarget target, Bitmap bitmap) {
            called = true;
            loaded = bitmap;
        }
    }

    private final Target target = new Target();

    @Before
    public void runTasksInPlace() {
        // Running the background step on the calling thread makes execute finish at once, leaving
        // only the posted result for the looper to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void load(CompletableFuture<Bitmap> future) {
        new BitmapLoadTask(target, 50, null).execute(future);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLoadedBitmapReachesTheHost() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        load(CompletableFuture.completedFuture(bitmap));
        assertSame(bitmap, target.loaded);
    }

    @Test
    public void aSlowBitmapGivesNullAndSaysSo() {
        // This future is never completed, so the task cannot obtain a bitmap. The called flag
        // separates a delivery of null from no delivery at all.
        load(new CompletableFuture<Bitmap>());
        assertTrue(target.called);
        assertNull(target.loaded);
        assertEquals("Process taking too long. Proceeding without image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReleasedTargetSuppliesNoContext() {
        Context fallback = RuntimeEnvironment.getApplication().getBaseContext();
        BitmapLoadTask task = new BitmapLoadTask(target, 50, null);
        // The fallback is the base context, a different object from the application, so assertSame
        // can tell which one was returned.
        assertSame(RuntimeEnvironment.getApplication(), task.resolveContext(fallback));
        target.released = true;
        assertSame(fallback, task.resolveContext(fallback));
    }
}
