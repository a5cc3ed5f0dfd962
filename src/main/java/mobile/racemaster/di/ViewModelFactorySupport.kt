/*
 * Reaches app-wide objects through the application that ViewModel creation extras carry, for use
 * inside ViewModel factories.
 */
package mobile.racemaster.di

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import mobile.racemaster.RacemasterApplication

/**
 * Fails if the extras hold no application or one that is not a RacemasterApplication.
 */
fun CreationExtras.appContainer(): AppContainer =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as RacemasterApplication).container

fun CreationExtras.applicationContext(): Application =
    this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as RacemasterApplication
