/*
 * Plays the Dart side for the tests and the example: sends one call on a channel of a started
 * MainActivity's engine and keeps the reply, and taps the activity.
 */
package com.broky.app

import android.view.MotionEvent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class Reply(val kind: String, val value: Any? = null, val message: String? = null) {
    val map get() = value as Map<*, *>

    override fun toString() = when (kind) {
        "success" -> "success $value"
        "error" -> "error $value $message"
        else -> kind
    }
}

fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Reply {
    var reply = Reply("no reply")
    val call = MethodCall(method, arguments)
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, call, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply("success", result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply = Reply("error", errorCode, errorMessage)
        }
        override fun notImplemented() { reply = Reply("notImplemented") }
    })
    return reply
}

/** Dispatches one tap to the activity: two touch events, down and then up. */
fun MainActivity.tap() {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
    }
}
