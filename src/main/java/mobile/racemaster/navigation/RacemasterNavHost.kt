/*
 * Builds the app's single navigation graph and chooses, from the last used mode, where the user
 * lands on launch. AppEntryViewModel publishes a start state, and while it is loading only a
 * spinner is shown. Once it is ready, a NavHost is built with mode_picker as its root, and every
 * screen is wired to the others through callbacks that call the shared NavHostController.
 * Destinations with path arguments read them from the back-stack entry's Bundle, and toRoute maps
 * an AppMode to the plain route strings declared here, so the two must stay in step.
 */
package mobile.racemaster.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.net.URLDecoder
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.ui.bibsmode.BibsModeScreen
import mobile.racemaster.ui.cpmode.CpModeScreen
import mobile.racemaster.ui.editentry.EditEntryScreen
import mobile.racemaster.ui.help.HelpScreen
import mobile.racemaster.ui.modepicker.ModePickerScreen
import mobile.racemaster.ui.modepicker.NameDeviceScreen
import mobile.racemaster.ui.mulemode.MuleModeScreen
import mobile.racemaster.ui.mulemode.MuleServerSetupScreen
import mobile.racemaster.ui.racedetails.RaceDetailsScreen
import mobile.racemaster.ui.racehistory.MuleSourceDetailScreen
import mobile.racemaster.ui.racehistory.RaceHistoryDetailScreen
import mobile.racemaster.ui.racehistory.RaceHistoryScreen
import mobile.racemaster.ui.timemode.EditSplitScreen
import mobile.racemaster.ui.timemode.TimeModeScreen

/**
 * Root navigation graph.
 *
 * Shows a progress indicator while [AppEntryViewModel] resolves the start
 * state, then hosts every screen starting at the mode picker. The first time
 * the mode picker is composed, it forwards once to the last used mode; a
 * `rememberSaveable` flag keeps the forward from firing again on
 * recomposition, back-stack pops or config changes.
 */
@Composable
fun RacemasterNavHost(modifier: Modifier = Modifier) {
    // The factory is passed explicitly, and the ViewModel is scoped to the owner around this
    // composable, not to any back-stack entry, so it outlives navigation between screens.
    val vm: AppEntryViewModel = viewModel(factory = AppEntryViewModel.factory)
    // Collection runs only while the lifecycle is at least STARTED; any new emission recomposes
    // the when below.
    val startDestinationState by vm.startDestinationState.collectAsStateWithLifecycle()

    // Binding the value to state gives a smart-cast Ready inside its branch, so the LaunchedEffect
    // can read lastUsedMode without a cast.
    when (val state = startDestinationState) {
        is StartDestinationState.Loading -> {
            // Start state not resolved yet.
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        }
        is StartDestinationState.Ready -> {
            // The controller is remembered only inside the Ready branch, so if the state ever left
            // Ready, the controller and its whole back stack would be discarded.
            val navController = rememberNavController()
            // Set once the auto-forward has run; survives recomposition and
            // config changes so the forward never fires twice.
            var hasForwardedOnce by rememberSaveable { mutableStateOf(false) }

            // Route strings registered here must match toRoute and the Routes helpers character
            // for character, or navigate fails at runtime for want of a matching destination.
            NavHost(
                navController = navController,
                startDestination = "mode_picker",
                modifier = modifier,
            ) {
                // The flag is declared outside the NavHost, so it outlives this entry leaving
                // composition. LaunchedEffect(Unit) restarts each time the entry re-enters
                // composition, for example after popping back from a mode, and the flag is what
                // stops a second forward.
                composable("mode_picker") {
                    // One-shot forward to the last used mode.
                    LaunchedEffect(Unit) {
                        // When lastUsedMode is null the flag stays false, and nothing navigates.
                        // The Ready state is fixed for this branch, so later runs also do nothing.
                        if (!hasForwardedOnce) {
                            val lastMode = state.lastUsedMode
                            // The null check avoids toRoute(null), which would push mode_picker on
                            // top of itself.
                            if (lastMode != null) {
                                hasForwardedOnce = true
                                // No popUpTo here, so the stack becomes [mode_picker, time_mode]
                                // for a last mode of TIME, and system back returns to the picker.
                                navController.navigate(lastMode.toRoute())
                            }
                        }
                    }
                    // From the picker, a standalone new race pushes race_details on top of
                    // mode_picker, giving [mode_picker, race_details/...], with no mode screen in
                    // between.
                    ModePickerScreen(
                        onModeSelected = { mode ->
                            navController.navigate(mode.toRoute()) {
                                // Pop back to ModePicker first, then push the mode.
                                popUpTo("mode_picker") { inclusive = false }
                            }
                        },
                        onStandaloneNewRace = { mode ->
                            navController.navigate(Routes.raceDetails(mode, raceId = null))
                        },
                        onRaceHistory = { navController.navigate("race_history") },
                        onHelp = { navController.navigate("help") },
                        onNameDevice = { navController.navigate("name_device") },
                    )
                }

                // Help and name_device are leaves; popBackStack returns to whichever entry pushed
                // them.
                composable("help") {
                    HelpScreen(onBack = { navController.popBackStack() })
                }

                composable("name_device") {
                    NameDeviceScreen(onBack = { navController.popBackStack() })
                }

                // Each mode screen's back arrow resets the stack through navigateToModePicker
                // rather than popping, while system back still pops normally.
                composable("time_mode") {
                    TimeModeScreen(
                        onBack = { navController.navigateToModePicker() },
                        onStandaloneNewRace = {
                            navController.navigate(Routes.raceDetails(AppMode.TIME, raceId = null))
                        },
                        onActiveRaceClick = { raceId ->
                            navController.navigate(Routes.raceDetails(AppMode.TIME, raceId))
                        },
                        onOpenSplitEditor = { splitId ->
                            navController.navigate(Routes.editSplit(splitId))
                        },
                    )
                }

                // BIBS and CP pass their own AppMode to editEntry, and the edit_entry destination
                // turns that name back into the enum.
                composable("bibs_mode") {
                    BibsModeScreen(
                        onBack = { navController.navigateToModePicker() },
                        onStandaloneNewRace = {
                            navController.navigate(Routes.raceDetails(AppMode.BIBS, raceId = null))
                        },
                        onActiveRaceClick = { raceId ->
                            navController.navigate(Routes.raceDetails(AppMode.BIBS, raceId))
                        },
                        onOpenEntryEditor = { entryId ->
                            navController.navigate(Routes.editEntry(AppMode.BIBS, entryId))
                        },
                    )
                }

                composable("cp_mode") {
                    CpModeScreen(
                        onBack = { navController.navigateToModePicker() },
                        onStandaloneNewRace = {
                            navController.navigate(Routes.raceDetails(AppMode.CP, raceId = null))
                        },
                        onActiveRaceClick = { raceId ->
                            navController.navigate(Routes.raceDetails(AppMode.CP, raceId))
                        },
                        onOpenEntryEditor = { entryId ->
                            navController.navigate(Routes.editEntry(AppMode.CP, entryId))
                        },
                    )
                }

                // Bundle.getLong returns a primitive and never null, so the elvis return only
                // fires when the arguments Bundle itself is null, and the screen is then left
                // blank.
                composable(
                    route = "edit_split/{splitId}",
                    arguments = listOf(navArgument("splitId") { type = NavType.LongType }),
                ) { backStackEntry ->
                    val splitId = backStackEntry.arguments?.getLong("splitId") ?: return@composable
                    // Saving and navigating up both simply pop, returning to time_mode.
                    EditSplitScreen(
                        splitId = splitId,
                        onNavigateUp = { navController.popBackStack() },
                        onSaved = { navController.popBackStack() },
                    )
                }

                composable(
                    route = "edit_entry/{mode}/{entryId}",
                    arguments = listOf(
                        navArgument("mode") { type = NavType.StringType },
                        navArgument("entryId") { type = NavType.LongType },
                    ),
                ) { backStackEntry ->
                    val modeName = backStackEntry.arguments?.getString("mode") ?: return@composable
                    // valueOf is case-sensitive and throws IllegalArgumentException for any name
                    // that is not exactly a constant of AppMode, so the mode segment must be the
                    // enum name.
                    val mode = AppMode.valueOf(modeName)
                    // As with splitId, this elvis covers only a null Bundle, not a missing key.
                    val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                    EditEntryScreen(
                        mode = mode,
                        entryId = entryId,
                        onNavigateUp = { navController.popBackStack() },
                        onSaved = { navController.popBackStack() },
                    )
                }

                // Mule mode has no race-details or editor routes here, only the server setup leaf.
                composable("mule_mode") {
                    MuleModeScreen(
                        onBack = { navController.navigateToModePicker() },
                        onOpenServerSetup = { navController.navigate("mule_server_setup") },
                    )
                }

                composable("mule_server_setup") {
                    MuleServerSetupScreen(onBack = { navController.popBackStack() })
                }

                composable(
                    route = "race_details/{mode}/{raceId}",
                    arguments = listOf(
                        navArgument("mode") { type = NavType.StringType },
                        navArgument("raceId") { type = NavType.LongType },
                    ),
                ) { backStackEntry ->
                    val modeName = backStackEntry.arguments?.getString("mode") ?: return@composable
                    // This uses the same valueOf rule as edit_entry, so an unknown mode name
                    // throws before the screen is shown.
                    val mode = AppMode.valueOf(modeName)
                    // A missing Bundle falls back to -1, which the next line turns into null, the
                    // same result as a negative id in the route.
                    val rawRaceId = backStackEntry.arguments?.getLong("raceId") ?: -1L
                    // Negative ids mean "no race yet".
                    val resolvedRaceId = rawRaceId.takeIf { it >= 0L }
                    // Example: from [mode_picker, time_mode, race_details/TIME/5], onStartRace
                    // pops down to mode_picker, keeping it, and pushes time_mode, giving
                    // [mode_picker, time_mode], so race_details is not reachable by back. The
                    // lambda ignores its argument.
                    RaceDetailsScreen(
                        mode = mode,
                        raceId = resolvedRaceId,
                        onStartRace = { _ ->
                            navController.navigate(mode.toRoute()) {
                                // Same semantics as the mode-picker navigate above.
                                popUpTo("mode_picker") { inclusive = false }
                            }
                        },
                        onNavigateUp = { navController.popBackStack() },
                    )
                }

                // Both history detail routes are pushed on top of race_history, so their back
                // returns to the list.
                composable("race_history") {
                    RaceHistoryScreen(
                        onBack = { navController.popBackStack() },
                        onOpenRace = { raceId ->
                            navController.navigate(Routes.raceHistoryDetail(raceId))
                        },
                        onOpenMuleSource = { raceLabel, sourceDeviceId ->
                            navController.navigate(
                                Routes.muleSourceDetail(raceLabel, sourceDeviceId),
                            )
                        },
                    )
                }

                // A null Bundle blanks the screen, as in edit_split.
                composable(
                    route = "race_history_detail/{raceId}",
                    arguments = listOf(navArgument("raceId") { type = NavType.LongType }),
                ) { backStackEntry ->
                    val raceId = backStackEntry.arguments?.getLong("raceId") ?: return@composable
                    RaceHistoryDetailScreen(
                        raceId = raceId,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable(
                    route = "mule_source_detail/{raceLabel}/{sourceDeviceId}",
                    arguments = listOf(
                        navArgument("raceLabel") { type = NavType.StringType },
                        navArgument("sourceDeviceId") { type = NavType.StringType },
                    ),
                ) { backStackEntry ->
                    val raceLabel = backStackEntry.arguments?.getString("raceLabel") ?: return@composable
                    // getString can return null for a missing key, and either missing value leaves
                    // the screen blank.
                    val sourceDeviceId = backStackEntry.arguments?.getString("sourceDeviceId") ?: return@composable
                    // Both values are decoded as form-encoded UTF-8, so '+' becomes a space and
                    // %2F becomes '/'. For example, a label passed as "Hill+Run" reaches the
                    // screen as "Hill Run".
                    MuleSourceDetailScreen(
                        raceLabel = URLDecoder.decode(raceLabel, "UTF-8"),
                        sourceDeviceId = URLDecoder.decode(sourceDeviceId, "UTF-8"),
                        onBack = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}

/**
 * The when is an expression over a nullable enum, so it must cover null and every constant; adding
 * a constant to AppMode stops this from compiling until a route is given.
 */
private fun AppMode?.toRoute(): String = when (this) {
    null -> "mode_picker"
    AppMode.TIME -> "time_mode"
    AppMode.BIBS -> "bibs_mode"
    AppMode.CP -> "cp_mode"
    AppMode.MULE -> "mule_mode"
}

/**
 * Clear the entire back stack and return to the Select Mode splash. Called
 * by each mode screen's back arrow so the user never re-enters the same
 * mode screen from history.
 */
private fun NavHostController.navigateToModePicker() {
    // Unlike the picker's own popUpTo("mode_picker"), this pops the old mode_picker entry as well,
    // so the picker is recreated as a new entry. Its LaunchedEffect runs again, and only
    // hasForwardedOnce keeps it from forwarding.
    navigate("mode_picker") { popUpTo(0) { inclusive = true } }
}
