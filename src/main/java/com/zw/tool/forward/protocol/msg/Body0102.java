/*
 * Carries a terminal auth body made of the auth code bytes alone, with no length prefix.
 */
package com.zw.tool.forward.protocol.msg;

import com.zw.tool.forward.protocol.util.CoderUtils;

import io.netty.buffer.ByteBuf;

/**
 * 终端鉴权
 *
 */
public class Body0102 implements MsgBody {
    
    private byte[] authCode;
    
    public byte[] getAuthCode() {
        return authCode;
    }
    
    public void setAuthCode(byte[] authCode) {
        this.authCode = authCode;
    }
    
    public Body0102() {
    }
    
    public Body0102(byte[] authCode) {
        this.authCode = authCode;
    }
    
    @Override
    public void decode(ByteBuf buf) {
        // Takes every readable byte except the trailing one. For example, 9 readable bytes give an
        // 8-byte code.
        int len = buf.readableBytes() - 1;
        authCode = CoderUtils.readBytes(buf, len);
    }
    
    @Override
    public void encode(ByteBuf buf) {
        buf.writeBytes(authCode);
    }
    
    @Override
    public int size() {
        return authCode.length;
    }
}
