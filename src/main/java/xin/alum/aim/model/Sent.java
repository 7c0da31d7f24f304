/*
 * Models a client message as a key and a string data map, serializing into SentProto with the
 * inherited timestamp; Message extends it with another type code.
 */
package xin.alum.aim.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.protobuf.MessageLite;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.model.proto.SentProto;

/**
 * 客户端发出的消息
 */
@Getter
@Setter
public class Sent extends Transportable {
    private String key;
    private Map<String, String> data = new HashMap<>();

    public void putAll(Map<String, String> map) {
        // data starts as an empty map, so putAll merges into it and a later key overwrites an
        // earlier one.
        data.putAll(map);
    }

    @Override
    public int getType() {
        return AIMConstant.DATA_TYPE_SENT;
    }

    @JsonIgnore
    @Override
    public byte[] getBody() {
        return toBuilder().toByteArray();
    }

    @Override
    public MessageLite toBuilder() {
        return SentProto.Model.newBuilder().setKey(key).setTimestamp(getTimestamp()).putAllData(data).build();
    }
}
