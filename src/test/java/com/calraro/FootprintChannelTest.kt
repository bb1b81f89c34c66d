package com.calraro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FootprintChannelTest : AppTest() {
    @Test
    fun savedFootprintIsListed() {
        val saved = host.call("saveEntry", """{"title":"西湖","location":"30.259, 120.130","happenedOn":"2026-12-01"}""")
        assertEquals(true, saved.value)
        val list = host.call("getEntries").value as String
        assertTrue(list, list.contains("\"latitude\":30.259"))
    }

    @Test
    fun secondTestStartsEmpty() {
        assertEquals("[]", host.call("getEntries").value)
    }
}
