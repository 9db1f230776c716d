/*
 * Carries the 2019 auth body: a one-byte code length, the code, a 15-byte IMEI and a 20-byte
 * version field, in that order.
 */
package com.zw.tool.forward.protocol.msg;

import com.zw.tool.forward.protocol.util.CoderUtils;

import io.netty.buffer.ByteBuf;

/**
 * 终端鉴权(2019版)
 *
 */
public class Body0102V2019 implements MsgBody {
    
    private byte[] authCode;
    private byte[] imei;
    private byte[] version;
    
    public byte[] getAuthCode() {
        return authCode;
    }
    
    public void setAuthCode(byte[] authCode) {
        this.authCode = authCode;
    }
    
    public byte[] getImei() {
        return imei;
    }
    
    public void setImei(byte[] imei) {
        this.imei = imei;
    }
    
    public byte[] getVersion() {
        return version;
    }
    
    public void setVersion(byte[] version) {
        this.version = version;
    }
    
    public Body0102V2019() {
    }
    
    public Body0102V2019(byte[] authCode) {
        this.authCode = authCode;
        // Zero-filled fixed-length fields keep encode and size consistent when the caller sets
        // only the code.
        this.imei = new byte[15];
        this.version = new byte[20];
    }
    
    @Override
    public void decode(ByteBuf buf) {
        int len = buf.readUnsignedByte();
        authCode = CoderUtils.readBytes(buf, len);
        imei = CoderUtils.readBytes(buf, 15);
        version = CoderUtils.readBytes(buf, 20);
    }
    
    @Override
    public void encode(ByteBuf buf) {
        // writeByte keeps only the low 8 bits, so the code must be at most 255 bytes for the
        // prefix to match the bytes written.
        buf.writeByte(authCode.length);
        buf.writeBytes(authCode);
        buf.writeBytes(imei);
        buf.writeBytes(version);
    }
    
    @Override
    public int size() {
        // 36 is the length byte plus 15 IMEI bytes plus 20 version bytes; an 8-byte code gives 44.
        return authCode.length + 36;
    }
    
}
