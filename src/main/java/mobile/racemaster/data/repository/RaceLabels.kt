package mobile.racemaster.data.repository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "{大会名}-{コース名}-{日付(yy-MM-dd)}" 形式のラベルを作る。 */
fun buildRaceLabel(name: String, course: String, timestampMillis: Long = System.currentTimeMillis()): String =
    "${name.trim()}-${course.trim()}-" +
        SimpleDateFormat("yy-MM-dd", Locale.getDefault()).format(Date(timestampMillis))
