/*
 * Checks that WiFiInfoElementParse takes the manufacturer from the WPS attributes inside a
 * vendor-specific element. It also covers how the cached value reacts to other, short and
 * malformed elements, with each element's bytes laid out by hand.
 */
package com.obrevo.protocol.wifi

import android.net.wifi.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WiFiInfoElementParseTest {
    /**
     * Element id 221 is the vendor-specific element, and the ints are narrowed to its bytes.
     */
    private fun wps(vararg bytes: Int) = ScanResult.InformationElement(221, 0, ByteArray(bytes.size) { bytes[it].toByte() })

    /**
     * WPS attribute 0x1021 with length 3, followed by the three ASCII letters as its value.
     */
    private val manufacturer = intArrayOf(0x10, 0x21, 0x00, 0x03) + "TCL".map { it.code }.toIntArray()

    @Test
    fun manufacturerFromWpsElement() {
        val parse = WiFiInfoElementParse()
        // The WPS prefix 00 50 F2 04, then a one-byte attribute 0x104A that the parser must step
        // over to reach the manufacturer.
        parse.parse(wps(0x00, 0x50, 0xF2, 0x04, 0x10, 0x4A, 0x00, 0x01, 0x10, *manufacturer))
        assertEquals("TCL", parse.getManufacturer())
    }

    @Test
    fun otherElementsKeepTheCacheAShortOneClearsItAndCutOffEntryIsNotStored() {
        val parse = WiFiInfoElementParse()
        parse.parse(wps(0x00, 0x50, 0xF2, 0x04, *manufacturer))
        // another element id, and another vendor's element after the WPS one, leave the cache alone
        parse.parse(ScanResult.InformationElement(0, 0, byteArrayOf(1, 2, 3, 4)))
        parse.parse(wps(0x00, 0x10, 0x18, 0x02, *manufacturer))
        assertEquals("TCL", parse.getManufacturer())
        // A two-byte element, too short to hold the prefix, clears the cached value to an empty
        // string.
        parse.parse(wps(0x00, 0x50))
        assertEquals("", parse.getManufacturer())

        // a value longer than what is left, and a cut-off type/length header
        parse.parse(wps(0x00, 0x50, 0xF2, 0x04, 0x10, 0x21, 0x00, 0x09, 0x41))
        // Only three of the four type and length bytes are present.
        parse.parse(wps(0x00, 0x50, 0xF2, 0x04, 0x10, 0x21, 0x00))
        // Neither malformed element stores a manufacturer.
        assertEquals("", parse.getManufacturer())
    }
}
