/*
 * A body must decode; encode defaults to writing nothing and size to 0.
 */
package com.zw.tool.forward.protocol.msg;

import io.netty.buffer.ByteBuf;

/**
 *JT808消息体
 *
 */
public interface MsgBody {
    
    void decode(ByteBuf buf);
    
    default void encode(ByteBuf buf) {
    
    }
    
    default int size() {
        return 0;
    }
}
