package com.example.noise_library

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import stubs.backend.BackendStub

/**
 * Robolectric with the backend replacement: one stub for the whole run, started before the first
 * App reads ApiClient.BASE_URL (the noise.baseUrl property), and reset to its seed before each test.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        backend.reset()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    // The stub's classes come from this runner's class loader, so tests reach the running stub.
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs.backend").build()

    companion object {
        val backend = BackendStub().also {
            System.setProperty("noise.baseUrl", it.start())
            System.setProperty("noise.stubDataDir", it.dataDir.path)
        }
    }
}
