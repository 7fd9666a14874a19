package data

import android.content.Context
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUsersResponse
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.player.PlayerDataResponse
import co.valmera.app.data.network.ApiService
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's data: stored values in preferences, the rest from the app's server, whose base URL is
 * the base_url setting.
 */
class DataManager(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val blockedPackagesPreferences = context.getSharedPreferences(BLOCKED_PACKAGES, Context.MODE_PRIVATE)
    private val api: ApiService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.base_url))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun getAccessToken(): String? = preferences.getString(KEY_ACCESS_TOKEN, null)

    fun getOrganizationId(): Int = preferences.getInt(KEY_ORGANIZATION_ID, -1)

    fun getCurrentUserId(): Int = preferences.getInt(KEY_USER_ID, -1)

    fun getRecipientsApi(token: String?, query: Map<String, String>, org: Int?, userId: Int): Observable<ChatUsersResponse> =
        api.getRecipients(token, query, org, userId)

    fun getFiltersApi(token: String?, query: Map<String, String>, org: Int?, userId: Int): Observable<FiltersData> =
        api.getFilters(token, query, org, userId)

    fun getPlayerDataApi(token: String?, playUrl: String?, licenseUrl: String?): Observable<PlayerDataResponse> =
        api.getPlayerData(token, playUrl, licenseUrl)

    /**
     * The stored list of blocked (screen-recording) packages, a JSON array of package names.
     */
    fun getBlockedPackages(): String? = blockedPackagesPreferences.getString(KEY_PACKAGES, null)

    companion object {
        const val PREFERENCES = "valmera_preferences"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_ORGANIZATION_ID = "organization_id"
        const val KEY_USER_ID = "user_id"
        const val BLOCKED_PACKAGES = "blocked_packages"
        const val KEY_PACKAGES = "packages"
    }
}
