/*
 * Splits a stream into bodies: for 00 00 00 05 plus five bytes, it strips the header and emits
 * those five bytes.
 */
package xin.alum.aim.coder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * 长度解码器：length(4) body，去掉长度头只留body
 */
public class LengthDecoder extends LengthFieldBasedFrameDecoder {
    public LengthDecoder() {
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
    }
}
