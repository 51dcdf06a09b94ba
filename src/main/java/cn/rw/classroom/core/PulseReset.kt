/*
 * Value pairing a stage key with a reason; createdAt may be null.
 */
package cn.rw.classroom.core

data class PulseReset(
    val stageKey: String,
    val reason: String,
    val createdAt: String?,
)
