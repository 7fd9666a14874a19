/*
 * A titled section of app-download filter entries.
 */
package co.valmera.app.data.model.chatV2.filters

data class AppDownloads(val sectionName: String?, val appDownloadsList: List<UserType>?)
