/*
 * Pairs a recipient string with one transportable payload; the tests read it back from JSON as
 * Pusher<Reply>.
 */
package xin.alum.aim.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 集群转发的消息：接收方及其数据
 *
 * @param <T> 传输消息类型
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pusher<T extends Transportable> {
    private String recipient;
    private T data;
}
