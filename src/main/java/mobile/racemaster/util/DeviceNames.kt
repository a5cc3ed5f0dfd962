/*
 * Makes default phone names from eight fixed words and nextInt(100, 1000), which gives 100 to 999,
 * so there are always three digits; a seeded Random makes names repeatable.
 */
package mobile.racemaster.util

import kotlin.random.Random

private val NAME_WORDS =
    listOf("Falcon", "Otter", "Lynx", "Heron", "Badger", "Marten", "Kestrel", "Hare")

/**
 * A readable name for a phone that has none yet, e.g. "Otter-472": one word and three digits, so
 * that phones at one race are easy to tell apart. The user can change it.
 */
fun generateDeviceName(random: Random = Random.Default): String =
    "${NAME_WORDS.random(random)}-${random.nextInt(100, 1000)}"
