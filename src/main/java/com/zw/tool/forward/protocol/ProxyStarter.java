/*
 * Starts the listening proxy port and opens outbound connections, all through one static
 * TCPExecutor whose event loops they share. Each pipeline, inbound or outbound, first splits the
 * stream at 0x7e flag bytes with frames capped at 2048 bytes. It then hands each frame to a
 * role-specific handler: ProxyDeviceHandler for connections accepted on the port,
 * ProxyBiWayHandler for a two-way destination, ProxyOneWayHandler for a one-way destination.
 * stopServer stops the shared event loops and swaps in a fresh executor.
 */
package com.zw.tool.forward.protocol;

import com.zw.tool.forward.common.Link;
import com.zw.tool.forward.common.LinkManager;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.protocol.handler.ProxyBiWayHandler;
import com.zw.tool.forward.protocol.handler.ProxyDeviceHandler;
import com.zw.tool.forward.protocol.handler.ProxyOneWayHandler;
import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ProxyStarter {
    private static final Logger log = LoggerFactory.getLogger(ProxyStarter.class);

    /**
     * Single-byte delimiter shared by every frame decoder built here; the decoder drops it from
     * each frame, which is why ProxyMsgHandler adds 0x7e back at both ends.
     */
    public final static ByteBuf TAG_BUF = Unpooled.wrappedBuffer(new byte[]{T808DecodeUtils.T808_MSG_TAG});
    /**
     * Static and non-final so stopServer can replace it; the static client starters always use
     * whichever instance is current.
     */
    private static TCPExecutor tcpExecutor = new TCPExecutor();

    @Value("${proxy.port}")
    private int proxyPort;
    private final LinkManager linkManager;
    private boolean serverStarted = false;

    public ProxyStarter(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    public boolean isServerStarted() {
        return serverStarted;
    }

    public boolean startServer() {
        final ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // A frame longer than 2048 bytes before the next 0x7e makes the decoder raise an
                // error instead of passing the frame on; that error is not an IOException, so
                // ProxyMsgHandler.exceptionCaught only logs it.
                channel.pipeline()
                        // 以7e分隔的消息，最大2048字节
                        .addLast(new DelimiterBasedFrameDecoder(2048, TAG_BUF))
                        .addLast(new ProxyDeviceHandler(linkManager));
            }
        };
        try {
            Channel channel = tcpExecutor.startServer(proxyPort, channelInitializer);
            // TCPExecutor.startServer reports a failed bind by returning null, so the flag is true
            // only after a successful bind.
            serverStarted = channel != null;
            return serverStarted;
        } catch (Exception e) {
            log.error("转发服务端启动失败", e);
            return false;
        }

    }

    public static boolean startBiClient(Link link, DestinationDTO dto,
                                        Object initMsg, Runnable successor) {
        final ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                channel.pipeline()
                        // 以7e分隔的消息，最大2048字节
                        .addLast(new DelimiterBasedFrameDecoder(2048, TAG_BUF))
                        .addLast(new ProxyBiWayHandler(dto.getId(), link, initMsg));
            }
        };
        try {
            // The connect runs asynchronously, so true means the attempt was started, not that the
            // connection is up; successor runs only after a successful connect.
            tcpExecutor.startClient(dto.getAddress(), dto.getPort(), channelInitializer, successor);
            return true;
        } catch (Exception e) {
            log.error("转发客户端连接失败", e);
            return false;
        }
    }

    public static void startMonoClient(Link link, DestinationDTO dto) {
        final ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                channel.pipeline()
                        // 以7e分隔的消息，最大2048字节
                        .addLast(new DelimiterBasedFrameDecoder(2048, TAG_BUF))
                        .addLast(new ProxyOneWayHandler(dto.getId(), link));
            }
        };
        try {
            // No successor is passed, so nothing runs after this connect completes.
            tcpExecutor.startClient(dto.getAddress(), dto.getPort(), channelInitializer, null);
        } catch (Exception e) {
            log.error("转发客户端连接失败", e);
        }
    }

    @PreDestroy
    public void stopServer() {
        tcpExecutor.shutdown();
        // The fresh executor lets the server and clients start again after a shutdown, and
        // clearing the flag keeps isServerStarted in step with it.
        tcpExecutor = new TCPExecutor();
        serverStarted = false;
    }
}
