/*
 * A zero-argument function object bound to a receiver; each call returns that receiver's
 * nextDouble() as a Double.
 */
package com.telvania.chat.data.api

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.random.Random

internal class NextDoubleRef1(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, Random.Default::class.java, "nextDouble", "nextDouble()D", 0),  Function0<Any?>  {
    /**
     * A bound receiver that is not Random.Default fails this cast.
     */
    override fun invoke(): Double = (this.receiver as Random.Default).nextDouble()
}
