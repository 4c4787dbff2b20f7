/*
 * Holds a set of boolean consent flags in a native object reached through mNativeHandle: init
 * creates it with no consent string, finalize destroys it, and each ConsentOptionsProperty is read
 * or written by its ordinal, with set and get as aliases of setConsent and hasConsent.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.types.ConsentOptionsProperty

class ConsentOptions : Cloneable {

    @Suppress("UNUSED")
    private var mNativeHandle: Long = 0

    init {
        create()
    }

    protected fun finalize() {
        destroy()
    }

    private external fun create(consentString: String? = null)

    private external fun destroy()

    public external override fun clone(): ConsentOptions

    private external fun setNative(key: Int, value: Boolean)

    fun set(property: ConsentOptionsProperty, value: Boolean) =
        setConsent(property = property, value = value)

    /**
     * The native key is the enum ordinal, so reordering ConsentOptionsProperty changes which
     * stored flag each property maps to.
     */
    fun setConsent(property: ConsentOptionsProperty, value: Boolean) =
        setNative(property.ordinal, value)

    private external fun getNative(key: Int): Boolean

    operator fun get(property: ConsentOptionsProperty) =
        hasConsent(property = property)

    fun hasConsent(property: ConsentOptionsProperty) =
        getNative(property.ordinal)

    /**
     * An empty requirement list gives true; hasConsent runs for every required option before the
     * && with the accumulator, so nothing short-circuits, e.g. [A granted, B denied] folds true to
     * true, then false.
     */
    fun hasRequiredConsent(consentable: IConsentable): Boolean {
        return consentable.requiredConsentOptions.fold(true) { acc, required ->
            this.hasConsent(required) && acc
        }
    }

    external fun serialize(): String

    public external override fun equals(other: Any?): Boolean

    external override fun hashCode(): Int

    companion object {
        /**
         * Runs when the class is first loaded, so NumberEight.load() precedes both the instance
         * create() call and the static native factories.
         */
        init {
            NumberEight.load()
        }

        @JvmStatic
        external fun withConsentToAll(): ConsentOptions

        @JvmStatic
        external fun withConsentToNone(): ConsentOptions

        @JvmStatic
        fun withDefault() = ConsentOptions()

        @JvmStatic
        fun useConsentManager() = withConsentToAll()

    }

    private var consentString: String? = null

}
