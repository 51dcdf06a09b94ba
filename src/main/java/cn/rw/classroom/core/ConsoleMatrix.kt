/*
 * Groups the matrix rows with a summary that may be null.
 */
package cn.rw.classroom.core

data class ConsoleMatrix(val rows: List<ConsoleMatrixRow>, val summary: ConsoleMatrixSummary?)
