// Stand-in for the device's sign-in service client: starts sign-in / sign-out. Nothing is sent;
// each request is recorded, and a run can answer the latest one with an error.
package com.norletor.silentclient

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object SilentAction {

    enum class Kind {
        SIGN_IN,
        SIGN_OUT
    }

    class Request(val kind: Kind, val handler: SilentMessageHandler)

    private val requests = CopyOnWriteArrayList<Request>()

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun startSignIn(context: Context, handler: SilentMessageHandler) {
        requests.add(Request(Kind.SIGN_IN, handler))
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun startSignOut(context: Context, handler: SilentMessageHandler) {
        requests.add(Request(Kind.SIGN_OUT, handler))
    }

    /**
     * The requests made so far, oldest first.
     */
    @JvmStatic
    fun getRequests(): List<Request> = requests.toList()

    /**
     * The service answers the latest request with an error, on the caller's thread. Returns false
     * when there is no request or its handler has no listener.
     */
    @JvmStatic
    fun answerWithError(errorCode: String, errorMessage: String, traceId: String): Boolean {
        val request = requests.lastOrNull() ?: return false
        return request.handler.deliverError(errorCode, errorMessage, traceId)
    }

    @JvmStatic
    fun reset() {
        requests.clear()
    }
}
