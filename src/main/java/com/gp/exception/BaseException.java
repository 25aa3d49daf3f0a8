/*
 * Checked exception whose pattern constructors fill "{}" placeholders from the params in order
 * through slf4j's MessageFormatter; format is package-visible, so AbnormalException builds its
 * messages the same way.
 */
package com.gp.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * The checked base exception; a pattern's {} placeholders are filled from the params in order.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(String pattern, Object[] params) {
        super(format(pattern, params));
    }

    public BaseException(Throwable cause, String pattern, Object[] params) {
        super(format(pattern, params), cause);
    }

    static String format(String pattern, Object[] params) {
        // Params beyond the placeholders do not appear in the text.
        return MessageFormatter.arrayFormat(pattern, params).getMessage();
    }
}
