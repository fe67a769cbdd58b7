/*
 * Exercises the formatter's main end to end: tests write sources to a temporary directory, run
 * main with an indent size and a path, and compare the written file and the console listing.
 */
package com.lanvitia.maciej

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class FormatterTest {
    private val dir = Files.createTempDirectory("formatter").toFile()
    private val nl = System.lineSeparator()

    /** Runs main in this JVM and returns what it printed. */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Restoring the stream in finally keeps later output intact when main throws, as the
        // number-format test expects.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(*args))
        } finally {
            System.setOut(console)
        }
        return out.toString()
    }

    @Test
    fun formatsFileAndWritesItBeside() {
        val input = File(dir, "prog.asm")
        input.writeText(
            "%macro print 1\n  mov eax,   %1 ; load\n%endmacro\n; whole line\nstart:\n" +
                "\tpush   ebx\n  aad\nprint 5   ;call it\n   ret\n"
        )
        // Instructions get the two-space indent, a six-column mnemonic and eight-column operands;
        // labels, macro lines and whole-line comments stay unindented.
        val expected = listOf(
            "%macro print 1",
            "  mov   eax, %1 ; load",
            "%endmacro",
            "; whole line",
            "start:",
            "  push  ebx",
            "  aad   ",
            "  print 5       ;call it",
            "  ret   "
        )

        val printed = run("2", input.path)

        assertEquals(expected.joinToString(nl), File(dir, "prog_formatted.asm").readText())
        // Lines are numbered from 1 in two columns; dropLast removes the empty piece after the
        // final line break.
        assertEquals(expected.mapIndexed { i, line -> "%2d: %s".format(i + 1, line) }, printed.lines().dropLast(1))
    }

    @Test
    fun fileWithoutExtensionAndWithoutNamesComesBackUnchanged() {
        val input = File(dir, "prog")
        input.writeText("start: ; entry\n; note\n")

        run("4", input.path)

        // Label and comment lines pass through unchanged, and the suffix is appended to a name
        // that has no extension.
        assertEquals("start: ; entry$nl; note", File(dir, "prog_formatted").readText())
    }

    @Test
    fun mistakesStopTheProgram() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // A separate JVM is needed because main ends the process with status 1 here.
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.lanvitia.maciej.FormatterKt", "2")
            .redirectErrorStream(true)
            .start()
        val output = child.inputStream.bufferedReader().readText()
        assertEquals(1, child.waitFor())
        assertEquals("usage: Formatter indent_size filename", output.trim())

        val input = File(dir, "prog.asm")
        input.writeText("mov eax, 1\n")
        // A non-numeric indent fails before any output file is written.
        assertFailsWith<NumberFormatException> { run("four", input.path) }
        assertFalse(File(dir, "prog_formatted.asm").exists())
    }
}
