/*
 * Reuses Sent's key and data but reports the message type code and serializes into MessageProto
 * instead of SentProto.
 */
package xin.alum.aim.model;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.model.proto.MessageProto;

/**
 * 服务端推送的消息，内容同{@link Sent}
 */
public class Message extends Sent {

    @Override
    public int getType() {
        return AIMConstant.DATA_TYPE_MESSAGE;
    }

    @Override
    public MessageProto.Model toBuilder() {
        return MessageProto.Model.newBuilder().setKey(getKey()).setTimestamp(getTimestamp()).putAllData(getData()).build();
    }
}
