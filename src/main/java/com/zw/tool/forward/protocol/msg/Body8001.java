/*
 * Carries the platform general reply: a 2-byte acked serial, a 2-byte acked message id and a
 * 1-byte result. ProxyOneWayHandler treats result 0 as successful authentication.
 */
package com.zw.tool.forward.protocol.msg;

import io.netty.buffer.ByteBuf;

/**
 * 平台通用应答
 *
 */
public class Body8001 implements MsgBody {
    
    private int msgSnAck;
    private int msgIdAck;
    private int result;
    
    public Body8001() {
    }
    
    public Body8001(int msgSnAck, int msgIdAck, int result) {
        this.msgSnAck = msgSnAck;
        this.msgIdAck = msgIdAck;
        this.result = result;
    }
    
    public int getMsgSnAck() {
        return msgSnAck;
    }
    
    public void setMsgSnAck(int msgSnAck) {
        this.msgSnAck = msgSnAck;
    }
    
    public int getMsgIdAck() {
        return msgIdAck;
    }
    
    public void setMsgIdAck(int msgIdAck) {
        this.msgIdAck = msgIdAck;
    }
    
    public int getResult() {
        return result;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    @Override
    public void decode(ByteBuf buf) {
        // Read as unsigned, so the values range from 0 to 65535 and from 0 to 255.
        msgSnAck = buf.readUnsignedShort();
        msgIdAck = buf.readUnsignedShort();
        result = buf.readUnsignedByte();
    }
    
    @Override
    public void encode(ByteBuf buf) {
        // writeShort and writeByte keep only the low 16 and 8 bits, so larger field values are
        // truncated on output.
        buf.writeShort(msgSnAck);
        buf.writeShort(msgIdAck);
        buf.writeByte(result);
    }
    
    @Override
    public int size() {
        // 2 + 2 + 1 bytes, fixed whatever the field values.
        return 5;
    }
}
