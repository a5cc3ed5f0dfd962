package mobile.racemaster.data.repository

/** ロケーション欄の CP入力バリデーション。 */
private val CP_LOCATION_REGEX = Regex("^CP[1-9]\\d*(-.+)?$")

/** "CP<1以上の整数>" またはその後に "-" と空でない名前が続けば true。CP0 や空欄は false。 */
fun isValidCpLocation(location: String): Boolean =
    CP_LOCATION_REGEX.matches(location.trim())
