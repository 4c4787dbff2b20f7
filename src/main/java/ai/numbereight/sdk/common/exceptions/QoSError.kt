/*
 * QoS failure whose fields live in a native object: each constructor passes its type, optional
 * what text, requested level and optional limits to create(), the getters read them back from
 * native code, and finalize destroys the object.
 */
package ai.numbereight.sdk.common.exceptions

import ai.numbereight.sdk.common.QoSLevel

class QoSError : QoSBaseError {

    private var mNativeHandle: Long = 0

    private external fun create(type: QoSErrorType, what: String? = null, requested: QoSLevel, limits: QoSLevel? = null)

    @Suppress("RedundantVisibilityModifier")
    private external fun destroy()

    /**
     * Releases the native object once this instance is garbage collected.
     */
    protected fun finalize() {
        destroy()
    }

    val type: QoSErrorType
        external get

    val requested: QoSLevel
        external get

    val limits: QoSLevel?
        external get

    /**
     * Read from native code, because the secondary constructors call the superclass no-argument
     * constructor and so pass it no detail string.
     */
    override val message: String?
        external get

    // Constructors

    constructor(type: QoSErrorType, requested: QoSLevel) {
        create(type, null, requested, null)
    }

    constructor(type: QoSErrorType, requested: QoSLevel, limits: QoSLevel) {
        create(type, null, requested, limits)
    }

    constructor(type: QoSErrorType, what: String, requested: QoSLevel) {
        create(type, what, requested, null)
    }

    constructor(type: QoSErrorType, what: String, requested: QoSLevel, limits: QoSLevel) {
        create(type, what, requested, limits)
    }
}
