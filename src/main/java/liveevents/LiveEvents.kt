package liveevents

import co.valmera.app.data.model.antmedia.CreatedPollData

/** The tutor's stream started on the media server. */
class ClassStarted(val serverUrl: String, val streamId: String)

/** The class should be started now (the tutor has joined). */
class StartSessionEvent

class TutorVideoEnabled

class TutorVideoDisabled

class TutorAudioEnabled

class TutorAudioDisabled

class TutorDisconnected

class TutorEndedSession

/** A participant came or went. */
class ParticipantCountUpdate(val participantId: String?)

class PollCreated(val pollData: CreatedPollData?, val isLive: Boolean)

/** A poll ended; resultJson is its PollResultDataHMS. */
class PollEndedWithResult(val resultJson: String)
