/*
 * Authentication failure as a GeneralSecurityException; the three-argument form keeps the
 * underlying cause for stack traces.
 */
package ai.numbereight.sdk.common.exceptions

import java.security.GeneralSecurityException

class AuthException : GeneralSecurityException {
    constructor() : super()
    constructor(detailMessage: String) : super(detailMessage)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
