package com.obrevo.protocol.wifi

object WifiConstant {
    /**
     * 当前组网方式：103 手机热点，104 同一WLAN
     */
    var CURRENT_CONNECT_TYPE = 0
}
