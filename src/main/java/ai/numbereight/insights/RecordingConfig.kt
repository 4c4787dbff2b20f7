package ai.numbereight.insights

/**
 * Data class with public vars, so a caller can change a config after building it. Defaults: the
 * first upload waits 3,000 ms (3 s), and later uploads are 300,000 ms (5 min) apart. A topic with
 * no entry in filters is subscribed with a null filter. When mostProbableOnly is true, the uniq
 * and hyst filters are rewritten before subscribing.
 */
public data class RecordingConfig(
        /**
         * An opaque identifier used by the recorder for distinguishing between different users.
         */
        public var deviceId: String? = null,

        /**
         * If true, uploads will only be done with a Wifi connection.
         */
        public var uploadWithWifiOnly: Boolean = false,

        /**
         * Milliseconds to wait after calling start() before attempting an upload to the Insights
         * API.
         */
        public var initialUploadDelay: Long = 3 * 1000L,

        /**
         * Milliseconds to wait between upload attempts to the Insights API.
         */
        public var uploadInterval: Long = 5 * 60 * 1000L,

        /**
         * If `true`, uncertainty values will be stripped out prior to writing logs.
         */
        public var mostProbableOnly: Boolean = true,



        //region Topics / filters, apps may set any of these but don't have to. The ones provided
        // here will be automatically subscribed to by the recorder if no custom ones are specified.
        //
        /**
         * Insights topics to subscribe to.
         */
        public var topics: List<String> = listOf(
                "activity",
                "device_position",
                "indoor_outdoor",
                "reachability",
                "situation",
                "place",
                "time",
                "weather"
        ),

        /**
         * Map from topic to filter.
         */
        public var filters: Map<String, String> = mapOf(
                "activity" to "movavg:20s|uniq",
                "device_position" to "movavg:10s|uniq",
                "indoor_outdoor" to "movavg:20s|uniq",
                "reachability" to "hyst:20s|uniq",
                "situation" to "hyst:20s|uniq",
                "place" to "hyst:10s",
                "time" to "uniq",
                "weather" to "uniq"
        )

        //endregion
)
