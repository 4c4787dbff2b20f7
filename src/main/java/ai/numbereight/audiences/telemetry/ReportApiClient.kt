package ai.numbereight.audiences.telemetry

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.platform.HTTPRequest
import ai.numbereight.sdk.platform.HTTPResponse
import ai.numbereight.sdk.platform.HTTPService
import ai.numbereight.sdk.platform.NEHTTPMethod

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Sends usage reports to the SDK's reporting API, through the SDK's HTTP service, under the app's
 * API key.
 */
class ReportApiClient(private val apiToken: NumberEight.APIToken) {
    /**
     * Posts the report as JSON; true if the API took it.
     */
    suspend fun send(report: UsageReport): Boolean = suspendCoroutine { continuation ->
        val request = HTTPRequest()
        request.setMethod(NEHTTPMethod.POST)
        request.url = System.getProperty("server.url", "https://sdk-api.example") + "/audiences/reports"
        request.setHeader("Authorization", "Bearer ${apiToken.key}")
        request.setHeader("Content-Type", "application/json")
        request.data = report.serialize()
        request.call(object : HTTPService.RequestCallback {
            override fun call(response: HTTPResponse) {
                continuation.resume(response.ok())
            }
        })
    }
}
