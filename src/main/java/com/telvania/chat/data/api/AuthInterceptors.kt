/*
 * Reports whether an IOException is a connect, unknown-host, TLS or no-route failure; every other
 * subtype, such as a timeout, yields false.
 */
package com.telvania.chat.data.api

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal fun IOException.isExplicitTransportFailure(): Boolean {
    return this is ConnectException ||
        this is UnknownHostException ||
        this is SSLException ||
        this is NoRouteToHostException
}
