/*
 * Encodes bytes to, and decodes text from, standard Base64 with the '+' and '/' alphabet and '='
 * padding. A static block fills ENCODE_TABLE, mapping each 6-bit value to its character, and
 * DECODE_TABLE, indexed by character code with -1 for characters outside the alphabet. encode
 * walks the input three bytes at a time and pads the last group. decode removes whitespace and
 * checks length, characters and padding, returning null when they are malformed.
 */
package selsavan.reader.util;

public final class Base64
{

    private static final boolean URL_SAFE = false;

    private static final int ENCODE_SIZE = 64;
    private static final int DECODE_SIZE = 128;

    private static final int BITS_8 = 8;
    private static final int BITS_4 = 4;
    private static final int BITS_24 = 24;
    private static final int BITS_16 = 16;
    /**
     * A sign-extended negative byte has all these bits set, so a nonzero AND means the byte's top
     * bit is set and >> will shift in ones that encode must clear.
     */
    private static final int SIGN_BIT_MASK = 0xffffff80;

    private static final char PAD_CHAR = '=';

    private static final byte[] DECODE_TABLE;
    private static final char[] ENCODE_TABLE;

    static {
        DECODE_TABLE = new byte[DECODE_SIZE];
        ENCODE_TABLE = new char[ENCODE_SIZE];

        // 初始化 decode 表
        for (int i=0; i<DECODE_SIZE; i++) { // NOPMD 数组大小为 constant
            // Every slot starts as -1, so whitespace, '=' and any character not set below fail
            // isBase64Char.
            DECODE_TABLE[i] = -1;
        }

        // 0~25，代表'A'~'Z'
        for (int i='Z'; i>='A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        // 26~51，代表'a'~'z'
        for (int i='z'; i>='a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        // 52~61，代表'0'~'9'
        for (int i='9'; i>='0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        // 62，代表'+'
        DECODE_TABLE['+'] = 62;

        // 63，代表'/'
        DECODE_TABLE['/'] = 63;

        // 0至25为大写字母
        for (int i=0; i<=25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }

        // 26至51为小写字母
        for (int i=0, j=26; j<=51; i++, j++) {
            ENCODE_TABLE[j] = (char) ('a' + i);
        }

        // 52至61为数字
        for (int i=0, j=52; j<=61; i++, j++) {
            ENCODE_TABLE[j] = (char) ('0' + i);
        }

        // 62为'+'
        ENCODE_TABLE[62] = '+';

        // 63为'/'
        ENCODE_TABLE[63] = '/';
    }


    /**
     * 判断 octect 是否为空白。
     *
     * @param octect
     *            待测字符
     * @return 若 octect 为空白，返回 true，否则返回 false
     */
    private static boolean isWhitespace(char octect) {
        return (octect == ' ' ||
                octect == '\r' ||
                octect == '\n' ||
                octect == '\t');
    }

    /**
     * 判断 octect 是否为填充符。
     *
     * @param octect
     *            待测字符
     * @return 若 octect 为填充符，返回 true，否则返回 false
     */
    private static boolean isPad(char octect) {
        return octect == PAD_CHAR;
    }

    /**
     * 判断 octect 是否为 base64 字符
     *
     * @param octect
     *            待测字符
     * @return 若 octect 为 base64 字符，返回 true，否则返回 false
     */
    private static boolean isBase64Char(char octect) {
        // The bound check comes first, so a char of 128 or more never indexes past the 128-entry
        // table.
        return (octect < 128 && DECODE_TABLE[octect] != -1);
    }

    /**
     * 把字节流进行 base64 编码。
     *
     * @param binaryData
     *            待编码的字节数组
     * @return 指定字节数组的 base64 表示。如果binaryData为null，返回null。
     */
    public static String encode(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }

        // base64编码,bit 数，每 6 个 bit 对应一个字符
        int numberBits = binaryData.length * BITS_8; // 总共多少个bit

        // 完整的 24 位分组数
        int len = numberBits / BITS_24;

        // 如果存在填充符，总数为 (len+1)*4，否则为 len*4
        int chars = numberBits % BITS_24 != 0 ? (len + 1) * 4 : len * 4;

        // Empty input returns here, which also keeps binaryData.length-1 below from becoming -1.
        if (chars == 0) {
            return "";
        }
        // Four bytes are 32 bits: one full group (len 1) plus 8 bits left, so 8 chars, with the
        // last group padded.
        char[] encodeChars = new char[chars];

        // Each full group maps bytes k..k+2 to chars 4i..4i+3. For "Man" (77, 97, 110) the values
        // are 77>>2 = 19 'T', 6|(1<<4) = 22 'W', 1|(1<<2) = 5 'F' and 110&0x3f = 46 'u', giving
        // "TWFu".
        for (int i=0, k=0; i<len; ++i, k+=3) { // NOPMD 数组大小为 variable
            final byte OCTECT_1 = binaryData[k];
            final byte OCTECT_2 = binaryData[k + 1];
            final byte OCTECT_3 = binaryData[k + 2];

            int x = i << 2;

            // 8, 10
            byte b1 = (byte) (OCTECT_2 & 0x0f);

            // 6
            byte b2 = (byte) (OCTECT_1 & 0x03);

            byte temp1;
            // A negative byte such as 0xF0 (-16) shifts to -4; XOR with 0xc0 clears the two copied
            // sign bits, giving 60, the same as unsigned 0xF0>>2. The >>4 and >>6 cases below
            // clear four and six bits with 0xf0 and 0xfc.
            if ((OCTECT_1 & SIGN_BIT_MASK) == 0) {
                temp1 = (byte) (OCTECT_1 >> 2);
            } else {
                temp1 = (byte) ((OCTECT_1 >> 2) ^ 0xc0);
            }

            byte temp2;
            if ((OCTECT_2 & SIGN_BIT_MASK) == 0) {
                temp2 = (byte) (OCTECT_2 >> 4);
            } else {
                temp2 = (byte) ((OCTECT_2>>4) ^ 0xf0);
            }

            byte temp3;
            if ((OCTECT_3 & SIGN_BIT_MASK) == 0) {
                temp3 = (byte) (OCTECT_3 >> 6);
            } else {
                temp3 = (byte) ((OCTECT_3 >> 6) ^ 0xfc);
            }

            encodeChars[x] = ENCODE_TABLE[temp1];
            encodeChars[++x] = ENCODE_TABLE[temp2 | (b2 << 4)];
            encodeChars[++x] = ENCODE_TABLE[temp3 | (b1 << 2)];
            encodeChars[++x] = ENCODE_TABLE[OCTECT_3 & 0x3f];
        } // end for: each piece of array

        // 如果存在填充符
        int tail = chars - 4;
        final byte LAST_1 = binaryData[binaryData.length-1];
        byte b1, b2, tmp;
        // The bit remainder is 0, 8 or 16, and tail indexes the last four chars. A remainder of 8
        // leaves one byte, written as two chars plus "=="; a remainder of 16 leaves two bytes,
        // written as three chars plus "="; 0 needs nothing more. For the single byte 77: 77>>2 =
        // 19 'T' and (77&3)<<4 = 16 'Q', giving "TQ==".
        switch ((byte) (numberBits % BITS_24)) {
        case BITS_8: // 8 bit left
            // 6 bits
            b1 = (byte) (LAST_1 & 0x03);

            if ((LAST_1 & SIGN_BIT_MASK) == 0) {
                tmp = (byte) (LAST_1 >> 2);
            } else {
                tmp = (byte) (LAST_1 >> 2 ^ 0xc0);
            }

            encodeChars[tail] = ENCODE_TABLE[tmp];
            encodeChars[++tail] = ENCODE_TABLE[b1 << 4];
            encodeChars[++tail] = PAD_CHAR;
            encodeChars[++tail] = PAD_CHAR;
            break;
        case BITS_16: // 16 bit left
            // 4,2,10
            final byte LAST_2 = binaryData[binaryData.length - 2];
            b1 = (byte) (LAST_2 & 0x03);
            b2 = (byte) (LAST_1 & 0x0f);

            if ((LAST_2 & SIGN_BIT_MASK) == 0) {
                tmp = (byte) (LAST_2 >> 2);
            } else {
                tmp = (byte) ((LAST_2 >> 2) ^ 0xc0);
            }

            byte temp;
            if ((LAST_1 & SIGN_BIT_MASK) == 0) {
                temp = (byte) (LAST_1 >> 4);
            } else {
                temp = (byte) ((LAST_1>>4) ^ 0xf0);
            }

            encodeChars[tail] = ENCODE_TABLE[tmp];
            encodeChars[++tail] = ENCODE_TABLE[temp | (b1 << 4)];
            encodeChars[++tail] = ENCODE_TABLE[b2 << 2];
            encodeChars[++tail] = PAD_CHAR;
            break;
          default:
              break;
        } // end switch
        return new String(encodeChars);
    }


    /**
     * 把 base64 表示字符串解码为字节数组。
     *
     * @param base64Data
     *            输入的 base64 编码字符串。
     * @return 解码得到的字节数组
     */
    public static byte[] decode(String base64Data) {
        if (base64Data == null) {
            return null;
        }

        // 如果Base64Data中包含空白字符，把它们去掉
        char[] data = base64Data.toCharArray();
        // Compacts the array from toCharArray in place, so the caller's string is untouched; only
        // the first len chars are used afterwards.
        int len = stripWhitespace(data);

        // 因为是4个字符表示3个字节，所以字符长度应为4的倍数
        if (len % 4 != 0) {
            return null; // 长度非法
        }

        int numberQuadruple = len / 4; // 总共多少把4个字符，每 4 个字符为一组

        // 如果为空字符串，返回 empty array
        if (numberQuadruple == 0) {
            // Whitespace-only input also ends here.
            return new byte[0];
        }

        byte decodedData[] = null;// NOPMD 先定义为 null，是为了保持代码简洁
        byte b1, b2, b3, b4;
        char c1, c2, c3, c4; // NOPMD 这么定义也没什么不好
        int i = 0;
        int k = 0;

        // 作为输出字节数组下标
        int j = 0;
        // Sized for full groups; when the last group is padded, the array is copied into a shorter
        // one below.
        decodedData = new byte[numberQuadruple * 3];
        // All groups but the last must contain only alphabet characters, so '=' anywhere before
        // the final group makes the result null. Trace for "TWFu": 19<<2 | 22>>4 = 77, (22&0xf)<<4
        // | 5>>2 = 97, and 5<<6 | 46 = 366, which the byte cast turns into 110.
        for (i=0; i<numberQuadruple-1; i++) {
            if (!isBase64Char((char) data[k])
                    || !isBase64Char((char) data[k + 1])
                    || !isBase64Char((char) data[k + 2])
                    || !isBase64Char((char) data[k + 3])) {
                return null;// 如果不都是 base64 字符，就返回 null
            } else {
                c1 = data[k];
                c2 = data[++k];
                c3 = data[++k];
                c4 = data[++k];
                b1 = DECODE_TABLE[c1];
                b2 = DECODE_TABLE[c2];
                b3 = DECODE_TABLE[c3];
                b4 = DECODE_TABLE[c4];
                decodedData[j] = (byte) (b1 << 2 | b2 >> 4); // NOPMD
                decodedData[++j] = (byte) (((b2 & 0xf) << BITS_4)
                        | ((b3 >> 2) & 0xf)); // NOPMD
                decodedData[++j] = (byte) (b3 << BITS_8- 2 | b4); // NOPMD
                // The pre-increments left both indexes on the group's last position; these move
                // them to the start of the next group.
                j++;     // 为下一组数据做准备
                k++;     // 为下一组数据做准备
            }
        }

        // 对付最后4个字符
        c1 = data[k];
        c2 = data[++k];
        c3 = data[++k];
        c4 = data[++k];
        // The first two chars of the final group must always be data; padding may only fill its
        // last one or two places.
        if (!isBase64Char(c1) || !isBase64Char(c2) ) {
            return null;// 如果前两个不都是 base64 字符，就返回 null
        }

        b1 = DECODE_TABLE[c1];
        b2 = DECODE_TABLE[c2];
        if (isBase64Char(c3) && isBase64Char(c4)) {
            b3 = DECODE_TABLE[c3];
            b4 = DECODE_TABLE[c4];
            decodedData[j] = (byte) ((b1 << 2) | (b2 >> 4)); // NOPMD 高8位是第一个字节
            decodedData[++j] = (byte) (((b2 & 0xf) << 4) | ((b3>> 2) & 0xf)); // 中间8位是第二个字节
            decodedData[++j] = (byte) (b3 << 6 | b4); // NOPMD 低8位是第三个字节
        } else if (isPad(c3) && isPad(c4)) {
            // Two pads mean one byte: "TQ==" has b2 16, whose low four bits are 0, so the result
            // gets 19<<2 | 16>>4 = 77. j is the index of this group's first byte, so exactly the j
            // bytes from earlier groups are copied.
            if ((b2 & 0xf) == 0) { // 必须最后 4 位全是 0 时才需要填充
                byte biggerData[] = new byte[j + 1];
                System.arraycopy(decodedData, 0, biggerData, 0, j);
                decodedData = biggerData;
                decodedData[j] = (byte) (b1 << 2 | b2 >> 4);
            } else { // 否则最后 8 位就不完整了，没法表示一个字符
                return null;
            }
        } else if (!isPad((char) data[k-1]) && isPad((char)data[k])) {
            b3 = DECODE_TABLE[c3];
            if ((b3 & 0x3) == 0) { // 最后 2 位，也就是半个字节全是 0 时才可以填充
                byte biggerData[] = new byte[j + 2];
                System.arraycopy(decodedData, 0, biggerData, 0, j);
                decodedData = biggerData;
                decodedData[j] = (byte) (b1 << 2 | b2 >> 4);
                decodedData[++j] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            } else { // 否则最后 4 位就不完整了，没法表示一个字符
                return null;
            }
        } else {
            // Any other mix, such as a pad followed by a data char, is rejected.
            return null;
        }

        return decodedData;
    }


    /**
     * 删除字符数组中的空白字符。
     *
     * @param data
     *            要处理的字符数组
     * @return 删除空白字符后剩下的字符个数
     */
    private static int stripWhitespace(char[] data) {
        // Returns 0 for null; otherwise moves each non-whitespace char down to the next free slot
        // e, so "TW Fu" packs to "TWFu" and 4 is returned.
        if (data != null) {
            int e = 0;
            for(int i=0; i<data.length; i++) {
                if (!isWhitespace((char) data[i])) {
                    data[e++] = data[i];
                }
            }
            return e;
        }
        return 0;
    }
}
