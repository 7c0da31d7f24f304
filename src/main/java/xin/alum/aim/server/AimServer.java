/*
 * Starts the Netty listening socket for AIM and blocks until it closes. run reads the port, thread
 * counts, SSL flag and idle times from AimProperties and builds epoll or NIO event loops. Each
 * accepted connection gets an optional TLS handler, a PortUnificationHandshake and an idle-state
 * timer. The calling thread stays inside run until the server channel closes, and then both event
 * loop groups are shut down.
 */
package xin.alum.aim.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ResourceLeakDetector;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import xin.alum.aim.config.AimProperties;
import xin.alum.aim.constant.AIMConstant;

/**
 * AIM IM 长连接服务
 */
public final class AimServer {

    private static final InternalLogger logger = InternalLoggerFactory.getInstance(AimServer.class);


    /**
     * 启动AIM服务
     * @param aimProperties AIM配置
     */
    @SneakyThrows
    public static void run(AimProperties aimProperties) {
        // When the server is disabled, nothing is bound and no event loop threads are created, so
        // the call returns at once.
        if(!aimProperties.isEnable()){
            logger.warn("{}服务已关闭,如需启用,请AimProperties的enable参数", AIMConstant.PROJECT_NAME);
            return;
        }
        System.setProperty("org.jboss.netty.epollBugWorkaround", "true");
        final int inetPort = aimProperties.getPort();
        final ServerBootstrap serverBootstrap = new ServerBootstrap();
        // Epoll.isAvailable() is checked for both groups and for the channel class; an epoll
        // channel only registers with an epoll loop, so the three choices must agree.
        final EventLoopGroup parentGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(aimProperties.getThreads().getParent()) : new NioEventLoopGroup(aimProperties.getThreads().getParent());
        // The child group runs the I/O of accepted connections, while the parent group only
        // accepts them.
        final EventLoopGroup childGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(aimProperties.getThreads().getChild()) : new NioEventLoopGroup(aimProperties.getThreads().getChild());

        try {
            // option applies to the listening socket, and childOption applies to each accepted
            // connection.
            serverBootstrap.group(parentGroup, childGroup)
                    .option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator())
                    .channel(Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws CertificateException, SSLException {
                            // With ssl on, every new connection generates its own self-signed
                            // certificate and SSL context; the TLS handler goes first so that
                            // later handlers see plaintext.
                            if (aimProperties.isSsl()) {
                                SelfSignedCertificate ssc = new SelfSignedCertificate();
                                SslContext sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
                                ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                            }
                            ch.pipeline().addLast(new PortUnificationHandshake());
                            // Times are in seconds, and Netty treats zero as disabled for that
                            // kind of idleness; the handler only emits idle events for the rest of
                            // the pipeline to act on.
                            ch.pipeline().addLast(new IdleStateHandler(aimProperties.getIdle().getReaderTime(), aimProperties.getIdle().getWriterTime(), aimProperties.getIdle().getAllTime(), TimeUnit.SECONDS));
                        }
                    })
                    .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(AIMConstant.WRITE_BUFFER_LOW_WATER_MARK, AIMConstant.WRITE_BUFFER_HIGH_WATER_MARK))
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.SO_SNDBUF, 1024 * 1024)
                    .childOption(ChannelOption.TCP_NODELAY, true);
            // The leak detector level applies to the whole process and is set before bind, so it
            // covers the buffers of every connection.
            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
            // sync() throws if the port cannot be bound, and that exception reaches the catch
            // block.
            ChannelFuture future = serverBootstrap.bind(inetPort).sync();
            // The new future has already succeeded, so the listener runs immediately, after bind
            // has completed.
            future.channel().newSucceededFuture().addListener(f -> {
                logger.info("{} 服务启动成功,端口号为 {}.", AIMConstant.PROJECT_NAME, inetPort);
                logger.info("\n* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n*                                                                                   *\n*                               Welcome to {}.                                     *\n*                                                                                   *\n*            If you have any questions, please contact us help@im.example.          *\n*                                                                                   *\n* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n", AIMConstant.PROJECT_NAME);
            });
            // Blocks the calling thread until the server channel is closed; run only returns after
            // that.
            future.channel().closeFuture().sync();
        } catch (Exception e) {
            // Errors are printed and rethrown to the caller. The finally block shuts down both
            // groups.
            e.printStackTrace();
            throw e;
        } finally {
            // shutdownGracefully returns without waiting, so threads may still be stopping when
            // run exits.
            parentGroup.shutdownGracefully();
            childGroup.shutdownGracefully();
        }
    }

    private AimServer() {
        // Throwing here stops even reflective construction from producing an instance.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
