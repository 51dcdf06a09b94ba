/*
 * Holds ordered stage keys with display titles, plus preset reset-reason phrases.
 */
package cn.rw.classroom.ui

val stageTitles = listOf(
    "question" to "提问",
    "plan" to "方案",
    "evidence" to "证据",
    "conclude" to "结论",
    "make" to "制作",
    "share" to "交流",
)
val resetReasons = listOf("照片拍清楚些", "再想想为什么", "写具体一点", "要有自己的发现")
