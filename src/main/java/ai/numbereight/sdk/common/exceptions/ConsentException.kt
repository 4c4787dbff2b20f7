/*
 * Consent failure as a GeneralSecurityException, optionally with a message and a cause.
 */
package ai.numbereight.sdk.common.exceptions

import java.security.GeneralSecurityException

class ConsentException : GeneralSecurityException {
    constructor() : super()
    constructor(s: String) : super(s)
    constructor(s: String, t: Throwable) : super(s, t)
}
