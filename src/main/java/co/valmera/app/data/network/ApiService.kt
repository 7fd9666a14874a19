package co.valmera.app.data.network

import co.valmera.app.data.model.chatV2.ChatUsersResponse
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.player.PlayerDataResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The app's HTTP API. Every call carries the access token, the organisation and the user.
 */
interface ApiService {
    @GET("chat/recipients")
    fun getRecipients(
        @Header("Authorization") token: String?,
        @QueryMap query: Map<String, String>,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ChatUsersResponse>

    @GET("chat/filters")
    fun getFilters(
        @Header("Authorization") token: String?,
        @QueryMap query: Map<String, String>,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<FiltersData>

    @GET("player/data")
    fun getPlayerData(
        @Header("Authorization") token: String?,
        @Query("playUrl") playUrl: String?,
        @Query("licenseUrl") licenseUrl: String?
    ): Observable<PlayerDataResponse>
}
