/*
 * Route strings for RacemasterNavHost's destinations that take arguments: ids and mode names
 * become path segments, and free text is URL-encoded twice so that it survives navigation's own
 * decoding.
 */
package mobile.racemaster.navigation

import java.net.URLEncoder
import mobile.racemaster.data.settings.AppMode

/** Builds the routes with arguments that RacemasterNavHost registers. */
object Routes {
    /** A null [raceId] is sent as -1: the form then creates a race. */
    fun raceDetails(mode: AppMode, raceId: Long?): String =
        "race_details/${mode.name}/${raceId ?: -1L}"

    /**
     * Plain ids need no encoding, because digits and the enum name are valid path characters.
     */
    fun editSplit(splitId: Long): String = "edit_split/$splitId"

    fun editEntry(mode: AppMode, entryId: Long): String = "edit_entry/${mode.name}/$entryId"

    fun raceHistoryDetail(raceId: Long): String = "race_history_detail/$raceId"

    /**
     * Both values URL-encoded, as the destination decodes them, and encoded once more because
     * navigation decodes path arguments itself before the destination sees them.
     */
    fun muleSourceDetail(raceLabel: String, sourceDeviceId: String): String =
        "mule_source_detail/${encodeTwice(raceLabel)}/${encodeTwice(sourceDeviceId)}"

    /**
     * Example: "A B" becomes "A+B" after the first pass and "A%2BB" after the second. A "/" ends
     * up as "%252F", so it never splits the route into extra segments.
     */
    private fun encodeTwice(value: String): String =
        URLEncoder.encode(URLEncoder.encode(value, "UTF-8"), "UTF-8")
}
