package co.valmera.app

import android.app.Application
import data.DataManager

class ValmeraApplication : Application() {
    val dataManager: DataManager by lazy { DataManager(this) }
}
