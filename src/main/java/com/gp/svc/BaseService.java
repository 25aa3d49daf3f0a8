/*
 * Contract for services: an implementer supplies a JDBI context, and default methods add
 * access-level lookup, abort and assert helpers, small pair builders, and lookups of registered
 * actions and linkers through ActionManager. The abort helpers always throw a ServiceException
 * built from a message key plus optional format parameters and ValidateMessages. The exception's
 * message is logged at debug level first.
 */
package com.gp.svc;

import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.gp.common.GroupUsers;
import com.gp.common.KVPair;
import com.gp.common.ServiceContext;
import com.gp.common.TriPair;
import com.gp.db.JdbiContext;
import com.gp.exception.ServiceException;
import com.gp.info.Principal;
import com.gp.validate.ValidateMessage;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BaseService {
    
    final static int BASE_PRIORITY = 6000;
    
    JdbiContext getJdbiContext();
    
    default List<String> getAccessLevels(Principal princ) {
        // The UNCLASSIFIED constant is looked up by name and princ is not used. If the enum lacks
        // that constant, the method returns null.
        Optional<GroupUsers.Classification> lvl = Enums.getIfPresent(GroupUsers.Classification.class, "UNCLASSIFIED");
        if (lvl.isPresent()) {
            return GroupUsers.accessLevels(lvl.get());
        }
        return null;
    }
    
    default void abort(String patternKey, ValidateMessage vmesg, ValidateMessage... vmesgs) throws ServiceException {
        // The pattern key is used with an empty parameter array.
        ServiceException excp = new ServiceException(patternKey, new Object[0]);
        if (null != vmesg) {
            excp.addValidateMessage(vmesg);
        }
        if (null != vmesgs && vmesgs.length > 0) {
            // Extra messages go through a set, so duplicates collapse according to ValidateMessage
            // equality.
            excp.addValidateMessages(Sets.newHashSet(vmesgs));
        }
        Logger logger = LoggerFactory.getLogger(getClass());
        if (logger.isDebugEnabled()) {
            logger.debug("Abort invocation cos: {}", excp.getMessage());
        }
        throw excp;
    }
    
    default void abort(String patternKey, Object... msgsOrParams) throws ServiceException {
        Logger logger = LoggerFactory.getLogger(getClass());
        // The varargs are split: ValidateMessage items become validate messages, and everything
        // else stays as format parameters in order. For example, abort("k", 5, msgA, "x") throws
        // with params [5, "x"] and messages {msgA}.
        if (null != msgsOrParams && msgsOrParams.length != 0) {
            ServiceException excp;
            Set<ValidateMessage> msgs = Sets.newHashSet();
            List<Object> params = Lists.newArrayList(msgsOrParams);
            for (Object param : msgsOrParams) {
                if (param instanceof ValidateMessage) {
                    msgs.add((ValidateMessage) param);
                    // The param is typed Object, so remove(Object) runs; it drops the first equal
                    // element and keeps the others in order.
                    params.remove(param);
                }
            }
            if (params.size() == 0) {
                excp = new ServiceException(patternKey, new Object[0]);
            } else {
                excp = new ServiceException(patternKey, params.toArray());
            }
            if (msgs.size() > 0) {
                excp.addValidateMessages(msgs);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Abort with exception: {}", excp.getMessage());
            }
            throw excp;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Abort with exception: {}", patternKey);
        }
        // With no extra arguments the exception carries only the key.
        throw new ServiceException(patternKey, new Object[0]);
    }
    
    default void assertCheck(boolean cond, String patternKey, Object... msgsOrParams) throws ServiceException {
        if (!cond) {
            // Returns normally when cond is true.
            abort(patternKey, msgsOrParams);
        }
    }
    
    default void assertDebug(ServiceContext context, Object... msgsOrParams) throws ServiceException {
        // Throws only in a debug context, with the fixed key "excp.debug"; context must not be
        // null.
        if (context.isDebug()) {
            abort("excp.debug", msgsOrParams);
        }
    }
    
    default KVPair<String, Object> pair(String pk, Object pv) {
        return new KVPair<String, Object>(pk, pv);
    }
    
    default TriPair<String, Object, String> pair(String pk, String op, Object pv) {
        // The value takes the middle type slot and op is set as the right element, e.g.
        // pair("age", ">", 3) gives key age, value 3, right ">".
        TriPair<String, Object, String> p = TriPair.newPair(pk, pv);
        p.setRight(op);
        return p;
    }
    
    default <T extends LinkerSupport> T getLinkerService(Class<T> clazz) {
        // Delegates to the class-name lookup, so only an instance stored under clazz's name is
        // found.
        return ActionManager.getLinker(clazz);
    }
    
    default <T extends ActionSupport> T getActionService(Class<T> clazz) {
        return ActionManager.getAction(clazz);
    }
    
}
