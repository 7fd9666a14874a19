package livesession

/** The live session screen, as its parts see it; LiveSessionActivity implements it. */
interface LiveSessionView
