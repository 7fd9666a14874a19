/*
 * Supplies the result of SessionRepository.get() each time it is invoked as a no-argument
 * function.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import repository.SessionRepository

object SessionRepositoryProvider : Function0<SessionRepository> {
    override fun invoke(): SessionRepository = SessionRepository.get()
}
