package com.gp.util;

/**
 * The number helpers of commons-lang3 (toLong, isParsable, isDigits...) under the project's package.
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {
}
