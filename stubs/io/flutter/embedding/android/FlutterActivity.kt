/*
 * Stand-in for Flutter's Android embedding (not served by any registry here): an Activity that,
 * when created, takes the engine from provideFlutterEngine or else starts a new one, and hands it
 * to configureFlutterEngine.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = provideFlutterEngine(this) ?: FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
