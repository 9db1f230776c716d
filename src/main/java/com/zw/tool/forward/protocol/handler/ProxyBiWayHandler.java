/*
 * Handles one outbound two-way connection to a forwarding destination, identified by id, for the
 * device in link. On connect it registers the channel with the link and sends initMsg. Until a
 * general response with result 0 arrives, each frame is decoded and only registration responses
 * (0x8100) and general responses (0x8001) are relayed to the device. After that, every frame goes
 * to the device byte for byte without decoding.
 */
package com.zw.tool.forward.protocol.handler;

import com.zw.tool.forward.common.Link;
import com.zw.tool.forward.protocol.msg.Body8001;
import com.zw.tool.forward.protocol.msg.Body8100;
import com.zw.tool.forward.protocol.msg.MsgHead;
import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyBiWayHandler extends ProxyMsgHandler {
    private static final Logger log = LoggerFactory.getLogger(ProxyBiWayHandler.class);
    private final Long id;
    private final Object initMsg;
    /**
     * Set by handle8001 and never cleared for this connection.
     */
    private boolean isAuth = false;

    public ProxyBiWayHandler(Long id, Link link, Object initMsg) {
        this.id = id;
        this.link = link;
        this.initMsg = initMsg;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Must come first: the base class records remoteAddress, which the log below uses.
        super.channelActive(ctx);

        log.info("设备[{}]建立双向转发连接[{}]", link.getMobile(), remoteAddress);
        Channel channel = ctx.channel();
        link.biChannelConnected(id, channel);

        // The void promise means no completion is reported for this write.
        channel.writeAndFlush(initMsg, channel.voidPromise());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        link.biChannelDisconnected(id);
        log.info("设备[{}]双向转发连接[{}]断开，关闭设备连接",
                link.getMobile(), remoteAddress);
    }

    @Override
    protected void postRead(ChannelHandlerContext ctx, ByteBuf buf, byte[] data, String hex) {
        log.info("连接[{}]收到双向转发连接消息: {}", remoteAddress, hex);

        if (isAuth) {
            link.sendToDevice(data);
            return;
        }

        try {
            ByteBuf msgBuf = buf.alloc().buffer(data.length);
            try {
                T808DecodeUtils.unescape(msgBuf, data);
                MsgHead head = new MsgHead();
                head.decode(msgBuf);
                // The destination's protocol version is recorded from every frame decoded before
                // authentication.
                link.setDestVersion(id, head.getVersion());
                switch (head.getMsgId()) {
                    case 0x8100 -> handle8100(ctx, msgBuf, data);
                    case 0x8001 -> handle8001(msgBuf, data);
                    // Before authentication, messages with any other id are dropped rather than
                    // forwarded.
                    default -> { }
                }
            } finally {
                msgBuf.release();
            }
        } catch (Exception e) {
            log.error("设备[{}]双向转发连接[{}]解析转发消息异常", link.getMobile(), remoteAddress, e);
        }
    }

    private void handle8100(ChannelHandlerContext ctx, ByteBuf msgBuf, byte[] data) {
        Body8100 body = new Body8100();
        body.decode(msgBuf);
        // A refused registration is forwarded with a callback that closes this connection; result
        // 0 stores the auth code under this destination id.
        if (body.getResult() != 0) {
            link.sendToDevice(data, future -> ctx.close());
            return;
        }

        link.putAuthCode(id, body.getAuthCode());
        link.sendToDevice(data);
    }

    private void handle8001(ByteBuf msgBuf, byte[] data) {
        Body8001 body = new Body8001();
        body.decode(msgBuf);
        // Any 0x8001 with result 0 sets the flag, whatever message it answers; the response itself
        // is forwarded whatever its result.
        if (body.getResult() == 0) {
            isAuth = true;
        }
        link.sendToDevice(data);
    }
}
