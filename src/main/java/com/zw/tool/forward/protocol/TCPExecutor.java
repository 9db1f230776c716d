/*
 * Wraps Netty's boss and worker event loop groups, picking native epoll when the platform supports
 * it and NIO otherwise, and uses them to bind a server port or open client connections. The worker
 * group is shared, so children accepted by the server and outbound clients run on the same
 * threads. Callers supply the pipeline through a ChannelInitializer. After shutdown the groups no
 * longer accept new channels, so the instance has to be replaced before anything else is started.
 */
package com.zw.tool.forward.protocol;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(TCPExecutor.class);

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;

    TCPExecutor() {
        if (Epoll.isAvailable()) {
            bossGroup = new EpollEventLoopGroup(1);
            // Worker threads are twice the processor count with a floor of two processors: 8
            // processors give 16 threads, a single processor gives 4.
            workerGroup = new EpollEventLoopGroup(2 * Math.max(2, Runtime.getRuntime().availableProcessors()));
        } else {
            bossGroup = new NioEventLoopGroup(1);
            workerGroup = new NioEventLoopGroup(2 * Math.max(2, Runtime.getRuntime().availableProcessors()));
        }
    }

    public Channel startServer(int port, ChannelInitializer<SocketChannel> channelInitializer) {
        final ServerBootstrap server = new ServerBootstrap();
        // The channel class must match the event loop group type, so the same epoll check is
        // repeated here.
        if (Epoll.isAvailable()) {
            server.channel(EpollServerSocketChannel.class);
        } else {
            server.channel(NioServerSocketChannel.class);
        }
        try {
            // Accepted children get pooled buffers, an adaptive receive size between 64 and 65536
            // bytes starting at 1024, 1 MiB socket buffers and Nagle disabled; the water mark
            // makes a child unwritable once more than 64 KiB is queued for writing and writable
            // again below 32 KiB.
            server.group(bossGroup, workerGroup)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(64, 1024, 65536))
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.SO_SNDBUF, 1024 * 1024)
                    .childOption(ChannelOption.SO_RCVBUF, 1024 * 1024)
                    .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK,
                            new WriteBufferWaterMark(32 * 1024, 64 * 1024))
                    .childHandler(channelInitializer);

            // sync blocks the caller until the bind finishes and rethrows a bind failure, which
            // the catch below turns into a null return.
            final ChannelFuture channelFuture = server.bind(port)
                    .addListener((f) ->
                            LOG.info("Server has started with port={} successfully", port))
                    .sync();
            if (!channelFuture.isSuccess()) {
                return null;
            }
            return channelFuture.channel();
        } catch (Exception ex) {
            LOG.error("TCP server failed to startServer, port: {}",
                    port, ex);
            return null;
        }
    }

    public void startClient(String host, int port, ChannelInitializer<SocketChannel> channelInitializer,
                            Runnable successor) {
        final Bootstrap client = new Bootstrap();
        if (Epoll.isAvailable()) {
            client.channel(EpollSocketChannel.class);
        } else {
            client.channel(NioSocketChannel.class);
        }
        // Clients share the worker group, wait at most 1000 ms for the connect and, unlike server
        // children, keep Nagle's algorithm on.
        client.group(workerGroup)
                .handler(channelInitializer)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.TCP_NODELAY, false)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000);

        try {
            // connect returns at once and the listener runs later, when the attempt completes, so
            // this method never waits for the connection.
            client.connect(host, port).addListener((f) -> {
                Throwable ex = f.cause();
                if (ex != null) {
                    throw new Exception(ex);
                }
                // successor runs only on a successful connect; a failed attempt with a cause
                // leaves the listener through the throw above, one without a cause through this
                // return.
                if (!f.isSuccess()) {
                    LOG.error("Failed to connect to {}:{}, no exception.", host, port);
                    return;
                }

                if (successor != null) {
                    successor.run();
                }
            });
        } catch (Exception e) {
            LOG.error("Failed to connect to {}:{}", host, port, e);
        }
    }

    /**
     * Returns without waiting for either group to terminate.
     */
    public void shutdown() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
