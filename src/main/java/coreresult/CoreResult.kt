/*
 * The top-level result of one task run: identifiers, endpoint, start time and sub-results.
 */
package coreresult

data class CoreResult(
    val taskId: Long,
    val testSuiteExecutionId: Long,
    val taskName: String,
    val type: String,
    val dataEndpoint: String,
    val startTimestamp: Long,
    val subTasks: List<TaskResult>
)
