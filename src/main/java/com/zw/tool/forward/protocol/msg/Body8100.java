/*
 * Carries the registration reply: a 2-byte acked serial and a 1-byte result, followed by an auth
 * code only when the result is 0.
 */
package com.zw.tool.forward.protocol.msg;

import com.zw.tool.forward.protocol.util.CoderUtils;

import io.netty.buffer.ByteBuf;

/**
 * 终端注册应答
 *
 */
public class Body8100 implements MsgBody {
    
    private int msgSnAck;
    private int result;
    private byte[] authCode;
    
    public int getMsgSnAck() {
        return msgSnAck;
    }
    
    public void setMsgSnAck(int msgSnAck) {
        this.msgSnAck = msgSnAck;
    }
    
    public int getResult() {
        return result;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    public byte[] getAuthCode() {
        return authCode;
    }
    
    public void setAuthCode(byte[] authCode) {
        this.authCode = authCode;
    }
    
    @Override
    public void decode(ByteBuf buf) {
        msgSnAck = buf.readUnsignedShort();
        result = buf.readUnsignedByte();
        // On any non-zero result authCode stays null, and ProxyOneWayHandler closes the channel
        // without reading it.
        if (result != 0) {
            return;
        }
        // The code runs up to, but not including, the trailing byte.
        int len = buf.readableBytes() - 1;
        authCode = CoderUtils.readBytes(buf, len);
    }
    
    /**
     * size() is not overridden, so it returns 0 from the MsgBody default.
     */
    @Override
    public void encode(ByteBuf buf) {
        buf.writeShort(msgSnAck);
        buf.writeByte(result);
        buf.writeBytes(authCode);
    }
}
