/*
 * Signals denied access as a GeneralSecurityException, with or without a detail message.
 */
package ai.numbereight.sdk.common.exceptions

import java.security.GeneralSecurityException

class AccessDenied : GeneralSecurityException {
    constructor() : super()
    constructor(detailMessage: String) : super(detailMessage)
}
