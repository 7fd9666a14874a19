/*
 * Turns the connectivity service's default-network callbacks into flows of a derived state.
 * observe emits the state at once, reads it again on each availability, capability or loss
 * callback, and drops repeats, so collectors see only changes. One flow reports whether an active
 * network exists; the other reports whether the deprecated active network info says connected,
 * through the companion's isConnected, which screens can also call directly. The callback is
 * unregistered when collection ends.
 */
package b10

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import co.valmera.app.ValmeraApplication
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The device's default network as flows: the state now, then each change, until the collector
 * stops.
 */
class NetworkMonitor {
    enum class InternetState {
        AVAILABLE, UNAVAILABLE;

        fun isAvailable() = this == AVAILABLE
    }

    /** Whether there is a network. */
    fun observeNetworkState(): Flow<Boolean> = observe(ValmeraApplication.context) { it.activeNetwork != null }

    /** Whether the network is connected (isConnected). */
    fun observeInternetState(context: Context): Flow<InternetState> = observe(context) {
        if (isConnected(context)) InternetState.AVAILABLE else InternetState.UNAVAILABLE
    }

    private fun <T> observe(context: Context, state: (ConnectivityManager) -> T): Flow<T> = callbackFlow {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Emits first, so a new collector does not wait for a callback before it gets a value.
        trySend(state(manager))
        // Each callback ignores which network fired and reads the state again from the manager.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(state(manager))
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Capability changes can arrive many times with the same result, and
                // distinctUntilChanged filters out those repeats.
                trySend(state(manager))
            }

            override fun onLost(network: Network) {
                trySend(state(manager))
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    companion object {
        /** Whether the network is connected: how the app's screens judge the internet. */
        @Suppress("DEPRECATION")
        fun isConnected(context: Context) =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    }
}
