package app.process

/**
 * Name, pid, importance and default-process flag of an app process.
 */
data class ProcessDetails(
    val processName: String,
    val pid: Int,
    val importance: Int,
    val isDefaultProcess: Boolean,
)
