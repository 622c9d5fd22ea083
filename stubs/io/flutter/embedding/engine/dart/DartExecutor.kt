/*
 * Stand-in for Flutter's Android embedding: the executor only holds the engine's messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
