package com.dordabex.simpleovpncon;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * RobolectricTestRunner that also creates the ContentProviders declared in the manifest before
 * Application.onCreate(), as Android does (Robolectric 4.18.1 does not by default: robolectric#8461).
 * It switches on AndroidTestEnvironment's own, otherwise unused, installContentProviders path, so
 * FirebaseInitProvider and androidx.startup's InitializationProvider (WorkManager) run at app start.
 */
public class ManifestProvidersTestRunner extends RobolectricTestRunner {
    public ManifestProvidersTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // As on a device, an uncaught exception of a background thread reaches a default handler:
        // without one, Crashlytics' handler ends the JVM.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Method getEnv = sandbox.getClass().getMethod("getTestEnvironment");   // AndroidSandbox
        getEnv.setAccessible(true);
        Object env = getEnv.invoke(sandbox);   // AndroidTestEnvironment, loaded in the sandbox class loader
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
