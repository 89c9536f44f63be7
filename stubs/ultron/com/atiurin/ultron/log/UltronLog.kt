/*
 * Stand-in for Ultron's log, written for this project: Ultron is not served here.
 */
package com.atiurin.ultron.log

object UltronLog {
    fun info(message: String) {
        println("Ultron: $message")
    }
}
