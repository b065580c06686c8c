/*
 * Adapts a three-argument creator to SingletonHolder, packing the arguments into a Triple and
 * unpacking it for the creator.
 */
package com.obrevo.protocol.utils

class TripleArgsSingletonHolder<T, A, B, C>(creator: (A, B, C) -> T) :
        SingletonHolder<T, Triple<A, B, C>>({ (a, b, c) ->
            creator(a, b, c)
        }) {

    fun getInstance(arg1: A, arg2: B, arg3: C): T {
        return getInstanceInternal(Triple(arg1, arg2, arg3))
    }

}
