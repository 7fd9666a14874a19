/*
 * Pages server results into a FiltersView: each loadUsers call asks for PAGE_SIZE items at the
 * current offset, and onPageLoaded then advances the offset and records whether more exist. Only
 * recipient requests carry the ids kept by applyFilters, so applyFilters must run before the load
 * it should narrow. loadFilters fetches every section with no query and delivers it as a cleared
 * list.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import filters.FiltersView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import schedulers.SchedulerProvider

/**
 * Pages the recipients (type TYPE_RECIPIENTS) narrowed by the applied filters, or the batches
 * ("1") and courses ("2") that the filters offer, by search text.
 */
class SelectRecipientPresenter<V : FiltersView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    /**
     * True from the start of a request until it succeeds or fails; loadUsers does not check it
     * itself.
     */
    var isLoading = false
        private set
    var hasNextPage = true
        private set
    /**
     * Advanced by PAGE_SIZE per successful page, not by the number of items returned, and reset
     * only by a clear load; after three pages it is 60.
     */
    private var offset = 0
    private var filters: Map<String, String> = emptyMap()

    /**
     * Keeps the ids picked in each filter section for the next recipient pages.
     */
    fun applyFilters(
        recipients: Map<Int, UserType>,
        batches: Map<Int, UserType>,
        courses: Map<Int, UserType>,
        appDownloads: Map<Int, UserType>
    ) {
        // Each section becomes its keys joined by commas, e.g. batch keys 4 and 9 give batchIds
        // "4,9"; empty sections are dropped, so that parameter is left out.
        filters = mapOf(
            "recipientTypes" to recipients.keys.joinToString(","),
            "batchIds" to batches.keys.joinToString(","),
            "courseIds" to courses.keys.joinToString(","),
            "appDownloads" to appDownloads.keys.joinToString(",")
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * clear starts again from the first page; otherwise the next page is asked for.
     */
    fun loadUsers(clear: Boolean, type: String, search: String?) {
        if (clear) {
            offset = 0
            mvpView?.onDataCleared()
        }
        isLoading = true
        val query = HashMap<String, String>()
        query["offset"] = offset.toString()
        query["limit"] = PAGE_SIZE.toString()
        if (!search.isNullOrEmpty()) query["search"] = search
        val token = dataManager.getAccessToken()
        // -1, the stored default for no organization, is sent as null.
        val org = dataManager.getOrganizationId().takeIf { it != -1 }
        val userId = dataManager.getCurrentUserId()
        if (type == TYPE_RECIPIENTS) {
            // With map plus, a filter key would override a paging key of the same name; the four
            // filter names differ from offset, limit and search.
            compositeDisposable.add(dataManager.getRecipientsApi(token, query + filters, org, userId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    onPageLoaded(response.hasMore)
                    // A null user list becomes an empty one.
                    mvpView?.onUsersLoaded(clear, response.users ?: ArrayList(), response.offset, response.total, response.hasMore)
                }, { isLoading = false }))
        } else {
            query["type"] = type
            compositeDisposable.add(dataManager.getFiltersApi(token, query, org, userId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    onPageLoaded(response.data?.hasMore == true)
                    // A missing data block has already set hasNextPage to false above.
                    mvpView?.onFiltersLoaded(clear, response)
                }, { isLoading = false }))
        }
    }

    /**
     * Every filter section at once, for the filter sheet.
     */
    fun loadFilters() {
        compositeDisposable.add(dataManager.getFiltersApi(
            dataManager.getAccessToken(),
            emptyMap(),
            dataManager.getOrganizationId().takeIf { it != -1 },
            dataManager.getCurrentUserId()
        )
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ mvpView?.onFiltersLoaded(true, it) }, {}))
    }

    private fun onPageLoaded(hasMore: Boolean) {
        offset += PAGE_SIZE
        hasNextPage = hasMore
        isLoading = false
    }

    companion object {
        const val TYPE_RECIPIENTS = "0"
        const val PAGE_SIZE = 20
    }
}
