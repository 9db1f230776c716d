/*
 * Reads and writes the message header. It holds the message id, then a property word packing body
 * length, encryption, split flag and version flag. Next comes the BCD phone number, either 6 bytes
 * for type 0 or a version byte plus 10 bytes for type 1, then the serial and optional package
 * fields. A new head defaults to type 1 and version 1, so it uses the 2019 layout unless set to
 * type 0. decode also checks the body length, and copy builds a reply head.
 */
package com.zw.tool.forward.protocol.msg;

import com.zw.tool.forward.protocol.util.CoderUtils;

import io.netty.buffer.ByteBuf;

/**
 * 消息头
 *
 */
public class MsgHead {
    // 消息ID
    private int msgId = 0;
    // 消息流水号
    private int msgSn = 0;
    // 消息体长度
    private int bodySize = 0;
    // 加密方式
    private int encrypt = 0;
    // 分包
    private int subPackage = 0;
    // 终端手机号 BCD[6] 2011/2013, BCD[10] 2019
    private String mobile = "";
    // 分包总数及包序号
    private int packageSum = 0;
    private int packageNo = 0;
    // 版本标识, 0 - 2011/2013, 1 - 2019
    private int type = 1;
    // 协议版本号, 2019版本使用
    private int version = 1;
    
    public int getMsgId() {
        return msgId;
    }
    
    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }
    
    public int getMsgSn() {
        return msgSn;
    }
    
    public void setMsgSn(int msgSn) {
        this.msgSn = msgSn;
    }
    
    public int getBodySize() {
        return bodySize;
    }
    
    public void setBodySize(int bodySize) {
        this.bodySize = bodySize;
    }
    
    public int getEncrypt() {
        return encrypt;
    }
    
    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }
    
    public int getSubPackage() {
        return subPackage;
    }
    
    public void setSubPackage(int subPackage) {
        this.subPackage = subPackage;
    }
    
    public String getMobile() {
        return mobile;
    }
    
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    
    public int getPackageSum() {
        return packageSum;
    }
    
    public void setPackageSum(int packageSum) {
        this.packageSum = packageSum;
    }
    
    public int getPackageNo() {
        return packageNo;
    }
    
    public void setPackageNo(int packageNo) {
        this.packageNo = packageNo;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * Expects the buffer to start at the message id, already unescaped, and to end one byte past
     * the body.
     */
    public void decode(ByteBuf in) {
        // 消息id
        msgId = in.readUnsignedShort();
        // 消息体属性
        int msgProperty = in.readUnsignedShort();
        // 消息体长度 0-9
        bodySize = msgProperty & 0x3FF;
        // 加密方式 10-12
        encrypt = (msgProperty >> 10) & 0x07;
        // 是否分包 13
        subPackage = (msgProperty >> 13) & 0x01;
        // 版本标识 14
        type = (msgProperty >> 14) & 0x01;
        // A type 0 head has no version byte, so version is forced to 0 and the phone number is 6
        // BCD bytes.
        if (type == 0) {
            version = 0;
            mobile = CoderUtils.readBCDString(in, 6);
        } else {
            version = in.readUnsignedByte();
            mobile = CoderUtils.readBCDString(in, 10);
        }
        
        // 消息流水号
        msgSn = in.readUnsignedShort();
        // Package fields are present only when the split bit is set; otherwise they keep their
        // previous values.
        if (subPackage == 1) {
            packageSum = in.readUnsignedShort();
            packageNo = in.readUnsignedShort();
        }
        // For example, an 0x8001 reply with a 5-byte body and the trailing byte leaves 6 bytes
        // here, so size 5 matches bodySize 5.
        int size = in.readableBytes() - 1;
        if (size != bodySize) {
            throw new RuntimeException("消息体长度有误");
        }
    }
    
    /**
     * The flag bits are OR'd into the bodySize field itself, so getBodySize afterwards returns the
     * flagged value. A 2019 head with a 44-byte body becomes 0x402C (16428).
     */
    public void encode(ByteBuf buf) {
        // 消息id
        buf.writeShort(msgId);
        // 消息体属性
        if (packageSum != 0) {
            // The split flag is derived from packageSum, not from the decoded subPackage field.
            bodySize |= 0x2000;
        }
        if (type == 1) {
            bodySize |= 0x4000;
        }
        // The length must stay at or below 0x3FF (1023), or it overlaps the flag bits.
        buf.writeShort(bodySize);
        // 终端手机号
        if (type == 0) {
            buf.writeBytes(CoderUtils.toBCDBytes(mobile, 6));
        } else {
            buf.writeByte(version);
            buf.writeBytes(CoderUtils.toBCDBytes(mobile, 10));
        }
        // 流水号
        buf.writeShort(msgSn);
        // 消息包装项
        if (packageSum != 0) {
            buf.writeShort(packageSum);
            buf.writeShort(packageNo);
        }
    }
    
    /**
     * Only mobile, id, size, type and version are carried over. Serial, encryption and package
     * fields start at 0.
     */
    public MsgHead copy(int msgId, int bodySize) {
        MsgHead head = new MsgHead();
        head.setMobile(mobile);
        head.setMsgId(msgId);
        head.setBodySize(bodySize);
        head.setType(type);
        head.setVersion(version);
        return head;
    }
}
