package com.obrevo.protocol.utils

import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.wifi.KolunPhoneUtil
import com.obrevo.protocol.wifi.WifiFileUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.content.Context
import android.net.wifi.WifiManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun singletonHoldersKeepTheFirstInstance() {
        val pair = PairArgsSingletonHolder<String, Int, Int> { a, b -> "$a,$b" }
        assertEquals("1,2", pair.getInstance(1, 2))
        assertEquals("1,2", pair.getInstance(3, 4))
        val triple = TripleArgsSingletonHolder<String, Int, Int, Int> { a, b, c -> "$a,$b,$c" }
        assertEquals("1,2,3", triple.getInstance(1, 2, 3))
        assertEquals("1,2,3", triple.getInstance(4, 5, 6))
        val single = SingleArgSingletonHolder<StringBuilder, String> { StringBuilder(it) }
        assertSame(single.getInstance("a"), single.getInstance("b"))
        assertEquals("a", single.getInstance("c").toString())
    }

    @Test
    fun byteOrderOfFrameFieldsIsBigEndian() {
        assertArrayEquals(byteArrayOf(0x01, 0x0A), DataTransformUtil.toByteArray(266, 2))
        assertEquals(266, DataTransformUtil.toInt(listOf<Byte>(0x01, 0x0A)))
        assertEquals(0x1_0000_00FFL, DataTransformUtil.toLong(listOf<Byte>(0, 0, 0, 1, 0, 0, 0, 0xFF.toByte())))
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), DataTransformUtil.ipStringToByteArray("127.0.0.1"))
        assertNull(DataTransformUtil.ipStringToByteArray("127.0.0.256"))
        assertNull(DataTransformUtil.ipStringToByteArray("127.0.1"))
    }

    @Test
    fun wifiSwitchIsTrueWithWifiOnAndFalseAtOnceWithWifiOff() {
        val context = RuntimeEnvironment.getApplication()
        CommonConstant.mContext = context
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.isWifiEnabled = true
        assertEquals(true, WifiSwitch.autoEnableWifi())
        wifiManager.isWifiEnabled = false
        val start = System.currentTimeMillis()
        assertFalse(WifiSwitch.autoEnableWifi())
        assert(System.currentTimeMillis() - start < 1000)
    }

    @Test
    fun apXmlWithoutSsidOrBrokenGoesToError() {
        val errors = ArrayList<String>()
        KolunPhoneUtil.parseApXmlInfo("<SoftAp><string name=\"PreSharedKey\">pw</string></SoftAp>", { }, { errors.add(it) })
        KolunPhoneUtil.parseApXmlInfo("<SoftAp><string name=", { }, { errors.add(it) })
        assertEquals(2, errors.size)
    }

    @Test
    fun arpReadFailsAfterItsTime() {
        val arp = File.createTempFile("arp", "").apply {
            writeText("IP address HW type Flags HW address Mask Device\n10.1.1.249 0x1 0x0 00:00:00:00:00:00 * ap0\n")
        }
        WifiFileUtil.arpFilePath = arp.path
        WifiFileUtil.arpReadTimeout = 300
        CommonConstant.mRemoteIpAddress = "10.1.1.249"
        val failed = CountDownLatch(1)
        WifiFileUtil.readArpFile({ }, { failed.countDown() })
        assertEquals(true, failed.await(3, TimeUnit.SECONDS))
    }
}
