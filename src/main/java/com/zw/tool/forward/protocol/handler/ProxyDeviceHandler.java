/*
 * Handles one device connection accepted on the proxy port. Each frame is unescaped and its header
 * decoded. The first frame binds the connection to the Link for the header's mobile number, and
 * the connection is closed when no such link exists. Every frame then refreshes the link's device
 * channel and version. Registration (0x0100) and authentication (0x0102) may open connections to
 * all destinations through connectAll, while every other message goes to the servers as the raw
 * frame.
 */
package com.zw.tool.forward.protocol.handler;

import com.zw.tool.forward.common.LinkManager;
import com.zw.tool.forward.protocol.msg.Body0100;
import com.zw.tool.forward.protocol.msg.Body0102;
import com.zw.tool.forward.protocol.msg.Body0102V2019;
import com.zw.tool.forward.protocol.msg.Body8001;
import com.zw.tool.forward.protocol.msg.Msg;
import com.zw.tool.forward.protocol.msg.MsgBody;
import com.zw.tool.forward.protocol.msg.MsgHead;
import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyDeviceHandler extends ProxyMsgHandler {
    private static final Logger log = LoggerFactory.getLogger(ProxyDeviceHandler.class);

    private final LinkManager linkManager;

    public ProxyDeviceHandler(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // link is null when the connection closed before any frame named a known device.
        if (link != null) {
            link.deviceDisconnected();
            log.info("设备[{}]连接[{}]断开", link.getMobile(), remoteAddress);
            return;
        }

        log.info("设备连接[{}]断开", remoteAddress);
    }

    @Override
    protected void postRead(ChannelHandlerContext ctx, ByteBuf buf, byte[] data, String hex) {
        log.info("连接[{}]收到设备消息: {}", remoteAddress, hex);

        ByteBuf msgBuf = buf.alloc().buffer(data.length);
        try {
            T808DecodeUtils.unescape(msgBuf, data);
            MsgHead head = new MsgHead();
            head.decode(msgBuf);

            // The lookup runs only while no link is bound; later frames keep the first link
            // whatever number their header carries.
            if (link == null) {
                link = linkManager.getLink(head.getMobile());
            }
            if (link == null) {
                ctx.close();
                log.info("设备[{}]不存在, 关闭设备连接[{}]",
                        head.getMobile(), remoteAddress);
                return;
            }
            link.setDeviceChannel(ctx.channel());
            link.setDeviceVersion(head.getVersion());

            switch (head.getMsgId()) {
                case 0x0100 -> handle0100(msgBuf, data);
                case 0x0102 -> handle0102(head, msgBuf);
                default -> link.sendToServer(data);
            }
        } catch (Exception e) {
            // Decode errors are logged and the frame dropped; the connection stays open.
            log.error("设备连接[{}]解析转发消息异常", remoteAddress, e);
        } finally {
            msgBuf.release();
        }
    }

    private void handle0100(ByteBuf msgBuf, byte[] data) {
        Body0100 body = new Body0100();
        body.decode(msgBuf);
        link.setRegisterInfo(body.getRegisterInfo());

        // With a two-way connection already up, the registration is relayed over it; otherwise
        // connectAll is given the raw frame.
        if (link.getBiChannel() != null) {
            link.sendToServer(data);
        } else {
            link.connectAll(data);
        }
    }

    private void handle0102(MsgHead head, ByteBuf msgBuf) {
        // Without a cached registration the proxy answers the device itself with a general
        // response of result 1 to this message's serial number and id, and forwards nothing.
        if (link.getRegisterInfo() == null) {
            Body8001 body = new Body8001(head.getMsgSn(), head.getMsgId(), 1);
            MsgHead newHead = head.copy(0x8001, body.size());
            link.sendToDevice(new Msg(newHead, body));
            log.info("设备[{}]未缓存注册信息, 应答鉴权失败", link.getMobile());
            return;
        }

        MsgBody msgBody;
        // Header type 0 selects the Body0102 layout, any other value Body0102V2019.
        if (head.getType() == 0) {
            msgBody = new Body0102();
        } else {
            msgBody = new Body0102V2019();
        }
        msgBody.decode(msgBuf);
        // Unlike other messages, authentication is passed on as a decoded Msg that reuses the
        // device's header, not as the raw frame.
        Msg msg = new Msg(head, msgBody);
        if (link.getBiChannel() != null) {
            link.sendToServer(msg);
        } else {
            link.connectAll(msg);
        }
    }
}
