/*
 * Runs the upstream side of a one-way forward for one device. When the connection to a destination
 * server opens, it logs in with the auth code already stored for this server id, or else it
 * registers using the device's stored register info. It then parses the server's replies until one
 * authenticates. A register reply (0x8100) with result 0 stores the returned code in the shared
 * Link and sends 0x0102. An auth reply (0x8001) with result 0 marks the channel ready, and any
 * other result registers again. Outgoing device 0x0102 messages have their auth code swapped for
 * this server's stored code.
 */
package com.zw.tool.forward.protocol.handler;

import com.zw.tool.forward.common.Link;
import com.zw.tool.forward.protocol.msg.Body0100;
import com.zw.tool.forward.protocol.msg.Body0102;
import com.zw.tool.forward.protocol.msg.Body0102V2019;
import com.zw.tool.forward.protocol.msg.Body8001;
import com.zw.tool.forward.protocol.msg.Body8100;
import com.zw.tool.forward.protocol.msg.Msg;
import com.zw.tool.forward.protocol.msg.MsgBody;
import com.zw.tool.forward.protocol.msg.MsgHead;
import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单向转发
 */
public class ProxyOneWayHandler extends ProxyMsgHandler {
    private static final Logger log = LoggerFactory.getLogger(ProxyOneWayHandler.class);
    
    /**
     * Key under which the shared Link keeps this server's auth code, destination version and
     * connection state.
     */
    private final Long id;
    /**
     * Set by a successful 0x8001 reply; from then on postRead only logs incoming data.
     */
    private boolean isAuth = false;
    
    public ProxyOneWayHandler(Long id, Link link) {
        this.id = id;
        this.link = link;
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        super.channelActive(ctx);
        log.info("设备[{}]建立单向转发连接[{}]", link.getMobile(), remoteAddress);
        Channel channel = ctx.channel();
        // The Link learns of the channel before any login message is written.
        link.serverConnected(id, channel);
        // A code saved from an earlier 0x8100 reply for this id skips registration on reconnect.
        byte[] authCode = link.getAuthCode(id);
        if (authCode != null) {
            // 存在鉴权码时使用存储的鉴权码
            send0x0102(channel, authCode);
            return;
        }
        // 发送服务器注册消息
        send0x0100(channel);
    }
    
    private void send0x0102(Channel channel, byte[] authCode) {
        MsgHead head = new MsgHead();
        head.setMsgId(0x0102);
        head.setMobile(link.getMobile());
        // "2013" sends a plain Body0102 with head type 0 and version 0. "2019" sends Body0102V2019
        // with the MsgHead defaults, type 1 and version 1. Any other version string sends nothing.
        switch (link.getDeviceVersion()) {
            case "2013":
                head.setType(0);
                head.setVersion(0);
                MsgBody body0102 = new Body0102(authCode);
                head.setBodySize(body0102.size());
                // With voidPromise no future is returned, so a failed write is not reported here.
                channel.writeAndFlush(new Msg(head, body0102), channel.voidPromise());
                break;
            case "2019":
                MsgBody body0102V2019 = new Body0102V2019(authCode);
                head.setBodySize(body0102V2019.size());
                channel.writeAndFlush(new Msg(head, body0102V2019), channel.voidPromise());
                break;
        }
    }
    
    private void send0x0100(Channel channel) {
        byte[] registerInfo = link.getRegisterInfo();
        // Without register info this connection has no way to log in, so it is closed instead of
        // left idle.
        if (registerInfo == null) {
            log.info("设备[{}]未保存注册信息, 关闭单向转发连接[{}]", link.getMobile(), remoteAddress);
            channel.close();
            return;
        }
        MsgBody body = new Body0100(registerInfo);
        MsgHead head = new MsgHead();
        head.setMsgId(0x0100);
        head.setMobile(link.getMobile());
        head.setBodySize(body.size());
        // For any version other than "2013" the head keeps the 2019 defaults, type 1 and version
        // 1.
        if (Objects.equals("2013", link.getDeviceVersion())) {
            head.setType(0);
            head.setVersion(0);
        }
        channel.writeAndFlush(new Msg(head, body), channel.voidPromise());
    }
    
    public void channelInactive(ChannelHandlerContext ctx) {
        // Clears this server's connection in the Link, so later channelActive calls start the
        // login again.
        link.serverDisconnected(id);
        log.info("设备[{}]单向转发连接[{}]断开", link.getMobile(), remoteAddress);
    }
    
    @Override
    protected void postRead(ChannelHandlerContext ctx, ByteBuf buf, byte[] data, String hex) {
        log.info("连接[{}]收到单向转发连接消息: {}", remoteAddress, hex);
        // After authentication the replies are not parsed at all.
        if (isAuth) {
            return;
        }
        try {
            ByteBuf msgBuf = buf.alloc().buffer(data.length);
            try {
                // 消息反转义
                T808DecodeUtils.unescape(msgBuf, data);
                // 解析消息头
                MsgHead head = new MsgHead();
                // Throws when the declared body length disagrees with the bytes left. The catch
                // below logs this, and the connection stays open.
                head.decode(msgBuf);
                // 设置目标服务器版本
                link.setDestVersion(id, head.getVersion());
                // 消息分支处理
                int msgId = head.getMsgId();
                // Only the register and auth replies move the login forward; every other id is
                // ignored.
                switch (msgId) {
                    case 0x8100:
                        handle8100(ctx.channel(), msgBuf);
                        break;
                    case 0x8001:
                        handle8001(ctx.channel(), msgBuf);
                        break;
                    default:
                        break;
                }
            } finally {
                // The unescaped copy is released whatever happens, so handlers must not keep it.
                msgBuf.release();
            }
        } catch (Exception e) {
            log.error("设备[{}]单向转发连接[{}]解析转发消息异常", link.getMobile(), remoteAddress, e);
        }
    }
    
    /**
     * 注册消息应答
     */
    private void handle8100(Channel channel, ByteBuf buf) {
        Body8100 body8100 = new Body8100();
        body8100.decode(buf);
        // A non-zero result leaves no auth code to read, so the connection is closed.
        if (body8100.getResult() != 0) {
            channel.close();
            return;
        }
        // 保存鉴权码
        byte[] authCode = body8100.getAuthCode();
        // Stored per server id, so the next channelActive sends 0x0102 directly instead of
        // registering.
        link.putAuthCode(id, authCode);
        // 发送鉴权请求
        send0x0102(channel, authCode);
    }
    
    /**
     * 鉴权回复
     */
    private void handle8001(Channel channel, ByteBuf buf) {
        Body8001 body8001 = new Body8001();
        body8001.decode(buf);
        // Result 0 completes the login. Any other result restarts from registration, and
        // send0x0100 closes the channel if the register info is gone.
        if (body8001.getResult() == 0) {
            isAuth = true;
            // 链接准备完成
            link.serverChannelReady(channel);
            
        } else {
            // 鉴权失败, 重新发送注册消息
            send0x0100(channel);
        }
    }
    
    @Override
    protected Msg preEncodeMsg(Msg msg) {
        MsgHead head = msg.getHead();
        MsgBody body = msg.getBody();
        int msgId = head.getMsgId();
        // Only auth messages are rewritten; every other message passes through as it is.
        switch (msgId) {
            case 0x0102:
                byte[] authCode = link.getAuthCode(id);
                // Without a stored code, the device's own auth code reaches the server unchanged.
                if (authCode == null) {
                    log.info("设备[{}]未保存鉴权信息, 单向转发连接不替换鉴权码", link.getMobile());
                    return msg;
                }
                // The device's message is written to every ready channel at once, so the code is
                // replaced in a copy of head and body. The cast relies on head type matching the
                // body class: type 0 carries Body0102, otherwise Body0102V2019.
                MsgHead newHead = head.copy(msgId, 0);
                // copy does not carry the serial number, so it is set here to keep the device's
                // value.
                newHead.setMsgSn(head.getMsgSn());
                if (head.getType() == 0) {
                    // A type 0 body holds nothing but the code, so a new Body0102 is enough.
                    return new Msg(newHead, new Body0102(authCode));
                }
                Body0102V2019 body0102V2019 = (Body0102V2019) body;
                Body0102V2019 newBody = new Body0102V2019(authCode);
                // IMEI and version come from the device's body, since only the code is replaced.
                newBody.setImei(body0102V2019.getImei());
                newBody.setVersion(body0102V2019.getVersion());
                return new Msg(newHead, newBody);
            default:
                return msg;
        }
    }
}
