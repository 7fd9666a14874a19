package i8

import co.valmera.app.data.model.antmedia.CreatedPollData

/** The tutor's media state read from their metadata: the events that the screen's bus observer handles. */
typealias TutorMicMutedEvent = liveevents.TutorAudioDisabled

typealias TutorMicUnmutedEvent = liveevents.TutorAudioEnabled

typealias TutorVideoEnabledEvent = liveevents.TutorVideoEnabled

typealias TutorVideoDisabledEvent = liveevents.TutorVideoDisabled

/** The participant list changed. */
class ParticipantListUpdatedEvent

/** The tutor created a poll in the room. */
class SessionEventLiveSessionActivity(val pollData: CreatedPollData?)

/** The tutor ended the live session. */
class SessionEventEndLiveSession
