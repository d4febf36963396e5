/*
 * Runs StackVm on hand-assembled programs. Code builds the bytes, and load puts a four-byte header
 * with the variable count and the entry offset in front of them. Each test runs from the VM's ip
 * and checks the variables and the stack left behind.
 */
package com.evnetor.memodict

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class StackVmTest {
    /** Assembles code: opcodes and little-endian operands. */
    private class Code {
        val out = ByteArrayOutputStream()
        fun op(vararg b: Int) = apply { b.forEach { out.write(it) } }
        /**
         * Writes the low 16 bits little-endian, so 65532 becomes FC FF.
         */
        fun i16(v: Int) = apply { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }
        /**
         * Opcode 44 followed by four little-endian bytes: int(7) writes 44, 7, 0, 0, 0.
         */
        fun int(v: Int) = op(44).apply { for (k in 0..3) out.write(v shr (8 * k) and 0xFF) }
        /**
         * Opcode 45, the byte length, then one 16-bit unit per character: "World" writes 45, 10, 0
         * and five two-byte characters.
         */
        fun str(s: String) = op(45).i16(s.length * 2).apply { s.forEach { i16(it.code) } }
        val at get() = out.size()
    }

    private fun load(variables: Int, entry: Int, code: ByteArray): StackVm {
        val vm = StackVm()
        val program = ByteArrayOutputStream()
        // Each header value is one byte with a zero high byte, so variables and entry must stay
        // below 256.
        program.write(variables); program.write(0); program.write(entry); program.write(0)
        program.write(code)
        vm.load(ByteArrayInputStream(program.toByteArray()))
        return vm
    }

    @Test
    fun runsArithmeticComparisonsJumpsACallAndStringsAndBytes() {
        val c = Code()
        // add(a, b): its first local is the sum
        c.op(56).i16(65532).op(56).i16(65533).op(1).op(37, 2)
        val entry = c.at
        c.int(7).int(5).op(2).int(3).op(3).op(55).i16(0)          // var0 = (7 - 5) * 3
        c.op(54).i16(0).int(4).op(28).op(34)                      // if !(var0 > 4) skip the call
        val skip = c.at
        // Jump target left as 0 and patched once the offset after the call is known.
        c.i16(0)
        c.int(20).int(22).op(35).i16(0).op(55).i16(1)             // var1 = add(20, 22)
        val after = c.at
        c.str("Hello World").op(52).str("World").op(62).op(55).i16(2)   // var2 = index of "World"
        c.op(64).int(0).int(5).op(63).op(55).i16(3)               // var3 = lowercase substring 0..5
        c.op(54).i16(4).int(1).op(72).op(55).i16(5)               // var5 = byte 1, sign-extended
        c.op(54).i16(4).int(0).op(74).op(55).i16(6)               // var6 = bytes 0..1 little-endian
        c.op(39)
        val code = c.out.toByteArray()
        // Only the low byte is patched, so after must be below 256.
        code[skip] = after.toByte()
        val vm = load(7, entry, code)
        // Variable 4 holds the bytes 0x34 and 0xF0: byte 1 sign-extended is -16, and bytes 0..1
        // read little-endian give 0xF034.
        vm.variables.setElementAt(byteArrayOf(0x34, 0xF0.toByte()), 4)
        vm.execute(vm.ip)
        // (7 - 5) * 3 = 6 exceeds 4, so the call runs and gives 20 + 22 = 42; "World" begins at
        // index 6 of "Hello World".
        assertEquals(listOf(6, 42, 6, "hello", -16, 0xF034), listOf(0, 1, 2, 3, 5, 6).map { vm.variables[it] })
        assertEquals(0, vm.stack.size)
    }

    @Test
    fun anUnknownOpcodeIsSkippedAndANegativeReturnAddressStops() {
        val vm = load(0, 0, Code().int(1).op(99).op(42).op(39).out.toByteArray())
        vm.execute(vm.ip)
        // Opcode 99 leaves nothing behind, and the run carries on to the opcodes after it.
        assertEquals(listOf(1, true), vm.stack.toList())

        val ret = load(0, 0, Code().op(36, 1).int(5).out.toByteArray())
        // The frame starts at index 3 with -1 beneath it; the expected stack [9] shows the run
        // stopped before pushing 5.
        ret.stack.addAll(listOf(9, -1, 0, "local"))
        ret.frameBase = 3
        ret.execute(0)
        assertEquals(listOf(9), ret.stack.toList())
    }
}
