/*
 * Reads a paged dictionary file by record number or by key. load parses the header into per-page
 * cumulative record counts, cumulative byte ends, optional lowercase page keys and extra offsets,
 * and it unpacks a header payload. seekRecord and locate find the page holding a record by binary
 * search over keyOffsets, then read that page into buffer. The page comes either from the single
 * file at dataStart plus the page's offset, or from a separate volume file per page. readString
 * decodes the current record, and find runs a binary search over the page keys and then over the
 * record strings. All lookups share buffer, cachedIndex and streamPos under lock, so load(true)
 * must succeed first.
 */
package com.evnetor.memodict;

import app.book.TextUtils2;
import app.book.WordObject;

/**
 * 
 * 类名称：DictFileReader 类描述：用来读取MemoDict文件的类
 */
public class DictFileReader {

	/**
	 * Example: {10, 25, 40} means page 1 holds records 0-9, page 2 holds records 10-24 and page 3
	 * holds records 25-39.
	 */
	public int[] keyOffsets = null; // 各页面末尾处的累计记录数
	public int[] pageEnds = null; // 各页面在数据区中末尾处的累计字节偏移
	public String[] keys = null; // 各页面的检索键值（小写）
	public byte[] extraData = null;
	public byte[] payload = null; // 加密数据块
	public int[] extraOffsets = null;
	public int pageCount; // 页面个数
	public int totalLength; // 记录总数

	byte format; // 文件基本类型
	byte encoding; // 字符串编码类型
	byte flags; // 位1=有检索键，位2=有关联数据，位8=有附加偏移，负值=分卷文件
	byte extra;
	byte flags2; // 重要标志: 1=数据有加密扰乱
	int dataStart; // 数据区起点，即头部长度
	/**
	 * Every page is read whole into buffer, so this size must be at least the largest pageEnds
	 * difference.
	 */
	int bufferSize; // 页面尺寸值，即读取的数据缓存区尺寸
	/**
	 * Counts the bytes already consumed from the open stream, so a later page in the same file can
	 * be reached by skipping forward instead of reopening.
	 */
	int streamPos; // 流文件当前读取位置
	int recordOffset; // 当前记录在数据块中的偏移位置
	int recordLength; // 当前记录（数据部分）字节长度
	Object lock = new Object();
	FileStore source = new FileStore();

	String title;
	String path;
	boolean verified; // 加密数据已解开并校验通过
	boolean hasKeys; // 有取键用的索引
	boolean hasValues;
	boolean hasExtras; // 有附加索引数据
	boolean scrambled; // 数据经过扰乱加密
	boolean isSplit; // 分卷存储的文件
	boolean isResource; // 从程序资源中读取文件

	byte[] buffer;
	/**
	 * Holds the 1-based page number now in buffer, or -1 when buffer holds no page.
	 */
	int cachedIndex; // 缓存的页面索引
	char separator;

	/**
	 * A "res:" prefix is removed before the path is used. A path ending in "/dat0" is marked split
	 * here, and load can also set isSplit from a negative flags byte.
	 */
	public DictFileReader(String filepath) {
		path = filepath;
		if (path.startsWith("res:")) {
			isResource = true;
			path = path.substring(4, path.length());
		} else {
			isResource = false;
		}
		if (path.toLowerCase().endsWith("/dat0")) {
			isSplit = true;
		} else {
			isSplit = false;
		}
		title = "";
		verified = false;
		hasKeys = false;
		hasValues = false;
		hasExtras = false;
		scrambled = false;
		buffer = null;
		cachedIndex = -1;
		separator = ' ';
	}

	/**
	 * Afterwards buffer and the index arrays are null, so load must run again before any lookup.
	 */
	public void release() {
		synchronized (lock) {
			source.closeStreams();
			keyOffsets = null;
			pageEnds = null;
			extraData = null;
			payload = null;
			buffer = null;
		}
	}

	/**
	 * * 读取文件头，分析文件格式
	 * 
	 * @param loadIndex
	 *            为false时只读取文件头中的标题 * @return 出错信息
	 */
	String load(boolean loadIndex) {
		synchronized (lock) {
			String file = path;
			try {
				String s = null;
				if (isResource) {
					s = source.openResource(file);
				} else {
					s = source.openForRead(file);
				}
				if (s != null)
					return s;
				// The first byte picks the layout: 1 is rejected as the older layout, and 'J' or
				// 'j' continues.
				int ch = source.read();
				boolean set = true;
				if (ch == 1) {
					set = true;
				} else if (ch == 'J' || ch == 'j') {
					set = false;
				} else {
					return "文件" + file + "格式不对!";
				}
				if (set) {
					source.closeStreams();
					buffer = null;
					System.gc();
					return "文件" + file + "是旧文件，请在书林网站下载相应新的文件。\n";
				}
				// 跳过两个字节
				ch = source.read();
				ch = source.read();
				byte[] block = null;
				// Eight bytes are consumed by this point: the marker, two skipped bytes, format,
				// and the 4-byte dataStart.
				format = source.readByte();
				dataStart = source.readIntLE();
				int headLength, n;
				if (loadIndex) { // 读取整个文件头
					headLength = dataStart;
					block = new byte[headLength];
					n = 0;
				} else {
					headLength = 18;
					block = new byte[headLength];
					source.readBytes(block, 0, headLength); // 先读取文件头的固定部分
					// Example: a short of 20 at offset 16 gives dataStart 46, and the 18 bytes
					// already read are kept at the front of the larger block.
					headLength = dataStart = 26 + TextUtils2.readShortLE(block, 16); // 加上标题部分长度
					byte[] tmp = new byte[headLength];
					System.arraycopy(block, 0, tmp, 0, block.length);
					block = tmp;
					n = 18;
				}
				// The header bytes after the first eight are read in a loop, because one read may
				// return fewer bytes than asked; the loop ends on end of stream or once the rest
				// has arrived.
				int rl = dataStart - 8;
				while (true) {
					int d = source.readBytes(block, n, rl - n);
					if (d < 0 || d >= rl - n) {
						break;
					} else {
						n += d;
					}
				}
				encoding = block[0];
				flags = block[1];
				extra = block[2];
				flags2 = block[3];
				pageCount = TextUtils2.readShortLE(block, 4);
				// The stored value is in KiB, so 64 gives a 65536-byte buffer.
				bufferSize = TextUtils2.readShortLE(block, 6) << 10;
				n = 8 + 2;
				if ((flags & 1) != 0)
					hasKeys = true;
				if ((flags & 2) != 0)
					hasValues = true;
				if ((flags & 8) != 0)
					hasExtras = true;
				if (flags < 0)
					isSplit = true;
				if ((flags2 & 0x01) != 0)
					scrambled = true; // 数据经过扰乱加密
				// Tagged sections 100, 200 and 300 are each optional but are checked only in this
				// order.
				int rt = TextUtils2.readShortLE(block, 8);
				if (rt == 100) { // 标题
					if (loadIndex) {
						int m = TextUtils2.readIntLE(block, n);
						extraData = new byte[m];
						System.arraycopy(block, n += 2 + 2, extraData, 0, m);
						n += m;
						rt = TextUtils2.readShortLE(block, n);
					} else {
						// Title-only mode returns here, before any index arrays are created.
						title = TextUtils2.readUtf16String(block, 16);
						return null;
					}
					n += 2;
				}
				if (rt == 200) { // 加密
					int m = TextUtils2.readIntLE(block, n);
					payload = new byte[m];
					System.arraycopy(block, n += 4, payload, 0, m);
					n += m;
					rt = TextUtils2.readShortLE(block, n);
					n += 2;
				}
				if (rt == 300) {
					TextUtils2.readIntLE(block, n);
					n += 4;
				}
				// Each byte is rotated left by 3 bits, then XORed with its index and a fixed
				// constant; verified is set without any checksum.
				if ((format == 'b' || format == 'B' || format == 'W') && hasValues && scrambled) {
					verified = true;
					for (int i = 0; i < payload.length; i++) {
						int ic = payload[i];
						if (ic < 0)
							ic += 256;
						ic = ((ic & 0x1F) << 3 | ic >> 5 & 7) ^ i ^ 0x5A;
						ic &= 0xFF;
						if (ic > 127)
							ic -= 256;
						payload[i] = (byte) ic;
					}
				}
				keyOffsets = new int[pageCount]; // 初始化读数据相关参数组数据等
				pageEnds = new int[pageCount];
				if (hasKeys)
					keys = new String[pageCount];
				if (hasExtras)
					extraOffsets = new int[pageCount];
				// Each page entry holds a 4-byte count and a 4-byte end, then a 1-byte length with
				// that many UTF-16LE chars when hasKeys is set, then a 4-byte extra offset when
				// hasExtras is set.
				for (int i = 0; i < pageCount; i++) { // 根据页面数量加载索引
					keyOffsets[i] = TextUtils2.readIntLE(block, n);
					n += 4;
					pageEnds[i] = TextUtils2.readIntLE(block, n);
					n += 4;
					if (hasKeys) {
						int m = TextUtils2.toUnsignedByte(block[n++]); // 字符串长度用单字节保存
						char[] cs = new char[m];
						for (int k = 0; k < m; k++) {
							cs[k] = (char) TextUtils2.readShortLE(block, n);
							n += 2;
						}
						keys[i] = new String(cs, 0, m).toLowerCase();
					}
					if (hasExtras) {
						extraOffsets[i] = TextUtils2.readIntLE(block, n);
						n += 4;
					}
				}
				totalLength = keyOffsets[pageCount - 1];
				// Split files keep no stream open between lookups, while a single file stays open
				// at dataStart, which matches streamPos.
				if (isSplit)
					source.closeStreams();
				else
					streamPos = dataStart;
				buffer = new byte[bufferSize];
			} catch (OutOfMemoryError e) {
				source.closeStreams();
				buffer = null;
				System.gc();
				return "读取文件" + file + "时内存不够!\n" + e.toString();
			} catch (Exception e) {
				source.closeStreams();
				buffer = null;
				System.gc();
				return "读取文件" + file + "错误!\n" + e.toString();
			}
			// Unscrambled payloads use settings entry 4 as a repeating XOR key, and verified is
			// set only when the checksum matches; if that entry is empty, the payload is left as
			// it is.
			if ((format == 'b' || format == 'B' || format == 'W') && hasValues && !scrambled) {
				String rc = (String) MemoDict.settings.entries.elementAt(4);
				int rcl = rc != null ? rc.length() : 0;
				if (rcl != 0) {
					int cks = 0;
					for (int i = 0; i < payload.length; i++) {
						int ic = payload[i];
						if (ic < 0)
							ic += 256;
						ic ^= i;
						ic ^= 0x79 ^ rc.charAt(i % rcl);
						ic = 0xFF - ic;
						ic &= 0xFF;
						cks += ic;
						if (ic > 127)
							ic -= 256;
						payload[i] = (byte) ic;
					}
					// The stored checksum is a short 32 bytes before the payload's end. Its own
					// two bytes were added in the loop, so they are taken out before comparing the
					// low 16 bits.
					int ich = TextUtils2.readShortLE(payload, payload.length - 16 * 2);
					// 校验和不计存放校验值的两个字节
					cks = cks - (ich & 0xFF) - (ich >> 8 & 0xFF);
					if (ich == (cks & 0xFFFF))
						verified = true;
				}
			}
			System.gc();
		}
		return null;
	}

	/**
	 * * 查找输入位置的相关记录
	 * 
	 * @param pageNumber 记录序号
	 */
	public synchronized void seekRecord(int pageNumber) {
		synchronized (lock) {
			int left = 0, pageno, gap = 0, start = pageCount - 1, pagerel = 0;
			int m, n, fileoffset, length;
			try {// 二分查找所属页面
				while (true) {
					// Example: keyOffsets {10, 25, 40} and record 12. The first probe sets start
					// to 1, left stays 0, and 12 >= 10 breaks the loop, giving page 2. Record 5
					// falls through to start = 0 and gives page 1.
					pageno = start + left >> 1;
					if (pageNumber - keyOffsets[pageno] < 0) {
						start = pageno;
					} else {
						left = pageno;
					}
					if (left != start) {
						if (left + 1 != start)
							continue;
						if (pageNumber - keyOffsets[left] >= 0)
							break;
					}
					start = left;
					break;
				}
				pageno = start + 1;
				if (start > 0)
					pagerel = keyOffsets[start - 1];
				// Each record has a 2-byte start offset in the table at the head of its page.
				// Record 12 on a page that begins at record 10 reads that offset at buffer[4].
				gap = (pageNumber - pagerel) << 1;
				if (cachedIndex < 0 || cachedIndex != pageno) { // 从页面缓存读取待展开的页面，须先定位页面在文件中的起点
					if (isSplit) {
						fileoffset = 0;
						length = pageEnds[pageno - 1];
					} else {
						if (pageno == 1) {
							fileoffset = dataStart;
							length = pageEnds[pageno - 1] - 0;
						} else {
							fileoffset = pageEnds[pageno - 2] + dataStart;
							length = pageEnds[pageno - 1] - pageEnds[pageno - 2];
						}
						// The stream only moves forward, so an earlier page needs the file to be
						// reopened from byte 0.
						if (fileoffset < streamPos)
							source.closeStreams();
					}
					if (isSplit || fileoffset < streamPos) {
						if (isSplit) {
							String filename = path;
							if (filename.toLowerCase().endsWith(".jyb")) {
								// Example for page 3: "x.jyb" becomes "x.3.dat", and ".../dat0"
								// becomes ".../dat3".
								filename = filename.substring(0, filename.length() - 4) + "." + pageno + ".dat";
							} else
								filename = filename.substring(0, filename.length() - 1) + pageno;
							if (isResource) {
								source.openResource(filename);
							} else {
								source.openForRead(filename);
							}
						} else {
							if (isResource) {
								source.openResource(path);
							} else {
								source.openForRead(path);
							}
						}
						streamPos = 0;
					}
					if (isSplit == false)
						if (fileoffset > streamPos)
							source.skipBytes(fileoffset - streamPos);
					n = 0;
					// Partial reads continue until length bytes have arrived.
					do {
						m = source.readBytes(buffer, n, length - n);
						if (m < length - n) {
							n += m;
							continue;
						} else {
							break;
						}
					} while (true);
					streamPos = fileoffset + length;
					cachedIndex = pageno;
				}
				// The record ends where the next record starts. A next offset of 0 stands for
				// 65536, so a record can run to the end of a 64 KiB page.
				m = TextUtils2.toUnsignedByte(buffer[gap]);
				m |= TextUtils2.toUnsignedByte(buffer[gap + 1]) << 8;
				n = TextUtils2.toUnsignedByte(buffer[gap + 2]); // 下一条记录的起点，0表示65536
				n |= TextUtils2.toUnsignedByte(buffer[gap + 3]) << 8;
				if (n == 0)
					n = 65536;
				recordOffset = m;
				recordLength = n - m;
				if (isSplit)
					source.closeStreams();
			} catch (Exception e) {
				MemoDict.logException("ri", e);
				return;
			}
		}
	}

	/**
	 * * 查找输入位置的相关记录 * @param pageNumber 记录序号 * @param sub 子项序号，负数表示整条记录
	 * * @return 0=文件名，1=在文件中的偏移位置，2=记录长
	 */
	public synchronized Object[] locate(int pageNumber, int sub) {
		// Unlike seekRecord, a reload here always reopens the file and skips from byte 0. At the
		// end, cachedIndex is cleared, so the next lookup reloads its page.
		Object[] results;
		synchronized (lock) {
			int left = 0, pageno, gap = 0, start = pageCount - 1, pagerel = 0, end;
			int m, n, base, fileoffset, length;
			results = new Object[3];
			try {
				while (true) {
					pageno = start + left >> 1;
					if (pageNumber - keyOffsets[pageno] < 0) {
						start = pageno;
					} else {
						left = pageno;
					}
					if (left != start) {
						if (left + 1 != start)
							continue;
						if (pageNumber - keyOffsets[left] >= 0)
							break;
					}
					start = left;
					break;
				}
				pageno = start + 1;
				if (start > 0)
					pagerel = keyOffsets[start - 1];
				gap = (pageNumber - pagerel) << 1;
				boolean reload = cachedIndex < 0 || cachedIndex != pageno;
				if (isSplit) {
					fileoffset = 0;
					length = pageEnds[pageno - 1];
				} else if (pageno == 1) {
					fileoffset = dataStart;
					length = pageEnds[pageno - 1] - 0;
				} else {
					fileoffset = pageEnds[pageno - 2] + dataStart;
					length = pageEnds[pageno - 1] - pageEnds[pageno - 2];
				}
				String filename = path;
				if (isSplit) {
					if (filename.toLowerCase().endsWith(".jyb")) {
						filename = filename.substring(0, filename.length() - 4) + "." + pageno + ".dat";
					} else
						filename = filename.substring(0, filename.length() - 1) + pageno;
				}
				if (reload) {
					if (isResource) {
						source.openResource(filename);
					} else {
						source.openForRead(filename);
					}
					streamPos = 0;
					if (isSplit == false && fileoffset > 0)
						source.skipBytes(fileoffset);
					n = 0;
					while (true) {
						m = source.readBytes(buffer, n, length - n);
						if (m < length - n) {
							n += m;
						} else {
							break;
						}
					}
					streamPos = length + fileoffset;
					cachedIndex = pageno;
				}
				m = TextUtils2.toUnsignedByte(buffer[gap]);
				m |= TextUtils2.toUnsignedByte(buffer[gap + 1]) << 8;
				n = TextUtils2.toUnsignedByte(buffer[gap + 2]);
				n |= TextUtils2.toUnsignedByte(buffer[gap + 3]) << 8;
				if (n == 0)
					n = 65536;
				recordOffset = m;
				recordLength = n - m;
				if (isSplit)
					source.closeStreams();
				n = recordOffset;
				base = 0;
				if (sub >= 0) {
					// The first byte of the record is read as the number of sub-items, and
					// sub-item offsets are shorts from record byte 3 on. The last sub-item ends at
					// recordLength. Example: with a count of 3 and sub 0, base is the short at n+3
					// and length is the short at n+5 minus base.
					if (sub + 1 < buffer[n]) {
						end = n + ((sub << 1) + 3);
						base = TextUtils2.readShortLE(buffer, end);
						length = (sub + 2 < buffer[n] ? TextUtils2.readShortLE(buffer, end + 2)
								: recordLength) - TextUtils2.readShortLE(buffer, end);
					} else {
						length = 0;
					}
				} else {
					length = recordLength;
				}
				results[0] = filename;
				// This is the absolute byte position in filename, found by adding page start,
				// record start and sub-item start.
				results[1] = new Integer(fileoffset + recordOffset + base);
				results[2] = new Integer(length);
				cachedIndex = -1;
			} catch (Exception e) {
				// A failed lookup returns a null filename with offset and length 0.
				MemoDict.logException("ri", e);
				results[0] = null;
				results[1] = 0;
				results[2] = 0;
			}
		}
		return results;
	}

	/**
	 * * 获取指定记录的字符串 * @param recordNo 记录序号 * @return 记录的字符串
	 */
	public synchronized String readString(int recordNo) {
		seekRecord(recordNo);
		String content = "";
		int n = recordOffset;

		// For encodings 0 and 1, a leading byte gives the character count. A byte with its high
		// bit set combines with the byte after it through TextUtils2.charIndex into one char.
		if (encoding <= 1) {
			int lc = buffer[n++] & 0xff;
			char[] cs = new char[lc];
			for (int i = 0, j = 0, m; i < lc; i++) {
				m = buffer[n++];
				if (m < 0) {
					m += 256; // 双字节字符
					m = TextUtils2.charIndex(m, buffer[n++]);
				}
				cs[j++] = (char) m;
			}
			if (lc != 0)
				content = new String(cs, 0, lc);
			else
				content = "";
		} else if (encoding == 2) {
			content = "";
			char[] cs = new char[256];
			int j = 0;
			// Decoding stops at the first 0 byte. At most 256 chars fit in cs.
			while (true) { // 以0结尾的字符串
				int m = buffer[n++];
				if (m == 0) {
					break;
				}
				if (m < 0) {
					m += 256;
					m = TextUtils2.charIndex(m, buffer[n++]);
				}
				cs[j++] = (char) m;
			}
			if (j != 0)
				content = new String(cs, 0, j);
			else
				content = "";
		} else if (encoding == 3) { // UTF-8
			// The UTF-8 text runs from the offset stored at record byte 1 up to the offset stored
			// at record byte 3, both relative to the record start.
			int p1 = TextUtils2.readShortLE(buffer, n + 1);
			int p2 = TextUtils2.readShortLE(buffer, n + 3);
			try {
				content = new String(buffer, n + p1, p2 - p1, "UTF-8");
			} catch (Exception e) {
				content = "";
			}
		}
		return content;
	}

	/**
	 * * 查找关键字所在的记录
	 * 
	 * @param key 关键字
	 * @return 找到的词语及其序号
	 */
	public WordObject find(String key) {
		WordObject wo = new WordObject();
		int left = 0;
		int start, end;
		String ss, lowerWord = "", upperWord = "";
		int offset;
		// Comparison is case-insensitive, because the page keys were lowercased in load.
		String lower = key.toLowerCase();
		int index = 0, y, mid = pageCount - 1;
		// This first search finds the last page whose key is less than or equal to the lowercased
		// key; on a tie between two adjacent pages, it moves right when the key is greater than
		// the left key.
		do {
			y = (left + mid) >> 1;
			index = lower.compareTo(keys[y]);
			if (index < 0)
				mid = y;
			else
				left = y;
			if (left == mid)
				break;
			if (left + 1 == mid) {
				index = lower.compareTo(keys[left]);
				if (index > 0)
					left++;
				break;
			}
		} while (true);
		// Record numbers on the chosen page run from the previous cumulative count up to this
		// page's count minus one.
		if (left == 0) {
			start = 0;
			end = keyOffsets[0] - 1;
		} else {
			start = keyOffsets[left - 1];
			end = keyOffsets[left] - 1;
		}
		// The second search reads record strings with readString. It keeps the nearest words below
		// and above the key so it can pick the closer match.
		do {
			y = (start + end) >> 1;
			ss = readString(y);
			offset = lower.compareTo(ss.toLowerCase());
			if (offset < 0) {
				end = y;
				upperWord = ss;
			} else {
				start = y;
				lowerWord = ss;
			}
			if (start == end)
				break;
			if (start + 1 == end) {
				// 键大于左项，或左项首字母与键不同时取右项
				if (offset > 0 || lowerWord.length() > 0 && upperWord.length() > 0
						&& Character.toLowerCase(lowerWord.charAt(0)) != Character.toLowerCase(key.charAt(0))) {
					start = end;
				}
				break;
			}
		} while (true);
		// If the last probe was not the chosen record, buffer holds another record, so the chosen
		// one is read again.
		if (start != y)
			ss = readString(start);
		wo.word = ss;
		wo.index = start;
		return wo;
	}

}
