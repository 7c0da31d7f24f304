/*
 * Reads the length at offset 4, so a 10-byte body makes an 18-byte frame, which is passed on as 14
 * bytes.
 */
package xin.alum.aim.coder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * TLV解码器：type(4) length(4) body，去掉type留给LengthDecoder
 */
public class TagDecoder extends LengthFieldBasedFrameDecoder {
    public TagDecoder() {
        super(Integer.MAX_VALUE, 4, 4, 0, 4);
    }
}
