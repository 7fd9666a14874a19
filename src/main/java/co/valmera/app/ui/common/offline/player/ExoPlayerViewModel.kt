/*
 * Fetches play data on the io scheduler and posts the result on the ui scheduler to playerData or
 * to fetchError, which the observing activity reads. A response without data becomes an
 * IllegalStateException holding the server's message, so that case reaches fetchError too. Factory
 * builds the model from its two dependencies.
 */
package co.valmera.app.ui.common.offline.player

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.player.PlayerDataResponse.PlayerData
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Fetches the play data of ExoPlayerActivity's DRM video from the app's server.
 */
class ExoPlayerViewModel(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider
) : ViewModel() {
    val playerData = MutableLiveData<PlayerData>()
    /** Why a fetch failed: an IOException when the server could not be reached. */
    val fetchError = MutableLiveData<Throwable>()
    /**
     * Cleared in onCleared, which disposes a fetch still running so it posts nothing to a
     * discarded model.
     */
    private val compositeDisposable = CompositeDisposable()

    fun fetchPlayerData(playUrl: String?, licenseUrl: String?) {
        compositeDisposable.add(dataManager.getPlayerDataApi(dataManager.getAccessToken(), playUrl, licenseUrl)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (response.data != null) playerData.value = response.data
                else fetchError.value = IllegalStateException(response.message)
            }, { fetchError.value = it }))
    }

    override fun onCleared() = compositeDisposable.clear()

    class Factory(private val dataManager: DataManager, private val schedulerProvider: SchedulerProvider) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ExoPlayerViewModel(dataManager, schedulerProvider) as T
    }
}
