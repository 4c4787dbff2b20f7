package ai.numbereight.sdk.common.authorization

/**
 * The handler used by the start overloads that are given none.
 */
class DefaultChallengeHandler : AuthorizationChallengeHandler
