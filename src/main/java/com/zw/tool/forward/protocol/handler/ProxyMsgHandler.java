/*
 * Base duplex handler for the device and destination handlers. Inbound, it restores the 0x7e flags
 * removed by the frame decoder and hands subclasses both the frame buffer and the flagged bytes
 * through postRead. Outbound, it writes byte arrays unchanged and encodes Msg objects, computing
 * the XOR check code and escaping through a per-handler EncodeByteProcessor. remoteAddress is set
 * in channelActive, so a subclass that overrides it must call super before using the address.
 */
package com.zw.tool.forward.protocol.handler;

import com.zw.tool.forward.common.Link;
import com.zw.tool.forward.protocol.EncodeByteProcessor;
import com.zw.tool.forward.protocol.msg.Msg;
import com.zw.tool.forward.protocol.msg.MsgBody;
import com.zw.tool.forward.protocol.msg.MsgHead;
import com.zw.tool.forward.protocol.util.CoderUtils;
import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyMsgHandler extends ChannelDuplexHandler {
    private static final Logger log = LoggerFactory.getLogger(ProxyMsgHandler.class);

    protected String remoteAddress;
    protected Link link;
    /**
     * Keeps state between reset and clear, so encodeMsg must call reset, forEachByte, getData and
     * clear in that order.
     */
    protected final EncodeByteProcessor processor = new EncodeByteProcessor();

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        this.remoteAddress = ctx.channel().remoteAddress().toString();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof ByteBuf)) {
            ctx.fireChannelRead(msg);
            return;
        }

        ByteBuf buf = (ByteBuf) msg;
        try {
            // Back-to-back 0x7e flags yield empty frames, which this check drops along with any
            // other frame under 3 bytes.
            if (buf.readableBytes() < 3) {
                // 非法数据包
                return;
            }
            byte[] rb = ByteBufUtil.getBytes(buf);
            // A 5-byte frame becomes 7 bytes with 0x7e at index 0 and 6, a complete escaped frame
            // that can be forwarded verbatim.
            byte[] data = new byte[rb.length + 2];
            System.arraycopy(rb, 0, data, 1, rb.length);
            data[0] = T808DecodeUtils.T808_MSG_TAG;
            data[rb.length + 1] = T808DecodeUtils.T808_MSG_TAG;
            String hex = CoderUtils.toHexString(data);
            postRead(ctx, buf, data, hex);
        } finally {
            // buf is released once postRead returns, so subclasses must not keep it beyond that
            // call.
            buf.release();
        }
    }

    protected void postRead(ChannelHandlerContext ctx, ByteBuf buf, byte[] data, String hex) {

    }

    @Override
    public void write(ChannelHandlerContext ctx, Object obj, ChannelPromise promise) {
        ByteBuf buf = null;
        try {
            if (obj instanceof byte[]) {
                byte[] data = (byte[]) obj;
                buf = ctx.alloc().ioBuffer(data.length);
                buf.writeBytes(data);
                ctx.write(buf, promise);
                // Ownership passed to ctx.write; clearing the local keeps the finally from
                // releasing it a second time.
                buf = null;
            } else if (obj instanceof Msg) {
                Msg msg = preEncodeMsg((Msg) obj);
                buf = ctx.alloc().ioBuffer();
                byte[] data = encodeMsg(msg.getHead(), msg.getBody(), buf);
                // The buffer that held the unescaped head and body is emptied and reused for the
                // escaped frame.
                buf.clear();
                buf.writeBytes(data);
                ctx.write(buf, promise);
                buf = null;
            }
        } finally {
            if (buf != null) {
                buf.release();
            }
        }
    }

    protected Msg preEncodeMsg(Msg msg) {
        return msg;
    }

    private byte[] encodeMsg(MsgHead head, MsgBody msgBody, ByteBuf buf) {
        head.setBodySize(msgBody.size());
        head.encode(buf);
        msgBody.encode(buf);

        // reset sizes the output for the worst case where every byte is escaped: n bytes give
        // 2n+4, that is two flags, 2n content bytes and a two-byte check code. forEachByte feeds
        // each readable byte to process, which XORs it into the check code, and getData then
        // appends the escaped check code and the closing flag.
        processor.reset(buf.readableBytes());
        buf.forEachByte(processor);
        byte[] data = processor.getData();
        processor.clear();
        return data;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only IO errors close the channel; other exceptions, decoder errors such as oversized
        // frames among them, are logged and the connection stays open.
        if (cause instanceof IOException) {
            log.error("关闭异常连接[{}]", ctx.channel().remoteAddress());
            ctx.close();
            return;
        }
        log.error("消息异常", cause);
    }
}
