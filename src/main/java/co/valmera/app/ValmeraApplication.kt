package co.valmera.app

import android.app.Application
import android.content.Context
import data.DataManager

class ValmeraApplication : Application() {
    val dataManager: DataManager by lazy { DataManager(this) }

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
