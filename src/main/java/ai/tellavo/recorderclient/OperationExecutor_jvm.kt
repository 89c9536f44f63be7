/*
 * Supplies the JVM OperationExecutor by constructing a JvmOperationExecutor, optionally passing
 * the useUnmergedTree callback.
 */
package ai.tellavo.recorderclient

/**
 * Provides the JVM [OperationExecutor].
 */
fun provideOperationExecutor(useUnmergedTree: () -> Boolean): OperationExecutor {
    return JvmOperationExecutor(useUnmergedTree)
}

fun provideOperationExecutor(): OperationExecutor {
    return JvmOperationExecutor()
}
