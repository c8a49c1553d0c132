/*
 * Pins the matching rules of GlobFilter, InverseFilter and IncludeExcludeFilter. Each accept gets
 * a slash-separated class name with superclass and interface lists, and returns null to refuse the
 * class or a method filter to take it; takes reduces that to a boolean.
 */
package com.telsavex.transformer.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.filters.InverseFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FilterRulesTest {
    private fun ClassFilter.takes(name: String, supers: List<String> = emptyList(), interfaces: List<String> = emptyList()) =
        accept(name, supers, interfaces) != null

    @Test
    fun `glob matches the whole class name and honours extend, doNotExtend and the method part`() {
        // Class part com.app.*Activity, method part on*; the superclass list must contain
        // android.app.Activity and must not contain com.app.Base.
        val glob = GlobFilter("com.app.*Activity::on*", listOf("android.app.Activity"), listOf("com.app.Base"))
        assertTrue(glob.takes("com/app/MainActivity", listOf("com/app/Other", "android/app/Activity")))
        // The glob must cover the whole name, so a trailing Helper fails.
        assertFalse(glob.takes("com/app/MainActivityHelper", listOf("android/app/Activity")))
        assertFalse(glob.takes("com/app/MainActivity", listOf("java/lang/Object")))
        assertFalse(glob.takes("com/app/MainActivity", listOf("com/app/Base", "android/app/Activity")))
        // Interface names that only begin with a configured name satisfy neither rule.
        assertFalse(glob.takes("com/app/MainActivity", listOf("java/lang/Object"), listOf("com/app/BaseListener", "android/app/ActivityX")))

        val methods = glob.accept("com/app/MainActivity", listOf("android/app/Activity"), emptyList())!!
        // A method part means not every method is taken, and its glob starts at the name's first
        // letter, so xonCreate fails.
        assertFalse(methods.acceptAll())
        assertTrue(methods.accept("onCreate", "()V"))
        assertFalse(methods.accept("run", "()V"))
        assertFalse(methods.accept("xonCreate", "()V"))
        // With a trailing ~ the pattern also takes the nested class Main$Inner, and with no method
        // part it takes all of its methods.
        assertTrue(GlobFilter("com.app.Main~").accept("com/app/Main\$Inner", emptyList(), emptyList())!!.acceptAll())
    }

    @Test
    fun `inverse takes exactly what the wrapped filter refuses`() {
        val inverse = InverseFilter(GlobFilter("com.app.*"))
        assertFalse(inverse.takes("com/app/A"))
        assertTrue(inverse.accept("org/lib/B", emptyList(), emptyList())!!.acceptAll())
    }

    @Test
    fun `pinned wins over exclude, exclude over include, and the first include gives the methods`() {
        val filter = IncludeExcludeFilter(
            include = mutableListOf(GlobFilter("com.app.*::a*"), GlobFilter("com.app.*")),
            exclude = mutableListOf(GlobFilter("com.app.gen.*")),
            pinned = mutableListOf(GlobFilter("com.app.gen.Keep"))
        )
        // Exclude beats include for gen.Other, pinned beats exclude for gen.Keep, and org.lib.C
        // matches no include.
        assertNull(filter.accept("com/app/gen/Other", emptyList(), emptyList()))
        assertNotNull(filter.accept("com/app/gen/Keep", emptyList(), emptyList()))
        assertFalse(filter.takes("org/lib/C"))
        val methods = filter.accept("com/app/Main", emptyList(), emptyList())!!
        // Both includes take com/app/Main, but the first, with ::a*, decides the methods: apply is
        // taken and run is not.
        assertEquals(listOf(true, false), listOf(methods.accept("apply", "()V"), methods.accept("run", "()V")))
    }
}
