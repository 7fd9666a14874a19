/*
 * Lists recipients for a new chat, one page at a time, with the names shown in a plain list.
 * Filter options are fetched on the first tap of the filter button; RecipientFilterSheet then
 * opens with the option lists and the current selection maps. The sheet's choices come back
 * through onFiltersApplied, which stores them and reloads from the first page. Results of screens
 * the sheet starts are routed back to the sheet through onActivityResult.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Intent
import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.chatwindow.RecipientFilterSheet
import databinding.ActivitySelectRecipientBinding
import filters.FiltersView
import javax.inject.Inject

/**
 * Lists the recipients a chat can be started with, narrowed by the filters picked in
 * RecipientFilterSheet, which this screen hosts.
 */
class SelectRecipientActivity : BaseActivity(), FiltersView {
    @Inject
    lateinit var presenter: SelectRecipientPresenter<FiltersView>
    private lateinit var binding: ActivitySelectRecipientBinding
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept parallel to the adapter's names, so a row's position indexes the matching user; both
     * are appended and cleared together.
     */
    private val users = ArrayList<ChatUser>()
    private var recipientsList: List<UserType> = emptyList()
    private var batchesList: List<UserType> = emptyList()
    private var coursesList: List<UserType> = emptyList()
    private var appDownloads: AppDownloads? = null
    /**
     * Stays false until a filter response with data arrives; after that the button opens the sheet
     * directly.
     */
    private var filtersLoaded = false
    /**
     * Selections keyed by Int, handed to the sheet and replaced when it applies.
     */
    private var selectedRecipients = HashMap<Int, UserType>()
    private var selectedBatches = HashMap<Int, UserType>()
    private var selectedCourses = HashMap<Int, UserType>()
    private var selectedAppDownloads = HashMap<Int, UserType>()
    private var filterSheet: RecipientFilterSheet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectRecipientBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getActivityComponent()?.inject(this)
        presenter.attachView(this)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        binding.lvRecipients.adapter = adapter
        binding.lvRecipients.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                // Loads the next page once the last row is visible: with first 15, visible 5 and
                // total 20, 15 + 5 equals 20. The total check stops an empty list from triggering
                // a load.
                if (total > 0 && first + visible == total && !presenter.isLoading && presenter.hasNextPage) {
                    presenter.loadUsers(false, SelectRecipientPresenter.TYPE_RECIPIENTS, null)
                }
            }
        })
        binding.lvRecipients.setOnItemClickListener { _, _, position, _ ->
            startActivity(ChatWindowActivity.createIntent(this, users[position]))
        }
        binding.btnFilter.setOnClickListener { if (filtersLoaded) openFilters() else presenter.loadFilters() }

        // The first page, clearing anything shown.
        presenter.loadUsers(true, SelectRecipientPresenter.TYPE_RECIPIENTS, null)
    }

    private fun openFilters() {
        // The sheet is kept so that activity results can be forwarded to it.
        filterSheet = RecipientFilterSheet(
            recipientsList, batchesList, coursesList, appDownloads,
            selectedRecipients, selectedBatches, selectedCourses, selectedAppDownloads
        ).also { it.show(supportFragmentManager, RecipientFilterSheet::class.java.simpleName) }
    }

    /**
     * Done in the filter sheet: its lists keep their new order for the next opening, and the
     * recipients are loaded again with the picked filters.
     */
    fun onFiltersApplied(
        recipients: List<UserType>,
        batches: List<UserType>,
        courses: List<UserType>,
        appDownloadOptions: List<UserType>,
        selectedRecipients: HashMap<Int, UserType>,
        selectedBatches: HashMap<Int, UserType>,
        selectedCourses: HashMap<Int, UserType>,
        selectedAppDownloads: HashMap<Int, UserType>
    ) {
        recipientsList = recipients
        batchesList = batches
        coursesList = courses
        // Keeps the earlier section name with the new options; if no download filter was loaded,
        // the name is null.
        appDownloads = AppDownloads(appDownloads?.sectionName, appDownloadOptions)
        this.selectedRecipients = selectedRecipients
        this.selectedBatches = selectedBatches
        this.selectedCourses = selectedCourses
        this.selectedAppDownloads = selectedAppDownloads
        // The picked filters go to the presenter before the list reloads from the first page.
        presenter.applyFilters(selectedRecipients, selectedBatches, selectedCourses, selectedAppDownloads)
        presenter.loadUsers(true, SelectRecipientPresenter.TYPE_RECIPIENTS, null)
    }

    /**
     * The sheet starts ShowAllFiltersActivity from this activity, so its results come here.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only these two request codes belong to the sheet; other results stop here.
        if (requestCode == 200 || requestCode == 201) {
            filterSheet?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDataCleared() {
        users.clear()
        adapter.clear()
    }

    override fun onUsersLoaded(clear: Boolean, users: ArrayList<ChatUser>, offset: Int, total: Int, hasMore: Boolean) {
        // A clearing load drops earlier pages before adding the new one.
        if (clear) onDataCleared()
        this.users.addAll(users)
        adapter.addAll(users.map { it.name })
    }

    override fun onFiltersLoaded(clear: Boolean, usersResponse: FiltersData) {
        // Without data nothing changes, and filtersLoaded stays false, so the next tap asks again.
        usersResponse.data?.let {
            recipientsList = it.recipientsList.orEmpty()
            batchesList = it.batchData?.batchesList.orEmpty()
            coursesList = it.courseData?.coursesList.orEmpty()
            appDownloads = it.appDownloads
            filtersLoaded = true
            // Opens the sheet the tap was waiting for.
            openFilters()
        }
    }
}
