package ai.numbereight.sdk.common.authorization

/**
 * Handed to NumberEight.start to answer authorization challenges for the session.
 */
interface AuthorizationChallengeHandler
