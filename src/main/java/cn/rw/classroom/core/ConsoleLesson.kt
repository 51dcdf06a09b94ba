/*
 * Holds one assignment's console state, including the cast token and URL, current stage, countdown
 * and nudges, with timestamps kept as nullable strings.
 */
package cn.rw.classroom.core

data class ConsoleLesson(
    val assignmentId: String,
    val schoolId: String?,
    val castToken: String,
    val currentStageKey: String,
    val stageStartedAt: String?,
    val countdownMinutes: Int,
    val closedAt: String?,
    val castUrl: String,
    val nudgeCount: Int?,
    val nudgeAt: String?,
    val updatedAt: String?,
)
