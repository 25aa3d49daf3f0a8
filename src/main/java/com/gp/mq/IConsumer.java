/*
 * Contract for a message consumer that is started, stopped and given a handler for each topic and
 * tag.
 */
package com.gp.mq;

import java.util.function.Consumer;

/**
 * 消息消费者
 *
 */
public interface IConsumer<R> {
    
    public void bind();
    
    public void unbind();
    
    public void subscribe(String topic,String tag,Consumer<MQMesg> consumer);

}
