// Stand-in for the outside analytics service (its SDK can't be had here): it only records the
// events it is given, in memory and in the log, and sends nothing anywhere.
package analytics

import android.util.Log

class Tracker private constructor() {
    val events = mutableListOf<String>()

    fun track(event: String) {
        events += event
        Log.i("Tracker", "event: $event")
    }

    companion object {
        private val instance = Tracker()

        fun instance() = instance
    }
}
