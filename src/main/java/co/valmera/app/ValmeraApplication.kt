package co.valmera.app

import android.app.Application
import android.content.Context
import data.DataManager
import session.EventBus

class ValmeraApplication : Application() {
    val dataManager: DataManager by lazy { DataManager(this) }
    private val rxBus = EventBus()

    /** The app's event bus (a live session's end, its share dialog ...). */
    fun getRxBus() = rxBus

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context

        /**
         * The conversation most recently started in the chat window.
         */
        @JvmField
        var currentConversationId: String? = null
    }
}
