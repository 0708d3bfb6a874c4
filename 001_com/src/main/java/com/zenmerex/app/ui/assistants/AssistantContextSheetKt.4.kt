/*
 * Finds which of AssistantContext.Parsed.Ok or Bad a value is an instance of, through
 * SwitchBootstraps.typeSwitch. The bootstrap handle is kept in CallSiteLinker cell 1 and the
 * linked call site in cell 0. Each is linked once, and later calls reuse it or rethrow the stored
 * linkage error.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantContext
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.runtime.SwitchBootstraps

// Type switch over AssistantContext.Parsed, linked once and cached in CallSiteLinker cells.

private fun rethrow(thrown: Throwable): java.lang.RuntimeException {
    throw thrown
}

/**
 * With restartIndex 0, an Ok yields 0, a Bad 1, any other object 2 and null -1; a larger
 * restartIndex skips the labels before it.
 */
private fun typeSwitchIndex(selector: Any?, restartIndex: Int): Int {
    val callSiteReference = CallSiteLinker.cells.get(0) ?: try {
        CallSiteLinker.keep(0, CallSiteLinker.site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch",
            MethodType.methodType(Integer.TYPE, Any::class.java, Integer.TYPE),
            AssistantContext.Parsed.Ok::class.java,
            AssistantContext.Parsed.Bad::class.java
        ), null)
    } catch (error: LinkageError) {
        // A failed link is stored as well, so every later call throws that same error instead of
        // linking again.
        CallSiteLinker.keep(0, null, error)
    }
    try {
        return (callSiteReference.get() as CallSite).target.invokeExact(selector, restartIndex) as Int
    } catch (throwable: Throwable) {
        throw CallSiteLinker.pass(throwable)
    }
}

private fun typeSwitchHandle(): MethodHandle {
    val linked = CallSiteLinker.cells.get(1) ?: try {
        val kClass = SwitchBootstraps::class.java
        val parameterTypes = arrayOfNulls<Class<*>>(4)
        parameterTypes[0] = MethodHandles.Lookup::class.java
        parameterTypes[1] = String::class.java
        parameterTypes[2] = MethodType::class.java
        parameterTypes[3] = Array<Any>::class.java
        CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(kClass, "typeSwitch", MethodType.methodType(CallSite::class.java, *parameterTypes)), null)
    } catch (e: ReflectiveOperationException) {
        // Reflective lookup failures become the matching LinkageError before they are stored.
        CallSiteLinker.keep(1, null, CallSiteLinker.failure(e))
    } catch (error: LinkageError) {
        CallSiteLinker.keep(1, null, error)
    }
    return linked.get() as MethodHandle
}
