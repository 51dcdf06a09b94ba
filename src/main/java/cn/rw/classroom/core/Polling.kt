/*
 * Polling intervals in milliseconds: students every 8 seconds, teachers every 5.
 */
package cn.rw.classroom.core

/**
 * 轮询节奏常量。
 */
const val StudentPulseIntervalMs: Long = 8_000
const val TeacherPollIntervalMs: Long = 5_000
