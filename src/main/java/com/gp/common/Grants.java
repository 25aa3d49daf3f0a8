/*
 * Groups the enums for endpoint kinds, check results, field data types and filter operators; it
 * holds constants only.
 */
package com.gp.common;

public class Grants {

   static public enum Endpoint {
      PAGE, API;
   }

   static public enum CheckState {
      REJECT, PASS, GRANT;
   }

   static public enum DataType {
      STRING, LIST, DATE, CHECK, RADIO, NUMBER;
   }

   static public enum FilterOP {
      EQ, NEQ, GT, GTE, LT, LTE, IN, NIN, LK, NLK
   }

}
