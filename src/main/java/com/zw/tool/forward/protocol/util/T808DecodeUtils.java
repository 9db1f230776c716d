/*
 * Turns one raw frame into its message body. It skips the first and last bytes (the 0x7E
 * delimiters), reverses the escape pairs 0x7D 0x01 → 0x7D and 0x7D 0x02 → 0x7E into buffer, and
 * checks that the XOR of all unescaped bytes before the last one equals the last one.
 */
package com.zw.tool.forward.protocol.util;

import io.netty.buffer.ByteBuf;

public class T808DecodeUtils {
    public static final byte T808_ESCAPE_TAG=0x7D;
    public static final byte T808_ESCAPE_FILLING_BYTE_7D=0x01;
    public static final byte T808_ESCAPE_FILLING_BYTE_7E=0x02;
    public static final byte T808_MSG_TAG = 0x7E;
    public static void unescape(ByteBuf buffer, byte[] src) {
        byte byte0 = 0x00, byte1 = 0x00;
        int end = src.length-1;
        // A 0x7D that is not followed by 01 or 02 is written unchanged.
        for(int start=1; start<end; start++) {
            byte0 = src[start];
            //先监测转义码
            if(byte0 == T808_ESCAPE_TAG){
                if(src[start+1] == T808_ESCAPE_FILLING_BYTE_7D){
                    byte0 = T808_ESCAPE_TAG;
                    start++;
                }else if(src[start+1] == T808_ESCAPE_FILLING_BYTE_7E){
                    byte0 = T808_MSG_TAG;
                    start++;
                }else {
                    //转义码0x7D 后面跟其他字节的话，则不管转义，认为0x7D无意义
                }
            }
            buffer.writeByte(byte0);
            // The condition uses start after any escape skip, so the final unescaped byte (the
            // check code) is written to buffer but left out of the XOR.
            if(start<end-1) {
                byte1 = (byte) (byte1 ^ byte0);
            }
        }
        // Bytes are already written to buffer when a mismatch throws.
        if(byte1 != byte0) {
            throw new RuntimeException("校验码错误");
        }
    }
}
