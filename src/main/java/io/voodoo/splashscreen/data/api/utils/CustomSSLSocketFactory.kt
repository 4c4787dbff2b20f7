/*
 * Wraps one socket factory from a TLS context initialised with the platform defaults. Cipher-suite
 * queries are forwarded as they are. Every socket made by any of the five createSocket overloads
 * passes through one step that adds TLS 1.2 to its enabled protocols.
 */
package io.voodoo.splashscreen.data.api.utils

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Hands out the platform's TLS sockets (default key and trust managers) with TLS 1.2 enabled
 * wherever the socket supports it, which older platforms leave off.
 */
class CustomSSLSocketFactory : SSLSocketFactory() {

    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, null, null)
    }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls12(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        enableTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        enableTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls12(socket: Socket): Socket {
        // Setting a protocol the socket does not support would be rejected, so TLS 1.2 is added
        // only when it is listed as supported. Sockets that are not TLS sockets pass through
        // unchanged.
        if (socket is SSLSocket && "TLSv1.2" in socket.supportedProtocols) {
            // The set keeps the protocols already enabled and drops duplicates. Enabled [TLSv1]
            // becomes [TLSv1, TLSv1.2], and a socket already holding TLSv1.2 stays as it was.
            socket.enabledProtocols = (socket.enabledProtocols.toSet() + "TLSv1.2").toTypedArray()
        }
        return socket
    }
}
