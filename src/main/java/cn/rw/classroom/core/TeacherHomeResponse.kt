package cn.rw.classroom.core

/** 教师首页响应数据 */
data class TeacherHomeResponse(
    val teacher: TeacherInfo,
    val resume: Resume?,
    val classrooms: List<ClassroomBundle>,
)
