/*
 * Carries a terminal registration body as an opaque byte array that is written back out unchanged.
 */
package com.zw.tool.forward.protocol.msg;

import com.zw.tool.forward.protocol.util.CoderUtils;

import io.netty.buffer.ByteBuf;

/**
 * 终端注册
 *
 */
public class Body0100 implements MsgBody {
    
    private byte[] registerInfo;
    
    public byte[] getRegisterInfo() {
        return registerInfo;
    }
    
    public void setRegisterInfo(byte[] registerInfo) {
        this.registerInfo = registerInfo;
    }
    
    public Body0100() {
    }
    
    public Body0100(byte[] registerInfo) {
        this.registerInfo = registerInfo;
    }
    
    @Override
    public void decode(ByteBuf buf) {
        // Leaves the last readable byte unread, the same trailing byte that MsgHead.decode
        // excludes from the body length.
        int len = buf.readableBytes() - 1;
        registerInfo = CoderUtils.readBytes(buf, len);
    }
    
    @Override
    public void encode(ByteBuf buf) {
        buf.writeBytes(registerInfo);
    }
    
    @Override
    public int size() {
        return registerInfo.length;
    }
}
