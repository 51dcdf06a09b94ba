/*
 * Collects fixed support, legal and about text as compile-time constants, which any caller reads
 * directly without creating an instance.
 */
package cn.rw.classroom.core

object SupportInfo {
    const val Company = "样例企业"
    const val Copyright = "© 2026 样例企业"
    const val Icp = "粤ICP备0000000000号-1"
    const val IcpUrl = "https://beian.miit.gov.cn/"
    const val Email = "help@classroom.example"
    const val PhoneDisplay = "+86 10000000000"
    /**
     * Holds the same number as PhoneDisplay, written with the tel scheme and no spaces so it works
     * as a dialing URI.
     */
    const val PhoneUri = "tel:+8610000000000"
    const val Wechat = "example_support"
    const val OfficialSite = "https://site.example"
    const val PrivacyUrl = "https://site.example/legal/privacy"
    const val TermsUrl = "https://site.example/legal/terms"
    const val MinorUrl = "https://site.example/legal/minor-protection"
    /**
     * Warns that deleting the current student account permanently removes its text and photos.
     */
    const val DeleteConfirm = "将删除当前学生账号及其探究文字和照片，且不能恢复。"
    const val WechatNote =
        "微信仅用于客服咨询，不用于登录，也不用于付款。本应用没有应用内购买。"
    const val ContentNote =
        "学生提交的文字和照片仅供本班教学使用，由任课教师查看。教师可退回并清除某一环节。如发现不当内容，请告知任课教师，或通过上方客服邮箱反馈。"
    const val DeleteNote =
        "注销后将删除当前学生账号及其探究提交，且不能恢复。教师账号由学校在网站开通，不在本应用内注册。"
    const val Intro =
        "供学校科学探究课使用的课堂工具。学生按环节记录过程与证据，教师查看进度并组织课堂。"
}
