package task

import config.JobConfig

/** A measurement that runs under a job config and reports to a listener. */
abstract class BaseTask(private val jobIdFactory: JobIdFactory) {

    abstract val measurementType: String

    var taskListener: TaskListener? = null

    /** Set by the caller before each run. */
    lateinit var config: JobConfig

    lateinit var dataEndpoint: String

    private var currentTaskId = 0L

    var isRunning = false
        private set

    fun jobConfig(): JobConfig = config

    fun taskId(): Long = currentTaskId

    open fun runMeasurement(
        testSuiteExecutionId: Long,
        taskName: String,
        dataEndpoint: String,
        isDaemon: Boolean
    ) {
        this.dataEndpoint = dataEndpoint
        currentTaskId = jobIdFactory.nextId()
        isRunning = true
    }

    open fun finishMeasurement(testSuiteExecutionId: Long, taskName: String) {
        isRunning = false
    }
}
