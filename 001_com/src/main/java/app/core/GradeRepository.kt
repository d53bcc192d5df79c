package app.core

import com.torbedor.iReader.grade.SelectGradeItem

/** The school grades a pupil can choose (grouped by stage); a grade's id is also its book-store channel id. */
class GradeRepository {
    companion object {
        private val STAGES = linkedMapOf(
            "小学" to listOf("1" to "一年级", "2" to "二年级", "3" to "三年级", "4" to "四年级", "5" to "五年级", "6" to "六年级"),
            "初中" to listOf("7" to "初一", "8" to "初二", "9" to "初三"),
            "高中" to listOf("10" to "高一", "11" to "高二", "12" to "高三"),
        )

        /** Headers and grades in screen order. */
        @JvmStatic
        fun grades(): List<SelectGradeItem> {
            val list = ArrayList<SelectGradeItem>()
            for ((stage, grades) in STAGES) {
                list.add(SelectGradeItem.GroupHeader(stage))
                for ((id, name) in grades) {
                    list.add(SelectGradeItem.GroupItem(name, id))
                }
            }
            return list
        }

        /** "" for an unknown id. */
        @JvmStatic
        fun getGradeNameById(gradeId: Any): String {
            val id = gradeId.toString()
            return STAGES.values.flatten().firstOrNull { it.first == id }?.second ?: ""
        }

        @JvmStatic
        fun containsChannelId(channelId: String): Boolean {
            return STAGES.values.flatten().any { it.first == channelId }
        }
    }
}
