/*
 * Wraps the WebView update service's binder for Hooker.hookServiceManagerService and passes every
 * IBinder call on to it unchanged. Nothing calls that hook in this version.
 */
package com.rennolia.betterxc.hook.proxy

import android.os.IBinder
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class IServiceManagerProxy(private val binder: IBinder) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        try {
            return method.invoke(binder, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
