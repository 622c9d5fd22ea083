/*
 * Stand-in for Flutter's Android embedding: routes a call that the Dart side sends on a channel
 * name to the handler registered under that name, and hands its reply back. A name with no
 * handler answers notImplemented, as Flutter does.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
