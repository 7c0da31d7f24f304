package xin.alum.aim.socks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

/**
 * Socket客户端握手
 */
public interface SocksHandShake {
    /**
     * 协议字节之后的握手数据，返回false则关闭通道
     *
     * @param ch {@link Channel}
     * @param in {@link ByteBuf}
     * @return 是否允许连接
     */
    boolean onHandShake(Channel ch, ByteBuf in);
}
