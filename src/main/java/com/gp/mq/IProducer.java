/*
 * Contract for a message producer whose publish sends a message under a subject and tag and
 * returns a future.
 */
package com.gp.mq;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * 消息生产者
 *
 */
public interface IProducer<R> {
    
    public void bind();
    
    public void unbind();
    
    public ListenableFuture<R> publish(String subject,String tag,MQMesg mesg);

}
