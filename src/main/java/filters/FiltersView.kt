package filters

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import mvp.MvpView

/**
 * The view of SelectRecipientPresenter: recipients arrive through onUsersLoaded, batches, courses
 * and the other filter options through onFiltersLoaded.
 */
interface FiltersView : MvpView {
    fun onDataCleared()
    fun onUsersLoaded(clear: Boolean, users: ArrayList<ChatUser>, offset: Int, total: Int, hasMore: Boolean)
    fun onFiltersLoaded(clear: Boolean, usersResponse: FiltersData)
}
