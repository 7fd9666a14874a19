/*
 * Click gate that always reports enabled, so every click is handled.
 */
package co.valmera.app.ui.common.chat.chatwindow

internal class AlwaysSelectable : FilterCheckAdapter.ClickGate {
    override val isEnabled: Boolean
        get() = true
}
