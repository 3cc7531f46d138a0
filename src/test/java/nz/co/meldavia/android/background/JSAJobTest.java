/*
 * Tests that JSAJob unpacks its parameter from a Bundle made by buildBundle and hands it, with the
 * process, to the typed execute. The call goes through the JSABackgroundJob form that takes a
 * context, bundle, handler and process. EchoJob returns the parameter and process as an array so
 * each test can see what arrived. Its isParamsRequired answer decides whether a missing parameter
 * throws or arrives as null.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.co.meldavia.android.service.JSAStoppableProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class JSAJobTest {

    static class EchoJob extends JSAJob<Object, Object[]> {
        final boolean mRequired;

        EchoJob(boolean required) {
            super(RuntimeEnvironment.getApplication());
            mRequired = required;
        }

        @Override
        public Object[] execute(Object params, JSAStoppableProcess process) {
            return new Object[]{params, process};
        }

        @Override
        protected boolean isParamsRequired() {
            return mRequired;
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A lambda answering false; the tests only check that this exact instance reaches execute.
     */
    private final JSAStoppableProcess mProcess = () -> false;

    // The parameter of each buildBundle, and the process, reach execute(P, process) through the service's execute form.
    @Test
    public void bundleParamReachesExecute() throws Exception {
        JSABackgroundJob<Object[]> job = new EchoJob(true);
        Rect rect = new Rect(1, 2, 3, 4);
        Object[] result = job.execute(mContext, JSAJob.buildBundle(rect), mHandler, mProcess);
        // Both a Rect and a String survive the trip through buildBundle. The process arrives by
        // identity.
        assertEquals(rect, result[0]);
        assertSame(mProcess, result[1]);
        assertEquals("tour", job.execute(mContext, JSAJob.buildBundle("tour"), mHandler, mProcess)[0]);
    }

    // A missing required parameter throws; an optional one reaches execute as null; handleException rethrows.
    @Test
    public void missingParamThrowsWhenRequired() throws Exception {
        JSABackgroundJob<Object[]> job = new EchoJob(true);
        // With the parameter required, both an empty Bundle and a null Bundle throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> job.execute(mContext, new Bundle(), mHandler, mProcess));
        assertThrows(IllegalStateException.class, () -> job.execute(mContext, null, mHandler, mProcess));
        // The same empty Bundle on a job that does not require the parameter delivers null instead
        // of throwing.
        assertNull(new EchoJob(false).execute(mContext, new Bundle(), mHandler, mProcess)[0]);
        Exception e = new Exception();
        // handleException throws a RuntimeException whose cause is the very exception passed in.
        assertSame(e, assertThrows(RuntimeException.class,
                () -> job.handleException(mContext, new Bundle(), e, mHandler, mProcess)).getCause());
    }
}
