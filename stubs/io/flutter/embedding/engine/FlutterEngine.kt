/*
 * Stand-in for Flutter's Android embedding: the engine keeps the Dart VM args it was started with
 * and owns the executor whose messenger carries the method channels.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine @JvmOverloads constructor(
    context: Context,
    val dartVmArgs: Array<String>? = null,
) {
    val dartExecutor = DartExecutor()
}
