/*
 * Three states of an execution: still running, succeeded, or failed.
 */
package ai.tellavo.recorderclient

enum class ExecutionState {
    IN_PROGRESS,
    SUCCESS,
    FAIL
}
