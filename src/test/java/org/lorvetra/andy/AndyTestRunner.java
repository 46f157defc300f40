package org.lorvetra.andy;

import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * The runner of every Robolectric test here. A JNI library binds to one class loader, so AndyProp
 * and jzmq stay with the plain loader, where the tests' own ZeroMQ peers load them too.
 */
public class AndyTestRunner extends RobolectricTestRunner {
    public AndyTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Waits up to five seconds for what a service's worker thread does. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // This makes up to 100 checks 50 ms apart, which is about five seconds plus the time the
        // checks take.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // The condition is checked once more, so a condition met during the last sleep still
        // passes.
        assertTrue(condition.getAsBoolean());
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // AndyProp and org.zeromq load from the plain loader, which the test's own peers share, so
        // they see the same values and native bindings.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("org.lorvetra.andy.AndyProp")
                .doNotAcquirePackage("org.zeromq.")
                .build();
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // This copy leaves the parent's collection untouched.
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new HwKbdInterceptor());
        return interceptors;
    }

    /**
     * Stand-in for the host framework's InputMethodManager.setHwKbdEnabled(boolean), which
     * android-all lacks: the call runs and the value it was given is kept in {@link #enabled}.
     */
    public static class HwKbdInterceptor extends Interceptor {
        /**
         * It is boxed so that null means no call since the last reset. It is volatile because the
         * service's worker thread writes it and the test thread reads it.
         */
        public static volatile Boolean enabled;

        public HwKbdInterceptor() {
            super(new MethodRef("android.view.inputmethod.InputMethodManager", "setHwKbdEnabled"));
        }

        public static void record(Object inputMethodManager, boolean value) {
            enabled = value;
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            // params[0] is the call's boolean argument, boxed.
            return (theClass, value, params) -> enabled = (Boolean) params[0];
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // asType adapts record(Object, boolean) to the call site's type. The first parameter
            // takes the InputMethodManager instance.
            return MethodHandles.lookup().findStatic(HwKbdInterceptor.class, "record",
                    MethodType.methodType(void.class, Object.class, boolean.class)).asType(type);
        }
    }
}
