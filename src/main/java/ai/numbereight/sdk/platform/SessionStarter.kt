package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.ThreadExecutors
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.exceptions.ConsentException

import android.content.Context

/**
 * Starts sessions of the SDK: a start makes a new daemon for the given key, context and consent;
 * a session checks consent and hands the key and context to the services.
 */
internal object SessionStarter {

    /**
     * Stops any running daemon and starts a new one, telling the queued start listeners how it
     * went. Without the required consent the SDK stays stopped but still supposed to run, so a
     * reload after consent is given starts it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun start(
        ne: NumberEight.Companion,
        apiKey: String,
        context: Context,
        consentOptions: ConsentOptions,
        challengeHandler: AuthorizationChallengeHandler?
    ): NumberEight.APIToken {
        synchronized(ne.lock) {
            ne.daemon?.stop()
            prepare(ne)
            ne.consentOptions = consentOptions
            val token = NumberEight.APIToken(apiKey, context, consentOptions, ThreadExecutors.daemon.handler)
            val daemon = Daemon(token)
            ne.daemon = daemon
            ne.isSupposedToBeRunning = true
            try {
                startSession(ne, token)
                daemon.start()
                for (listener in ne.startListeners) {
                    listener.onSuccess()
                }
            } catch (ex: ConsentException) {
                for (listener in ne.startListeners) {
                    listener.onFailure(ex)
                }
            }
            ne.startListeners.clear()
            return token
        }
    }

    /**
     * Readies the native core and its services for a session.
     */
    fun prepare(ne: NumberEight.Companion) {
        ne.load()
    }

    /**
     * Checks the current consent and hands the session's key and context to the services.
     */
    @Throws(ConsentException::class)
    fun startSession(ne: NumberEight.Companion, token: NumberEight.APIToken) {
        if (!ne.consentOptions.hasRequiredConsent(ne)) {
            throw ConsentException("NumberEight does not have the consent required to run.")
        }
        ne.apiKey = token.key
        ne.currentContext = { token.context }
        AuthService.setApiKey(token.key)
        FileService.registerService(token.context)
    }
}
