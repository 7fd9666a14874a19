/*
 * Error dialog listener for the online player that ignores both click callbacks.
 */
package co.valmera.app.ui.common.offline.player

import dialogs.ErrorDialog

class OnlineEmptyPlayerListener : ErrorDialog.Listener
{
    override fun onPrimaryClick(requestCode: Int) {  }
    override fun onSecondaryClick(requestCode: Int) {   }
}
