package i8

import co.valmera.app.data.model.antmedia.CreatedPollData

class TutorMicMutedEvent

class TutorMicUnmutedEvent

class TutorVideoEnabledEvent

class TutorVideoDisabledEvent

/** The participant list changed. */
class ParticipantListUpdatedEvent

/** The tutor created a poll in the room. */
class SessionEventLiveSessionActivity(val pollData: CreatedPollData?)

/** The tutor ended the live session. */
class SessionEventEndLiveSession
