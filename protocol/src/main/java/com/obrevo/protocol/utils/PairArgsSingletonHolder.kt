/*
 * Adapts a two-argument creator to SingletonHolder by packing both arguments into a Pair.
 */
package com.obrevo.protocol.utils

class PairArgsSingletonHolder<T, A, B>(creator: (A, B) -> T) :
        SingletonHolder<T, Pair<A, B>>({ (a, b) ->
            creator(a, b)
        }) {

    fun getInstance(arg1: A, arg2: B): T {
        return getInstanceInternal(Pair(arg1, arg2))
    }

}
