/*
 * Holds one lazily created, shared set of message queue clients keyed by strings. On first use the
 * constructor checks whether the RocketMQ push consumer class can be loaded. Only if it can does
 * it register one RocketConsumer under "rocketmq:consumer" and one RocketProducer under
 * "rocketmq:producer". The getters look up those fixed keys whatever type is passed in, and reject
 * the call when RocketMQ was not found.
 */
package com.gp.mq;

import com.google.common.base.Preconditions;
import com.gp.mq.adapter.RocketConsumer;
import com.gp.mq.adapter.RocketProducer;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQManager {
    
    static Logger LOGGER = LoggerFactory.getLogger(MQManager.class);
    
    private static MQManager instance;
    
    public static final String CONSUMER = "consumer";
    public static final String PRODUCER = "producer";
    public static final String TYPE_ROCKET = "rocketmq";
    
    Map<String, IConsumer> consumers = new HashMap<>();
    Map<String, IProducer> producers = new HashMap<>();
    
    private MQManager() {
        this.initial();
    }
    
    public static MQManager instance() {
        if(null == instance) {
            instance = new MQManager();
        }
        return instance;
    }
    
    private void initial() {
        this.initialRocketMQ();
    }
    
    private void initialRocketMQ() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("org.apache.rocketmq.client.consumer.DefaultMQPushConsumer");
        }
        catch(ClassNotFoundException e) {
            LOGGER.debug("rocketmq is not available.");
            return;
        }
        if(null != clazz) {
            // Both clients are built with an empty name and an empty name server and are not
            // started here. bind must be called on them before they send or receive.
            IConsumer<MQMesg> consumer = new RocketConsumer("", "");
            consumers.put("rocketmq:consumer", consumer);
            IProducer<SendResult> producer = new RocketProducer("", "");
            producers.put("rocketmq:producer", producer);
        }
    }
    
    /**
     * The type argument is not used; the RocketMQ producer is returned for any value.
     */
    public IProducer<?> getProducer(String type) {
        String pKey = "rocketmq:producer";
        // Throws IllegalArgumentException when the RocketMQ classes were absent at startup, since
        // nothing was registered then.
        Preconditions.checkArgument(producers.containsKey(pKey),"target producer["+pKey+"] not exist");
        return producers.get(pKey);
    }
    
    public IConsumer<?> getConsumer(String type) {
        String cKey = "rocketmq:consumer";
        Preconditions.checkArgument(consumers.containsKey(cKey),"target consumer["+cKey+"] not exist");
        return consumers.get("rocketmq:consumer");
    }
}
