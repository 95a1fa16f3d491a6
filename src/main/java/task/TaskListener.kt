package task

import coreresult.CoreResult

/** Receives the result of a measurement and the notice that it has completed. */
interface TaskListener {

    fun onTaskResult(type: String, result: CoreResult)

    fun onTaskComplete(type: String, result: CoreResult)
}
