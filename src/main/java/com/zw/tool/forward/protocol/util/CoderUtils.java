/*
 * Converts between bytes and text for the protocol layer. It renders bytes as spaced uppercase hex
 * for logs, reads raw byte runs from a Netty buffer, decodes packed BCD digits with leading zeros
 * removed, and encodes a decimal string into a fixed number of BCD bytes, padding or trimming at
 * the front. HEX_ARRAY is the shared nibble-to-character table behind every conversion.
 */
package com.zw.tool.forward.protocol.util;

import io.netty.buffer.ByteBuf;

public class CoderUtils {
	 /**
	  * Indexed by a nibble value 0..15, so each index maps to one uppercase hex digit.
	  */
	 private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	    /**
	     * 字节转十六进制字符串 可用于日志打印
	     */
	    public static String toHexString(byte[] bytes){
	        return toHexString(bytes, bytes.length);
	    }

	    /**
	     * 如果字节较多 指定长度 字节信息比较大 可以指定长度，最多打印指定长度的字节
	     */
	    public static String toHexString(byte[] bytes, int length){
	        // Each byte takes three chars (two digits and a space), so byte 0x3C becomes "3C " and
	        // the result keeps a trailing space; length must not exceed bytes.length or the loop
	        // indexes past the array.
	        char[] hexChars = new char[length * 3];
	        for ( int i = 0; i < length; i++ ) {
	            // Masking with 0xFF stops sign extension: byte -1 becomes 255, so m >>> 4 is 15
	            // rather than a negative index.
	            int m = bytes[i] & 0xFF;
	            hexChars[i * 3] = HEX_ARRAY[m >>> 4];
	            hexChars[i * 3 + 1] = HEX_ARRAY[m & 0x0F];
	            hexChars[i * 3 + 2] = ' ';
	        }
	        return new String(hexChars);
	    }

	    /**
	     * 从buffer读取len个字节
	     */
	    public static byte[] readBytes(ByteBuf in, int len){
	        byte[] bytes = new byte[len];
	        // Fills the whole array and advances the reader index by len; Netty throws
	        // IndexOutOfBoundsException if fewer than len bytes are readable.
	        in.readBytes(bytes);
	        return bytes;
	    }
	    /**
	     * Emits two digits per byte, high nibble first, dropping zeros until the first non-zero
	     * digit: bytes 0x00 0x12 0x34 give "1234", and 0x10 0x05 gives "1005".
	     */
	    public static String readBCDString(ByteBuf in, int len){
	        byte[] bytes = readBytes(in, len);
	        StringBuilder result = new StringBuilder(bytes.length * 2);
	        boolean headingZero = true;
	        for(byte aByte : bytes){
	            char c = HEX_ARRAY[(aByte & 0xF0) >>> 4];
	            headingZero = filterHeadingZero(result, headingZero, c);
	            c = HEX_ARRAY[aByte & 0x0F];
	            headingZero = filterHeadingZero(result, headingZero, c);
	        }
	        return result.toString();
	    }

	    /**
	     * Returns the updated flag: while it is still true, zeros are skipped; once a non-zero
	     * digit has appeared, every later zero is kept.
	     */
	    private static boolean filterHeadingZero(StringBuilder result, boolean headingZero, char c){
	        //如果是0  开头的不是0   这样就去掉了结果头部的0 如：00001234 结果是1234
	        if(c == '0' && !headingZero) {
	            result.append(c);
	        } else if (c != '0'){
	            if(headingZero) {
	                headingZero = false;
	            }
	            result.append(c);
	        }
	        return headingZero;
	    }
	    /**
	     * @param str 要转化数字字符串（十进制）
	     * @param limit 限制的字节数
	     * */
	    public static byte[] toBCDBytes(String str, int limit) {
	        char[] chars = str.toCharArray();
	        //字符串长度与目标长度之差，不足时需要在头部补0，超出时跳过头部多余的字符
	        int zeroNum = chars.length - limit * 2;
	        int startIdx = 0, zeroNumRemain = 0;
	        if(zeroNum<0){
	            zeroNum = -zeroNum;
	            zeroNumRemain = zeroNum;
	            startIdx = 0;
	        }else{
	            startIdx = zeroNum;
	        }

	        byte[] r = new byte[limit];

	        for(int i=0; i<limit; i++){
	            byte hb=0, lb=0;
	            if(zeroNumRemain>0){
	                hb = 0; zeroNumRemain--;
	            }else{
	                hb = hexCharToByte(chars[startIdx++]);
	            }

	            if(zeroNumRemain>0){
	                lb = 0; zeroNumRemain--;
	            }else{
	                lb = hexCharToByte(chars[startIdx++]);
	            }

	            // The first digit goes in the high nibble and the second in the low nibble, so
	            // '2','3' becomes 0x23.
	            r[i] = (byte) (hb<<4 | lb);

	        }
	        return r;
	    }
	    /**
	     * Digits map to 0..9 and letters map upward from 10, and the result is masked to the low
	     * four bits.
	     */
	    private static byte hexCharToByte(char ch) {
	        byte b;
	        if(ch>='0' && ch<='9') {
	            b = (byte)((ch - 0x30)&0x0F);
	        } else if(ch>='a'&& ch<='z') {
	            b = (byte)((ch - 'a' + 0x0A)&0x0F);
	        } else {
	            b = (byte)((ch - 'A' + 0x0A)&0x0F);
	        }
	        return b;
	    }

}
