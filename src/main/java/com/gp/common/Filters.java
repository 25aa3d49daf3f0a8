/*
 * Reads typed values out of a request parameter map whose values are loose objects, and builds a
 * PageQuery from its paging and ordering keys. Most getters return null when the map is null or
 * the key is empty, then convert the raw value through InfoCopier.cast. The string ALL in a filter
 * reads as an empty filter, and BLANK marks values that filterClean turns into null. Every method
 * is static and keeps no state; only filterClean and the Set form of filterKeys change their
 * argument.
 */
package com.gp.common;

import com.google.common.base.Enums;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.gp.info.InfoCopier;
import com.gp.paging.PageQuery;
import com.gp.util.NumberUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Filters {

   static public final String LANG_EN_US = "en_US";
   static public final String LANG_FR_FR = "fr_FR";
   static public final String LANG_ZH_CN = "zh_CN";
   static public final String LANG_DE_DE = "de_DE";
   static public final String LANG_RU_RU = "ru_RU";

   public static final String[] LANGUAGES = new String[] { Filters.LANG_EN_US, Filters.LANG_FR_FR,
         Filters.LANG_ZH_CN, Filters.LANG_DE_DE, Filters.LANG_RU_RU };

   static public final String ALL = "ALL";
   static public final String BLANK = "BLANK";

   static public final String ORDER = "order";

   /**
    * Alias arrays: filterPageQuery accepts any key in an array for the same setting.
    */
   static public final String[] ORDER_BY = { "orderBy", "order_by" };
   static public final String[] PAGE_SIZE = { "pageSize", "page_size" };
   static public final String[] PAGE_NUM = { "page", "pageNumber", "page_number" };

   static public final String TRACE = "trace";
   static public final String TOKEN = "token";
   static public final String AUDIENCE = "audience";
   static public final String DEVICE = "device";
   static public final String SUBJECT = "subject";

   /**
    * Matching ignores case, so all or All also yield an empty string instead of the sentinel; null
    * passes through unchanged.
    */
   public static String filterAll(String filterOpt) {
      if (Objects.nonNull(filterOpt) && ALL.equalsIgnoreCase(filterOpt)) {
         return "";
      }
      return filterOpt;
   }

   /**
    * Each setting is looked up by its aliases; when several aliases are present, the map's
    * iteration order decides which value is used.
    */
   public static PageQuery filterPageQuery(Map<String, Object> parameters) {
      if (Objects.isNull(parameters) || parameters.isEmpty()) {
         return null;
      }
      Optional<Map.Entry<String, Object>> opt;
      String pageSize = null;
      List<String> sizeKeys = Arrays.asList(PAGE_SIZE);
      opt = parameters.entrySet().stream().filter(entry -> sizeKeys.contains(entry.getKey()))
            .findFirst();
      if (opt.isPresent()) {
         pageSize = InfoCopier.cast(opt.get().getValue(), String.class);
      }

      String pageNumber = null;
      List<String> numKeys = Arrays.asList(PAGE_NUM);
      opt = parameters.entrySet().stream().filter(entry -> numKeys.contains(entry.getKey()))
            .findFirst();
      if (opt.isPresent()) {
         pageNumber = InfoCopier.cast(opt.get().getValue(), String.class);
      }

      PageQuery pquery = null;
      // Without a page number the default PageQuery is used and any page size is ignored;
      // otherwise unparsable or non-positive values fall back to size 15 and page 1, e.g. page 3
      // with pageSize abc gives PageQuery(15, 3).
      if (Strings.isNullOrEmpty(pageNumber)) {
         pquery = new PageQuery();
      } else {
         Integer pSize = Ints.tryParse(Strings.nullToEmpty(pageSize));
         Integer pNum = Ints.tryParse(Strings.nullToEmpty(pageNumber));
         pquery = new PageQuery( //
               (pSize != null && pSize > 0) ? pSize : 15, //
               (pNum != null && pNum > 0) ? pNum : 1);
      }

      Object orderBy = null;
      List<String> optkeys = Arrays.asList(ORDER_BY);
      opt = parameters.entrySet().stream().filter(entry -> optkeys.contains(entry.getKey()))
            .findFirst();
      if (opt.isPresent()) {
         orderBy = opt.get().getValue();
         // A list value has its null and empty entries dropped; any other non-null value is cast
         // to String, so a value of another type fails with ClassCastException.
         if (orderBy instanceof List) {
            List<String> items = (List<String>) orderBy;
            items = items.stream().filter((o) -> !Strings.isNullOrEmpty(o))
                  .collect(Collectors.toList());
            pquery.setOrderBy(items);
         } else if ((null != orderBy && !Strings.isNullOrEmpty((String) orderBy))) {
            pquery.setOrderBy((String) orderBy);
         }
      }

      String order = InfoCopier.cast(parameters.get(ORDER), String.class);
      if (!Strings.isNullOrEmpty(order)) {
         pquery.setOrder(order);
      }
      // Returns null rather than a query when the built query reports neither ordering nor paging.
      return (!pquery.isOrderable() && !pquery.isPageable()) ? null : pquery;
   }

   /**
    * Changes the map in place: every key stays, and only values equal to BLANK become null.
    */
   public static void filterClean(Map<String, Object> params) {
      if (null == params) {
         return;
      }
      params.replaceAll((key, val) -> {
         return Objects.equals(val, BLANK) ? null : val;
      });
   }

   /**
    * Returns the given keys that the map contains, as a set, so duplicate keys collapse; a null
    * map or no keys give null.
    */
   public static Collection<String> filterKeys(Map<String, Object> params, String... keys) {
      if (null == params || null == keys || keys.length == 0) {
         return null;
      }
      return Stream.of(keys).filter(k -> params.containsKey(k)).collect(Collectors.toSet());
   }

   public static String filterAll(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      String filterOpt = InfoCopier.cast(params.get(prop), String.class);
      return filterAll(filterOpt);
   }

   /**
    * Unlike filterAll, a missing value comes back as an empty string, not null.
    */
   public static String filterString(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return Strings.nullToEmpty(InfoCopier.cast(params.get(prop), String.class));
   }

   /**
    * Does not check prop; a null value gives the default, but a null map still gives null.
    */
   public static String filterString(Map<String, Object> params, String prop, String dftVal) {
      if (null == params) {
         return null;
      }
      if (null == params.get(prop)) {
         return dftVal;
      }
      return InfoCopier.cast(params.get(prop), String.class);
   }

   /**
    * See castToBool for which strings map to true, false or null.
    */
   public static Boolean filterBoolean(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return castToBool(params.get(prop));
   }

   /**
    * Conversion to the numeric type here and in the getters below is left to InfoCopier.cast.
    */
   public static Integer filterInt(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return InfoCopier.cast(params.get(prop), Integer.class);
   }

   public static Long filterLong(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return InfoCopier.cast(params.get(prop), Long.class);
   }

   public static Double filterDouble(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return InfoCopier.cast(params.get(prop), Double.class);
   }

   public static Short filterShort(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return InfoCopier.cast(params.get(prop), Short.class);
   }

   public static Float filterFloat(Map<String, Object> params, String prop) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      return InfoCopier.cast(params.get(prop), Float.class);
   }

   /**
    * The stored value must be a List or the cast fails; the result is a lazy Guava view that runs
    * InfoCopier.cast on an element at each access, so later changes to the source list show
    * through.
    */
   public static <T> List<T> filterList(Map<String, Object> params, String prop, Class<T> clazz) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      List<Object> froms;
      froms = (List<Object>) params.get(prop);
      if (null == froms) {
         return null;
      }
      return Lists.transform(froms, f -> InfoCopier.cast(f, clazz));
   }

   public static List<Object> filterList(Map<String, Object> params, String prop) {
      return filterList(params, prop, Object.class);
   }

   /**
    * Guava Enums.getIfPresent matches the exact constant name, so case must agree; an unknown name
    * gives null.
    */
   public static <T extends Enum<T>> T filterEnum(Map<String, Object> params, String prop,
         Class<T> enumClazz) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      String val = InfoCopier.cast(params.get(prop), String.class);
      if (val == null) {
         return null;
      }
      return Enums.getIfPresent(enumClazz, val).orNull();
   }

   /**
    * The raw value is cast to String, so a non-string value fails; a missing value is not handled
    * apart, as NumberUtils.toLong gets 0L as its fallback and the result still goes to
    * IdKeys.getInfoId.
    */
   public static InfoId filterInfoId(Map<String, Object> params, String prop, Identifier idf) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      Long id = NumberUtils.toLong((String) params.get(prop), 0L);
      return IdKeys.getInfoId(idf, id);
   }

   /**
    * Text that NumberUtils.isParsable accepts is read as milliseconds since the epoch; other text
    * is parsed with the pattern, and a parse failure prints the stack trace and returns null.
    */
   public static Date filterDate(Map<String, Object> params, String prop, String dateFormat) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      String dateStr = Strings.nullToEmpty(InfoCopier.cast(params.get(prop), String.class));

      if (Strings.isNullOrEmpty(dateStr)) {
         return null;
      }
      try {
         if (NumberUtils.isParsable(dateStr)) {
            return new Date(NumberUtils.toLong(dateStr));
         } else {
            // A new SimpleDateFormat per call, so no formatter instance is shared between threads.
            SimpleDateFormat parser = new SimpleDateFormat(dateFormat);
            return parser.parse(dateStr);
         }
      } catch (ParseException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Works like the form above, but the zone applies only to pattern parsing; epoch milliseconds
    * do not depend on it.
    */
   public static Date filterDate(Map<String, Object> params, String prop, String dateFormat,
         ZoneId timeZone) {
      if (Objects.isNull(params) || Strings.isNullOrEmpty(prop)) {
         return null;
      }
      String dateStr = Strings.nullToEmpty(InfoCopier.cast(params.get(prop), String.class));
      if (Strings.isNullOrEmpty(dateStr)) {
         return null;
      }
      SimpleDateFormat parser = new SimpleDateFormat(dateFormat);
      TimeZone zone = TimeZone.getTimeZone(timeZone);
      parser.setTimeZone(zone);
      try {
         if (NumberUtils.isParsable(dateStr)) {
            return new Date(NumberUtils.toLong(dateStr));
         } else {
            return parser.parse(dateStr);
         }
      } catch (ParseException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Removes the excludes from the given set itself and returns that same set, so the caller's set
    * is changed.
    */
   public static Collection<String> filterKeys(Set<String> allKeys, String... excludes) {
      for (String e : excludes) {
         allKeys.remove(e);
      }
      return allKeys;
   }

   /**
    * Case-insensitive: true and false parse as such, yes and 1 give true, null or empty gives
    * null, and anything else, e.g. no or 2, gives false.
    */
   public static Boolean castToBool(Object val) {
      String valStr = InfoCopier.cast(val, String.class);
      valStr = Strings.nullToEmpty(valStr).toLowerCase();
      if (Strings.isNullOrEmpty(valStr)) {
         return null;
      }
      if (valStr.equalsIgnoreCase("true") || valStr.equalsIgnoreCase("false")) {
         return Boolean.valueOf(valStr);
      } else if (valStr.equalsIgnoreCase("yes") || valStr.equalsIgnoreCase("1")) {
         return true;
      }
      return false;
   }

}
