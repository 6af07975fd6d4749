package events

/**
 * Where DualCameraRecorder sends its events: an event name and its data.
 */
interface EventSink {
    fun send(event: String, data: Any?)
}
