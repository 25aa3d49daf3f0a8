/*
 * Checked service failure that can collect validate messages alongside its text; the set keeps
 * insertion order and drops equal duplicates.
 */
package com.gp.exception;

import com.google.common.collect.Sets;
import com.gp.validate.ValidateMessage;

import java.util.Collection;
import java.util.Set;

/**
 * The exception of service calls, it carries the validate messages of the failure.
 */
public class ServiceException extends BaseException {

    private static final long serialVersionUID = 1L;

    private final Set<ValidateMessage> validateMessages = Sets.newLinkedHashSet();

    public ServiceException(String patternKey, Object[] params) {
        super(patternKey, params);
    }

    public ServiceException(Throwable cause) {
        // Takes the cause's message as its own, which is null when the cause has none.
        super(cause.getMessage(), cause);
    }

    public void addValidateMessage(ValidateMessage message) {
        validateMessages.add(message);
    }

    public void addValidateMessages(Collection<ValidateMessage> messages) {
        validateMessages.addAll(messages);
    }

    public Set<ValidateMessage> getValidateMessages() {
        // Returns the live set, so changes made by the caller show up in the exception.
        return validateMessages;
    }
}
