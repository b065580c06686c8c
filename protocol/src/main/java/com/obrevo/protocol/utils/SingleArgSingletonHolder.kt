package com.obrevo.protocol.utils

open class SingleArgSingletonHolder<T, A>(creator: (A) -> T) : SingletonHolder<T, A>(creator) {

    fun getInstance(arg: A): T {
        return getInstanceInternal(arg)
    }

}
