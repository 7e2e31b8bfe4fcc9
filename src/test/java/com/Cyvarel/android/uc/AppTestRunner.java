package com.Cyvarel.android.uc;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test and of the launcher: org.apache.http comes from HttpClient rather than
 * from the SDK jar's partial copy. Every class uses it, since Robolectric shares one sandbox between
 * runners whose configurations differ only in these packages. That one sandbox also holds the
 * native voice engine, which a JVM loads into one class loader only. Before each test the application
 * gets what a device has ({@link Host#device}).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // Hessian: its serializer factories also load from the parent class loader
                .doNotAcquirePackage("com.caucho.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Device.class;
    }

    /** Runs in the test's sandbox, once its application is set up. */
    public static class Device extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Host.device();
        }
    }
}
