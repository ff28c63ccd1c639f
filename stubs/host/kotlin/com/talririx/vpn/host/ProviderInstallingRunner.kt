package com.talririx.vpn.host

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric runner that installs the manifest's content providers before Application.onCreate,
 * as Android does. Robolectric 4.18.1 skips them by default, so androidx.startup's
 * InitializationProvider (WorkManager) would never run. Use it for every test: WorkManager's
 * singleton outlives a test within the sandbox.
 */
class ProviderInstallingRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // AndroidTestEnvironment lives in the sandbox class loader: reach it by reflection.
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
