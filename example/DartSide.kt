/*
 * The README's example: plays the Dart side of the app. It starts MainActivity under Robolectric,
 * prints its engine's Dart VM args, then runs the calls file named by -Dcalls line by line:
 * "<channel> <method> [<JSON object of arguments>]" sends that call and prints its reply, "touch"
 * taps the activity, "restart" destroys the activity and starts a new one. Run it with
 * mvn -q test -Dtest=DartSide -Dcalls=example/calls.txt
 */
package com.broky.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        var controller = start()
        File(System.getProperty("calls", "example/calls.txt")).forEachLine { raw ->
            val line = raw.trim()
            val parts = line.split(" ", limit = 3)
            when {
                line.isEmpty() || line.startsWith("#") -> {}
                line == "touch" -> {
                    controller.get().tap()
                    println("touch -> tapped")
                }
                line == "restart" -> {
                    controller.pause().stop().destroy()
                    controller = start()
                }
                else -> {
                    val arguments = parts.getOrNull(2)?.let { plain(JSONObject(it)) }
                    println("${parts[0]} ${parts[1]} -> " + controller.get().send(parts[0], parts[1], arguments))
                }
            }
        }
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        println("start: engine Dart VM args " + it.get().flutterEngine!!.dartVmArgs?.toList())
    }

    /** JSON objects become maps and arrays lists, as Flutter's codec hands them to Kotlin. */
    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> List(json.length()) { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }
}
