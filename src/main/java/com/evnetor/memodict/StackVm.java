/*
 * Interprets a byte-coded stack program: load reads a four-byte header and the code after it, and
 * execute runs opcodes from a given address. Every operand is a boxed Integer, Boolean or
 * Character, a String, a byte[] or null, and all of them live on one Vector stack. Each opcode
 * pops its inputs through pop and pushes its result through the push helpers. pc_call pushes the
 * return address and the caller's frame base and then makes the current stack size the new frame
 * base; locals are addressed relative to that base and returns unwind back to it. load must run
 * before execute, because it creates the stack, the variable table and the code array.
 */
package com.evnetor.memodict;

import java.io.InputStream;
import java.util.Vector;

import app.book.TextUtils2;

public class StackVm {
	/**
	 * Operand stack shared by all opcodes; call frames sit on it too, with the caller's arguments,
	 * the return address and the saved frame base just below frameBase.
	 */
	Vector stack;
	/**
	 * Global slots read by getsf and written by setsf, sized by the count in the program header.
	 */
	Vector variables;
	int ip = 0;
	int depth = 0;
	/**
	 * Stack index of the current frame's first local; getlocal and setlocal offsets are relative
	 * to it, and pc_ret discards everything from it upward.
	 */
	int frameBase = 0;
	int flags = 0;
	int lastResult = 0;
	byte code[];

	int tmp = 0;

	/**
	 * Runs until ip passes the end of code, a pc_halt, or a pc_ret that restores a negative return
	 * address. Binary operators pop the right operand first: pushing 7 then 3 and running sub pops
	 * s=3, then 7, and pushes 4. A zero divisor throws ArithmeticException out of this method, and
	 * an operand of the wrong type throws ClassCastException.
	 */
	void execute(int ip) {
		this.ip = ip;
loop:
		while (this.ip<code.length) {
			// ip moves past the opcode before the case runs, so each operand read starts at
			// this.ip and the case then skips the operand bytes itself.
			byte op = code[this.ip++];
			switch (op) {
			case 31: // noop
				break;
			case 1: // add
				int s=((Integer) pop()).intValue();
				pushInt(((Integer) pop()).intValue() + s);
				break;
			case 2: // sub
				s=((Integer) pop()).intValue();
				pushInt(((Integer) pop()).intValue() - s);
				break;
			case 3: // mult
				s=((Integer) pop()).intValue();
				pushInt(((Integer) pop()).intValue() * s);
				break;
			case 4: // div
				s=((Integer) pop()).intValue();
				pushInt(((Integer) pop()).intValue() / s);
				break;
			case 5: // mod
				s=((Integer) pop()).intValue();
				pushInt(((Integer) pop()).intValue() % s);
				break;
			case 6: // inc
				pushInt(((Integer) pop()).intValue() + 1);
				break;
			case 7: // dec
				pushInt(((Integer) pop()).intValue() - 1);
				break;
			case 9: // shl
				s=((Integer) pop()).intValue();
				pushInt(((Integer) pop()).intValue() << s);
				break;
			case 10: // shr
				s=((Integer) pop()).intValue();
				// Arithmetic shift keeps the sign: -8 shifted by 1 gives -4.
				pushInt(((Integer) pop()).intValue() >> s);
				break;
			case 11: // not
				pushInt(~((Integer) pop()).intValue());
				break;
			case 12: // and
				// Operand order does not matter here because and, or and xor are commutative.
				pushInt(((Integer) pop()).intValue() & ((Integer) pop()).intValue());
				break;
			case 13: // or
				pushInt(((Integer) pop()).intValue() | ((Integer) pop()).intValue());
				break;
			case 14: // xor
				pushInt(((Integer) pop()).intValue() ^ ((Integer) pop()).intValue());
				break;
			case 20: // lnot
				pushBool(!((Boolean) pop()).booleanValue());
				break;
			case 21: // land
				boolean ss=((Boolean) pop()).booleanValue();
				pushBool(((Boolean) pop()).booleanValue()&&ss);
				break;
			case 22: // lor
				ss=((Boolean) pop()).booleanValue();
				pushBool(((Boolean) pop()).booleanValue()||ss);
				break;
			case 23: // lxor
				ss=((Boolean) pop()).booleanValue();
				pushBool(((Boolean) pop()).booleanValue()^ss);
				break;
			case 24: // eq
				Object o1=pop();
				Object o2=pop();
				// Two non-null values are compared as Integers; if either is null, reference
				// equality decides, so nil equals nil but never equals a number.
				if (o1!=null&&o2!=null)
					pushBool(((Integer)o2).intValue()==((Integer)o1).intValue());
				else
					pushBool(o2==o1);
				break;
			case 25: // ne
				o1=pop();
				o2=pop();
				if (o1!=null&&o2!=null)
					pushBool(((Integer)o2).intValue()!=((Integer)o1).intValue());
				else
					pushBool(o2!=o1);
				break;
			case 26: // lt
				s=((Integer) pop()).intValue();
				pushBool(((Integer) pop()).intValue()<s);
				break;
			case 27: // le
				s=((Integer) pop()).intValue();
				pushBool(((Integer) pop()).intValue()<=s);
				break;
			case 28: // gt
				s=((Integer) pop()).intValue();
				pushBool(((Integer) pop()).intValue()>s);
				break;
			case 29: // ge
				s=((Integer) pop()).intValue();
				pushBool(((Integer) pop()).intValue()>=s);
				break;
			case 32: // pc_jump
				// Jump targets are absolute code offsets, not relative to the current instruction.
				this.ip=TextUtils2.readShortLE(code, this.ip);
				break;
			case 33: // pc_jump_if_true
				ss=((Boolean)pop()).booleanValue();
				s=TextUtils2.readShortLE(code, this.ip);
				if (ss) {
					this.ip=s;
				} else {
					// Not taken: skip the 2-byte target so the next opcode is read.
					this.ip+=2;
				}
				break;
			case 34: // pc_jump_if_false
				ss=((Boolean)pop()).booleanValue();
				s=TextUtils2.readShortLE(code, this.ip);
				if (!ss) {
					this.ip=s;
				} else {
					this.ip+=2;
				}
				break;
			case 35: // pc_call
				int jumpTo=TextUtils2.readShortLE(code, this.ip);
				this.ip+=2;
				// The return address is the instruction after the 2-byte target. With stack [a, b]
				// and frameBase 0, the call leaves [a, b, ret, 0] and sets frameBase to 4.
				pushInt(this.ip);
				pushInt(frameBase);
				this.ip=jumpTo;
				frameBase=stack.size();
				break;
			case 36: // pc_ret
				this.ip++;
				// argument count is a signed byte
				int args = code[this.ip-1];
				// Discards the callee's locals (every slot at or above frameBase) before popping
				// the saved frame base and return address laid down by pc_call.
				int a2=stack.size()-1;
				int a3=frameBase;
				while (a2>=a3) {
					pop();
					a2--;
				}
				frameBase=((Integer) pop()).intValue();
				this.ip=((Integer) pop()).intValue();
				// A negative return address ends execution before the arguments are popped.
				if (this.ip<0)
					break loop;
				// Drops the caller-pushed arguments; in the pc_call example a count of 2 removes a
				// and b.
				for (int i=0;i<args;i++)
					pop();
				break;
			case 37: // pc_ret_value
				this.ip++;
				args = code[this.ip-1];
				// The result is the first local at frameBase, not the top of the stack; it is
				// pushed back after the frame and the arguments are gone.
				o1=stack.elementAt(frameBase);
				a2=stack.size()-1;
				a3=frameBase;
				while (a2>=a3) {
					pop();
					a2--;
				}
				frameBase=((Integer) pop()).intValue();
				this.ip=((Integer) pop()).intValue();
				for (int i=0;i<args;i++)
					pop();
				push(o1);
				break;
			case 39: // pc_halt
				break loop;
			case 40: // push_nil
				pushNull();
				break;
			case 41: // push_false
				pushBool(false);
				break;
			case 42: // push_true
				pushBool(true);
				break;
			case 43: // push_const_char
				char ch=(char)TextUtils2.readShortLE(code, this.ip);
				this.ip+=2;
				pushChar(ch);
				break;
			case 44: // push_const_int
				int xx=TextUtils2.readIntLE(code, this.ip);
				this.ip+=4;
				pushInt(xx);
				break;
			case 45: // push_const_string
				String str=TextUtils2.readUtf16String(code, this.ip);
				// Skips 2 bytes plus 2 per character, so a 3-character string advances ip by 8.
				this.ip+=2+(str.length()<<1);
				pushString(str);
				break;
			case 50: // pop
				pop();
				break;
			case 52: // pushdp
				Object o=pop();
				push(o);
				push(o);
				break;
			case 53: // xchg
				o=pop();
				o2=pop();
				push(o);
				push(o2);
				break;
			case 54: // getsf
				o=variables.elementAt(TextUtils2.readShortLE(code, this.ip));
				push(o);
				this.ip+=2;
				break;
			case 55: // setsf
				s=TextUtils2.readShortLE(code, this.ip);
				o=pop();
				variables.setElementAt(o, s);
				this.ip+=2;
				break;
			case 56: // getlocal
				s=TextUtils2.readShortLE(code, this.ip);
				// The offset is signed 16-bit: 65535 becomes -1, the saved frame base; -2 is the
				// return address and -3 the last argument pushed before pc_call.
				if (s>32767)
					s-=65536;
				o=stack.elementAt(frameBase+s);
				push(o);
				this.ip+=2;
				break;
			case 57: // setlocal
				s=TextUtils2.readShortLE(code, this.ip);
				if (s>32767)
					s-=65536;
				o=pop();
				stack.setElementAt(o, frameBase+s);
				this.ip+=2;
				break;
			case 60: // length
				o=(Object) pop();
				if (o instanceof String)
					pushInt(((String)o).length());
				else
					pushInt(((byte[])o).length);
				break;
			case 61: // getchar
				s=((Integer) pop()).intValue();
				// Pops the index first, so the string must be pushed before it.
				pushChar(((String) pop()).charAt(s));
				break;
			case 62: // index
				String str2= (String) pop();
				// Pops the text to find, then the string to search, and pushes its position or -1.
				pushInt(((String) pop()).indexOf(str2));
				break;
			case 63: // substr
				s=((Integer) pop()).intValue();
				int start=((Integer) pop()).intValue();
				// Pops end, then start, then the string; pushing "hello", 1, 3 yields "el".
				pushString(((String) pop()).substring(start, s));
				break;
			case 64: // lowercase
				pushString(((String) pop()).toLowerCase());
				break;
			case 65: // uppercase
				pushString(((String) pop()).toUpperCase());
				break;
			case 66: // to_number
				// "12" gives 12, unparsable text gives 0 and a Character gives its code; any other
				// operand, Integer included, gives 0.
				o=(Object) pop();
				if (o instanceof String) {
					int val=0;
					try {
						val=Integer.parseInt((String) o);
					} catch (Exception ex) {
					}
					pushInt(val);
				} else if (o instanceof Character) {
					pushInt(((Character)o).charValue());
				} else {
					pushInt(0);
				}
				break;
			case 67: // trim
				pushString(((String) pop()).trim());
				break;
			case 70: // print
				print();
				break;
			case 71: // println
				println();
				break;
			case 72: // pjc_peek (bytes)
				int i=((Integer) pop()).intValue();
				byte arr[] = (byte[]) pop();
				// The byte is sign-extended, so values above 127 read back as negative.
				pushInt(arr[i]);
				break;
			case 73: // pjc_poke (bytes)
				int v=((Integer) pop()).intValue();
				i=((Integer) pop()).intValue();
				arr = (byte[]) pop();
				// Pops value, index and array and pushes nothing; only the low 8 bits are stored,
				// so 300 is written as 44.
				arr[i] = (byte) v;
				break;
			case 74: // pjc_peek16_le
				i=((Integer) pop()).intValue();
				arr = (byte[]) pop();
				pushInt(TextUtils2.readShortLE(arr, i));
				break;
			default:
				// An unknown opcode is only reported; execution continues at the next byte.
				System.out.println("Error: op="+Integer.toHexString(op)
						+" ip="+this.ip);
			}
		}
	}

	// Header: number of variables, then the entry point; the rest is code.
	void load(InputStream is) {
		ip = 0;
		frameBase = 0;
		int nv = 0;
		try {
			// The code length is available() minus the 4 header bytes; the header's entry address
			// is left in ip.
			int size = is.available();
			byte b[] = new byte[0x4];
			is.read(b, 0, 0x4);
			nv = TextUtils2.readShortLE(b, 0x0);
			ip = TextUtils2.readShortLE(b, 0x2);
			code = new byte[size - 0x4];
			is.read(code, 0, size - 0x4);
		} catch (Exception ex) {
			// A read failure is only printed; the table and stack are still built, with 0
			// variables if the header was never read.
			System.out.println("Error: "+ex);
		}

		variables = new Vector(nv);
		// Filled with nulls because setElementAt accepts only indexes below the current size.
		for (int i = 0; i < nv; i++)
			variables.addElement(null);

		stack = new Vector();
	}

	Object pop() {
		// An empty stack makes elementAt(-1) throw ArrayIndexOutOfBoundsException.
		Object o = stack.elementAt(stack.size() - 1);
		stack.removeElementAt(stack.size() - 1);
		return o;
	}

	void print() {
		Object diag = (Object) pop();
		System.out.print(diag);
	}

	void println() {
		Object diag = (Object) pop();
		System.out.println(diag);
	}
	
	void pushNull() {
		stack.addElement(null);
	}

	void pushChar(char c) {
		stack.addElement(new Character(c));
	}

	void pushInt(int i) {
		stack.addElement(new Integer(i));
	}

	void push(Object o) {
		stack.addElement(o);
	}

	void pushString(String str) {
		stack.addElement(str);
	}

	void pushBool(boolean b) {
		stack.addElement(new Boolean(b));
	}
	
}
