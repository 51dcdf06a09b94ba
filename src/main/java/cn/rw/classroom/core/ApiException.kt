package cn.rw.classroom.core

/** 接口调用失败，携带可展示给用户的错误信息。 */
class ApiException(override val message: String) : Exception(message)
