/*
 * Error dialog listener that ignores both primary and secondary clicks, whatever the request code.
 */
package co.valmera.app.ui.common.offline.player

import dialogs.ErrorDialog

class EmptyPlayerListener : ErrorDialog.Listener
{
    override fun onPrimaryClick(requestCode: Int) {  }
    override fun onSecondaryClick(requestCode: Int) {   }
}
