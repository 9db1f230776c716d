package com.zw.tool.forward.protocol;

import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.util.ByteProcessor;

/**
 * 逐字节计算异或校验码并转义，首尾加上0x7e标识位
 */
public class EncodeByteProcessor implements ByteProcessor {
    private byte[] data = null;
    private byte crcCheckCode = 0;
    private int size = 0;

    public byte[] getData() {
        // The checksum is the XOR of the unescaped bytes and is escaped like data before the
        // closing 0x7e.
        this.escape(crcCheckCode);
        data[size++] = T808DecodeUtils.T808_MSG_TAG;
        byte[] result = new byte[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }

    public void reset(int len) {
        crcCheckCode = 0;
        size = 0;
        // Escaping turns a byte into at most two, so capacity is twice the unescaped length plus
        // the two flags and the escaped check code; the opening 0x7e is written here, so reset
        // must come before process.
        data = new byte[len * 2 + 4];
        data[size++] = T808DecodeUtils.T808_MSG_TAG;
    }

    public void clear() {
        // After clear, process and getData need another reset.
        data = null;
    }

    @Override
    public boolean process(byte value) {
        crcCheckCode ^= value;
        escape(value);
        return true;
    }

    private void escape(byte value) {
        if (value == T808DecodeUtils.T808_MSG_TAG) {
            data[size++] = T808DecodeUtils.T808_ESCAPE_TAG;
            data[size++] = T808DecodeUtils.T808_ESCAPE_FILLING_BYTE_7E;
        } else if (value == T808DecodeUtils.T808_ESCAPE_TAG) {
            data[size++] = T808DecodeUtils.T808_ESCAPE_TAG;
            data[size++] = T808DecodeUtils.T808_ESCAPE_FILLING_BYTE_7D;
        } else {
            data[size++] = value;
        }
    }
}
