package com.gp.exception;

/**
 * The unchecked exception of abnormal states; a pattern's {} placeholders are filled from the params.
 */
public class AbnormalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AbnormalException(String pattern, Object... params) {
        super(BaseException.format(pattern, params));
    }

    public AbnormalException(Throwable cause) {
        super(cause);
    }
}
