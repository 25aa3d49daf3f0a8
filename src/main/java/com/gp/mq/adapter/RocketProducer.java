/*
 * Adapts a RocketMQ producer to IProducer. publish serializes an MQMesg with SerializeUtils into a
 * Message body and sends it synchronously. The constructor creates the client, and bind must start
 * it before publish is used.
 */
package com.gp.mq.adapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gp.exception.AbnormalException;
import com.gp.mq.IProducer;
import com.gp.mq.MQMesg;
import com.gp.util.SerializeUtils;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;

public class RocketProducer implements IProducer{
    
    private String nameServer = "";
    private final String name;
    
    DefaultMQProducer producer = null;
    
    public RocketProducer(String name, String nameServer) {
        this.name = name;
        this.nameServer = nameServer;
        this.producer = new DefaultMQProducer(name);
        this.producer.setNamesrvAddr(nameServer);
    }

    public void setNameServer(String nameServer) {
        this.nameServer = nameServer;
        this.producer.setNamesrvAddr(nameServer);
    }

    @Override
    public void bind() {
        try {
            this.producer.start();
        }
        catch (MQClientException e) {
            throw new AbnormalException(e);
        }
    }

    @Override
    public void unbind() {
        this.producer.shutdown();
    }

    @Override
    public ListenableFuture publish(String topic, String tag, MQMesg mesg) {
        // The send finishes before the method returns, so the future is already complete and holds
        // either the SendResult or the thrown exception.
        SettableFuture<Object> settableFuture = SettableFuture.create();
        // Serialization runs outside the try, so its errors propagate to the caller instead of
        // going into the future.
        byte[] data = SerializeUtils.serialize(mesg);
        Message msg = new Message(topic, tag, data);
        try {
            settableFuture.set(producer.send(msg));
        }
        catch(Exception e) {
            settableFuture.setException(e);
        }
        return settableFuture;
    }

}
