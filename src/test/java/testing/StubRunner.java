/*
 * Runner that keeps the stub package and fastjson out of Robolectric's instrumenting class
 * loaders. Those classes, and their static state, are then shared by every sandbox in the run.
 */
package testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the stand-in server's classes (and the JSON library its state uses) loaded once
 * for the whole run: test classes with their own @Config get sandboxes of their own, and all of them
 * must talk to the one server on port 80 and read its one state.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for this method, so every other package is still
        // instrumented as usual.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.")
                .doNotAcquirePackage("com.alibaba.fastjson")
                .build();
    }
}
