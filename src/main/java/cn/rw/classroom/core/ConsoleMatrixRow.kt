/*
 * One student's matrix row: stage cells plus a stored done count.
 */
package cn.rw.classroom.core

data class ConsoleMatrixRow(
    val studentId: String,
    val name: String,
    val cells: List<ConsoleMatrixCell>,
    val doneCount: Int,
)
