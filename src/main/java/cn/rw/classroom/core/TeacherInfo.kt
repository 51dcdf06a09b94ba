package cn.rw.classroom.core

/** 教师信息。 */
data class TeacherInfo(
    val id: String,
    val name: String,
    val schoolId: String,
    val schoolName: String,
)
