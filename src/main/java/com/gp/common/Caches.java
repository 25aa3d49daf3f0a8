/*
 * Names of the application's caches and their time-to-live values; each TTL is 5 * 60 = 300, noted
 * as five minutes, and IM_CHAT has no TTL constant here.
 */
package com.gp.common;

public class Caches {

   public static final String FILE_CACHE = "FILE";
   public static final String SYS_OPT_CACHE = "SYS_OPT";
   public static final String DICT_CACHE = "DICT";
   public static final String IM_CHAT_CACHE = "IM_CHAT";
   public static final String EXTRA_CACHE = "EXTRA";

   public static final long FILE_CACHE_TTL = 5 * 60; // 5min
   public static final long SYS_OPT_CACHE_TTL = 5 * 60; // 5min
   public static final long DICT_CACHE_TTL = 5 * 60; // 5min
   public static final long EXTRA_CACHE_TTL = 5 * 60; // 5min
}
