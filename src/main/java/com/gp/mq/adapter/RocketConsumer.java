/*
 * Adapts a RocketMQ push consumer to IConsumer, with MQMesg objects serialized in the message
 * bodies. The constructor creates the client for a group name and a name server. subscribe adds a
 * topic and tag filter and records the handler for that topic. bind starts the client. Client
 * exceptions are rethrown as AbnormalException.
 */
package com.gp.mq.adapter;

import com.gp.exception.AbnormalException;
import com.gp.mq.IConsumer;
import com.gp.mq.MQMesg;
import com.gp.util.SerializeUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 基于RocketMQ的消费者
 *
 */
public class RocketConsumer implements IConsumer<MQMesg>{
    
    private String nameServer = "";
    private final String name;
    
    DefaultMQPushConsumer consumer = null;

    // each subscribed topic's handler: the listener hands a message to the handler of its topic
    private final Map<String, Consumer<MQMesg>> handlers = new ConcurrentHashMap<>();
    
    public RocketConsumer(String name, String nameServer) {
        this.name = name;
        this.nameServer = nameServer;
        this.consumer = new DefaultMQPushConsumer(name);
        this.consumer.setNamesrvAddr(nameServer);
    }

    /**
     * Updates both the stored field and the client's name server address.
     */
    public void setNameServer(String nameServer) {
        this.nameServer = nameServer;
        this.consumer.setNamesrvAddr(nameServer);
    }

    @Override
    public void bind() {
        try {
            this.consumer.start();
        }
        catch (MQClientException e) {
            throw new AbnormalException(e);
        }
    }

    @Override
    public void unbind() {
        this.consumer.shutdown();
    }

    @Override
    public void subscribe(String topic, String tag, Consumer<MQMesg> _consumer) {
        try {
            this.consumer.subscribe(topic, tag);
            // A second subscribe to the same topic replaces its handler, because the tag is not
            // part of the key.
            this.handlers.put(topic, _consumer);
            // Each call registers a new listener, and every listener reads the shared handlers
            // map. So whichever listener is in place routes every subscribed topic.
            this.consumer.registerMessageListener(new MessageListenerConcurrently() {
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> mesgs,
                        ConsumeConcurrentlyContext context) {
                    for(MessageExt mesg:mesgs) {
                        // The body is read as an MQMesg serialized by SerializeUtils, the same way
                        // RocketProducer.publish writes it.
                        MQMesg rcv = (MQMesg)SerializeUtils.deserialize(mesg.getBody());
                        // A topic with no recorded handler gives null here, and the call then
                        // throws.
                        handlers.get(mesg.getTopic()).accept(rcv);
                    }
                    // The whole batch is reported as consumed once every handler has returned
                    // without throwing.
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }

            });
        }
        catch (MQClientException e) {
            throw new AbnormalException(e);
        }
    }
}
