/*
 * Turns full-text "ftlike" and "match" filters into ordinary QFilters that a database query can
 * run. The factory methods pack property names and search values into one encoded string and store
 * it as the value of a QFilter, with a slot marker "1" or "2" as the property; decode reverses
 * that packing. toQParameter groups the match properties by object path, and createQFilter picks a
 * route for each group: an ES or full-text query that returns primary keys, a like-filter on the
 * original columns, or a mix of both; the group filters are then ORed. The ES route depends on
 * system properties, data-sync field configuration, full-text enablement and the tenant-id set
 * that the static observer keeps replacing.
 */
package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.query.DtsQueryFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class QMatches {
   private static Log logger = LogFactory.getLog(QMatches.class);
   /**
    * Tenant ids that may take the ES route when the quicksearch system parameter is unset;
    * isFromEs also requires the tenant to be listed. The static observer swaps in a whole new set,
    * and volatile lets readers see each swap; empty until a value is observed.
    */
   private static volatile Set tenantIds = new HashSet();
   /**
    * Slot markers stored as the QFilter property so that the value is read as an encoded match;
    * under "2" each value is split on spaces into tokens that are ANDed.
    */
   public static final String MATCH_SINGLE_VALUE_PROPERTIES_SOLT = "1";
   public static final String MATCH_MULTI_VALUE_PROPERTIES_SOLT = "2";
   /**
    * Delimiters of the encoded match; decode cuts at the first '#', so values may contain '#' but
    * property names may not, and a '\b' inside a value becomes a value boundary after decoding.
    */
   private static final char DELIM_PROPERTY_VALUE = '#';
   private static final char DELIM_PROPERTY = ',';
   private static final char DELIM_VALUE = '\b';

   /**
    * Returns the text exactly as given; no characters are escaped.
    */
   public static String escapeWildcard(String txt) {
      return txt;
   }

   /**
    * Splits on spaces only, e.g. "ab  cd " gives ["ab","cd"].
    */
   public static String[] splitMultiValue(String value) {
      return splitMultiValue(value, new char[]{' '});
   }

   // Splits on any of the delimiter chars and drops blank tokens; empty input yields a single blank
   private static String[] splitMultiValue(String value, char[] delim) {
      // Null or empty input yields one blank token, so a caller still gets one element to filter
      // on.
      if(value == null || value.length() == 0) {
         return new String[]{" "};
      }

      if(delim.length > 0) {
         List<String> ret = new ArrayList<>();
         String split = new String(delim);
         char[] chs = value.toCharArray();
         StringBuilder token = new StringBuilder();

         for(int i = 0; i < chs.length; ++i) {
            char ch = chs[i];
            // A delimiter closes the current token; blank tokens are dropped, so runs of spaces
            // produce nothing.
            if(split.indexOf(ch) != -1) {
               if(token.toString().trim().length() > 0) {
                  ret.add(token.toString().trim());
               }

               token.setLength(0);
            } else {
               token.append(ch);
            }
         }

         // Flushes the trailing token. A non-empty value made only of delimiters, e.g. "   ", ends
         // up as an empty array, not [" "].
         if(split.indexOf(chs[chs.length - 1]) == -1 && token.toString().trim().length() > 0) {
            ret.add(token.toString().trim());
         }

         return ret.toArray(new String[0]);
      }

      // With no delimiters the whole trimmed value is the only token.
      value = value.trim();
      return value.length() == 0 ? new String[]{" "} : new String[]{value};
   }

   /**
    * Wraps the value in '%' unless it already holds a '%' that is not preceded by a backslash
    * (92), e.g. "abc" gives "%abc%", "ab%" stays as it is, and "a\%b" gives "%a\%b%".
    */
   public static String appendWildcard(String value) {
      if(value == null) {
         return null;
      } else {
         boolean hasWildKey = false;
         char[] chs = value.toCharArray();
         int n = chs.length;

         for(int i = 0; i < n; ++i) {
            char ch = chs[i];
            if(ch == '%' && (i == 0 || chs[i - 1] != 92)) {
               hasWildKey = true;
               break;
            }
         }

         if(!hasWildKey) {
            return "%" + value + '%';
         } else {
            return value;
         }
      }
   }

   /**
    * leftMatch picks FTLIKE_STARTWITH, which createOriginFilter turns into a STARTWITH like;
    * otherwise FTLIKE_CONTAINS is set, which createOriginFilter turns into CONTAINS.
    */
   public static QFilter ftlike(String[] values, boolean leftMatch, String... properties) {
      QFilter filter = new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new QMatches.Match(values, properties)));
      if(leftMatch) {
         filter.setQFilterHint(QFilterHint.FTLIKE_STARTWITH);
      } else {
         filter.setQFilterHint(QFilterHint.FTLIKE_CONTAINS);
      }

      return filter;
   }

   public static QFilter ftlike(String[] values, String... properties) {
      // Without a hint the database fallback wraps values with '%' (see createOriginFilter).
      return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new QMatches.Match(values, properties)));
   }

   /**
    * Multi-value slot: each value is split on spaces, its tokens are ANDed, and the values are
    * ORed.
    */
   public static QFilter ftlikeMultiValue(String[] values, String... properties) {
      return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "ftlike", encodeMatch(new QMatches.Match(values, properties)));
   }

   @Deprecated
   public static QFilter match(String[] values, String... properties) {
      return new QFilter(MATCH_SINGLE_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new QMatches.Match(values, properties)));
   }

   @Deprecated
   public static QFilter matchMultiValue(String[] values, String... properties) {
      return new QFilter(MATCH_MULTI_VALUE_PROPERTIES_SOLT, "match", encodeMatch(new QMatches.Match(values, properties)));
   }

   public static boolean isFtlike(QFilter matchFilter) {
      // Express-value filters never count; the operator is compared without regard to case.
      return matchFilter.isExpressValue()?false:"ftlike".equals(matchFilter.getCP().toLowerCase(Locale.ENGLISH));
   }

   public static String[] getMatchProperties(QFilter matchFilter) {
      // Expects the encoded form; a value without '#' makes decode throw
      // StringIndexOutOfBoundsException.
      return decode(String.valueOf(matchFilter.getValue())).properties;
   }

   public static boolean isMultiPropertiesMatch(QFilter matchFilter) {
      // True only for ftlike slot filters that name more than one property, e.g. "name,number#x".
      if(isFtlike(matchFilter) && isMatchSolt(matchFilter.getProperty())) {
         QMatches.Match m = decode(String.valueOf(matchFilter.getValue()));
         return m.properties != null && m.properties.length > 1;
      } else {
         return false;
      }
   }

   public static Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks, QContext ctx) {
      QFullTextQuery dbFq = QFullTextQuery.db(ctx.getEntityTypeCache());
      return dbFq.queryPropertyValueByPKs(entityName, propertyName, pks);
   }

   /**
    * Rewrites one match filter as a QParameter built from real conditions on the entity and its
    * child objects; the rewritten QFilter is attached so that it can be reused later.
    */
   public static QParameter toQParameter(QContext ctx, String rootObjName, Object matchFilterPropertyExpressInfo, QFilter matchFilter) {
      boolean isMatchSolt = isMatchSolt(matchFilter.getProperty());
      // A filter that is not a slot filter needs property expression info, otherwise it is
      // rejected.
      if(matchFilterPropertyExpressInfo == null && !isMatchSolt) {
         throw new RuntimeException(BosRes.get("bos-ormengine", "QMatches_0", "Proprety is incorrect.", new Object[]{null}));
      } else {
         // Lower-cased so that map keys and the root-prefix checks in buildReturnQFilter and
         // createOriginFilter compare consistently.
         rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
         QMatches.Match m;
         if(isMatchSolt) {
            m = decode(String.valueOf(matchFilter.getOriginValue()));
         } else {
            // A plain filter becomes a one-property, one-value match from its own property and
            // origin value.
            m = new QMatches.Match(new String[]{String.valueOf(matchFilter.getOriginValue())}, new String[]{matchFilter.getProperty()});
         }

         QFullTextQuery dbFq = QFullTextQuery.db(ctx.getEntityTypeCache());
         // full object name -> lower-cased property names on that object
         Map objectPropertyMap = new HashMap();
         String[] matchProperties = m.properties;
         int n = matchProperties.length;

         for(int i = 0; i < n; ++i) {
            String p = matchProperties[i];
            // 46 is '.'; the last dot splits the object path from the property, e.g. with root
            // "bd_material", "entry.qty" gives key "bd_material.entry" and property "qty", while
            // "name" goes under "bd_material".
            int pos = p.lastIndexOf(46);
            String fullObjectName;
            String propertyName;
            if(pos == -1) {
               fullObjectName = rootObjName;
               propertyName = p;
            } else {
               fullObjectName = rootObjName + '.' + p.substring(0, pos).toLowerCase(Locale.ENGLISH);
               propertyName = p.substring(pos + 1);
            }

            Set ps = (Set)objectPropertyMap.get(fullObjectName);
            if(ps == null) {
               ps = new HashSet();
               objectPropertyMap.put(fullObjectName, ps);
            }

            // Property names are lower-cased so that spellings differing only in case merge into
            // one entry.
            ps.add(propertyName.toLowerCase());
         }

         boolean isMultiValue = isMultiValueMatchSolt(matchFilter.getProperty());
         QFilter ret = null;
         Iterator iterator = objectPropertyMap.entrySet().iterator();

         while(iterator.hasNext()) {
            Entry entry = (Entry)iterator.next();
            QFilter f = createQFilter(ctx, rootObjName, (String)entry.getKey(), (Set)entry.getValue(), m.values, dbFq, isMultiValue, matchFilter);
            // Each object group contributes one filter; groups are ORed, so a row matches if any
            // property matches.
            ret = ret == null?f:ret.or(f);
         }

         // Null only when no properties were decoded, e.g. an encoded string starting with ",#".
         if(ret == null) {
            throw new IllegalArgumentException("QFilter cannot be null: " + matchFilter);
         } else {
            QParameter qp = ret.toQParameter(ctx);
            qp.setMatchTransferQFilter(ret);
            return qp;
         }
      }
   }

   /**
    * Chooses how one object's properties are matched. recordIsESLog both decides the ES route and
    * fills esFields with the properties synced to ES; the reasons it collects are logged only when
    * ES is not used.
    */
   private static QFilter createQFilter(QContext ctx, String rootObjName, String fullObjectName, Set properties, String[] values, QFullTextQuery dbq, boolean isMultiValue, QFilter matchFilter) {
      String entityName = getEntityName(ctx, fullObjectName);
      boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
      boolean fullTextCustomSyncEnable = FullTextFactory.getFullTextCustSyncQuery().isConfigFullText(entityName);
      boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);
      String qsInfoLog = System.getProperty("quicksearch.log", "info");
      StringBuilder builder = new StringBuilder();
      Set esFields = new HashSet(2);
      boolean isESSearch = recordIsESLog(properties, entityName, dtsQueryEnable, fullTextOrmEnable, fullTextCustomSyncEnable, builder, esFields);
      if(!isESSearch) {
         logger.info(builder.toString());
      }

      // True when neither ES nor custom sync applies; every property is then matched with
      // like-filters in the database, and no ES exclusions are passed.
      boolean isOriginFilter = recordIsOriginFilterLog(qsInfoLog, isESSearch, fullTextCustomSyncEnable, false);
      if(isOriginFilter) {
         return returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue, (Set)null);
      } else {
         EntityItem ei = ctx.getEntityItem(fullObjectName);
         Set idSet = new HashSet();
         // Full-text data counts as ready only when it is enabled and the entity's index data is
         // marked as synced.
         boolean fullTextOrmDataReady = fullTextOrmEnable && ei.entityType.isFullIndexDataSynced();
         Lang lang = ctx.getORMHint().getLang();
         QFilter esQFilter;
         if(fullTextOrmDataReady || fullTextCustomSyncEnable || isESSearch) {
            // When ES is not chosen, for example with only custom sync enabled, esFields stays
            // empty, so this branch returns just the database like-filter.
            if(properties.size() != esFields.size()) {
               // only part of the properties are synced to ES: query those from ES, the rest from the database
               esQFilter = null;
               QFilter dbQFilter = null;
               if(esFields != null && esFields.size() > 0) {
                  Set esIdSet = builderQFilterFromEsField(esFields, ei, isMultiValue, values, lang, entityName, fullTextCustomSyncEnable, dtsQueryEnable);
                  idSet.addAll(esIdSet);
                  esQFilter = buildReturnQFilter(fullObjectName, rootObjName, idSet);
               }

               dbQFilter = returnOriginQFilter(ctx, fullObjectName, matchFilter, rootObjName, properties, values, isMultiValue, esFields);
               // The ES id match and the database like on the remaining properties are ORed, so a
               // hit on either side counts.
               return esQFilter == null?dbQFilter:dbQFilter.or(esQFilter);
            } else {
               // Every property is synced, so a single ES query supplies all ids.
               idSet = builderQFilterFromEsField(properties, ei, isMultiValue, values, lang, entityName, fullTextCustomSyncEnable, dtsQueryEnable);
               return buildReturnQFilter(fullObjectName, rootObjName, idSet);
            }
         } else {
            idSet = builderQFilterFromDBField(properties, ei, isMultiValue, values, lang, entityName, matchFilter, ctx, dbq);
            return buildReturnQFilter(fullObjectName, rootObjName, idSet);
         }
      }
   }

   private static QFilter buildReturnQFilter(String fullObjectName, String rootObjName, Set idSet) {
      // A root object is matched by "id in ids"; a child is matched by its relative path, e.g.
      // "bd_material.entry" under root "bd_material" gives "entry in ids".
      return fullObjectName.startsWith(rootObjName + ".")?new QFilter(fullObjectName.substring((rootObjName + ".").length()), "in", idSet):new QFilter("id", "in", idSet);
   }

   /**
    * Builds one FTFilter for all properties, with the property filters ORed, and runs it on one
    * backend: custom sync, the data-sync ES query with paging, or the default full-text query. The
    * returned key strings become Long values unless the primary key is a String.
    */
   private static Set builderQFilterFromEsField(Set properties, EntityItem ei, boolean isMultiValue, String[] values, Lang lang, String entityName, boolean fullTextCustomSyncEnable, boolean dtsQueryEnable) {
      FTFilter combileFilter = null;
      HashSet idSet = new HashSet(2);
      boolean isIgnoreCase = ORMUtil.isIgnoreCase(entityName, true);

      for(Iterator iterator = properties.iterator(); iterator.hasNext(); ) {
         String property = (String)iterator.next();
         IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
         boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
         if(isMultiValue) {
            for(int i = 0; i < values.length; ++i) {
               String value = values[i];
               String[] andVS = splitMultiValue(value);
               // splitMultiValue returns a new array, so lower-casing its tokens leaves the
               // caller's values untouched.
               andVS = toLowerCase(andVS, isIgnoreCase);
               combileFilter = add2Filter(andVS, combileFilter, property, peropertyType, isLangProperty, false, lang, ei);
            }
         } else {
            // toLowerCase changes the array in place, so the caller's values array, which
            // createQFilter later passes to returnOriginQFilter, also holds the lowered text.
            values = toLowerCase(values, isIgnoreCase);
            combileFilter = add2Filter(values, combileFilter, property, peropertyType, isLangProperty, true, lang, ei);
         }
      }

      if(combileFilter != null) {
         String[] ids;
         if(fullTextCustomSyncEnable) {
            ids = FullTextFactory.getFullTextCustSyncQuery().query(entityName, combileFilter);
         } else if(dtsQueryEnable) {
            ids = getAllIdFromES(entityName, combileFilter);
         } else {
            FullTextQuery fq = QFullTextQuery.ft();
            ids = fq.query(entityName, combileFilter);
         }

         // Non-string keys are parsed as Long, e.g. "1001" becomes 1001L; a non-numeric id throws
         // NumberFormatException.
         if(ei.entityType.getPrimaryKey().getPropertyType() != String.class) {
            for(int i = 0; i < ids.length; ++i) {
               idSet.add(Long.valueOf(ids[i]));
            }
         } else {
            for(int i = 0; i < ids.length; ++i) {
               idSet.add(ids[i]);
            }
         }
      }

      return idSet;
   }

   /**
    * Database route: each property is queried on its own, through the language query for
    * multi-language properties and the normal query otherwise, and the union of returned ids is
    * kept.
    */
   private static Set builderQFilterFromDBField(Set properties, EntityItem ei, boolean isMultiValue, String[] values, Lang lang, String entityName, QFilter matchFilter, QContext ctx, QFullTextQuery dbq) {
      HashSet idSet = new HashSet(2);
      Iterator iterator = properties.iterator();

      while(iterator.hasNext()) {
         String property = (String)iterator.next();
         IDataEntityProperty peropertyType = ei.getPropertyItem(property).getPropertyType();
         boolean isLangProperty = ORMConfiguration.isMultiLangPropertyType(peropertyType);
         IDataEntityType dt;
         try {
            // The entity type is resolved by name for each property; on failure the error is
            // logged and the entity item's own type is used.
            dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
         } catch (Exception e) {
            logger.error("get entityType error", e);
            dt = ei.entityType;
         }

         Object[] ids;
         if(isLangProperty) {
            ids = dbq.queryLang(dt, property, lang, values, isMultiValue, false, matchFilter);
         } else {
            ids = dbq.queryNormal(dt, property, values, isMultiValue, false, matchFilter);
         }

         for(int i = 0; i < ids.length; ++i) {
            idSet.add(ids[i]);
         }
      }

      return idSet;
   }

   /**
    * Reads the comma-separated "quicksearch" field list from data-sync config, adds listed
    * properties to esFields and appends the others to build. Returns true only if every property
    * is listed. contains is case-sensitive and toQParameter passes lower-case names, so configured
    * names match only in lower case.
    */
   private static boolean hasEsFields(Set properties, String entityName, StringBuilder build, Set esFields) {
      String fields = DataSyncConfigCache.get().getFieldsByEntityName(entityName, "quicksearch");
      HashSet fieldSet = new HashSet();
      if(fields != null && !"".equals(fields)) {
         String[] fieldArr = fields.split(",");

         for(int i = 0; i < fieldArr.length; ++i) {
            String field = fieldArr[i];
            if(field != null && !"".equals(field)) {
               fieldSet.add(field);
            }
         }

         boolean containsAll = true;
         Iterator iterator = properties.iterator();

         while(iterator.hasNext()) {
            String property = (String)iterator.next();
            if(!fieldSet.contains(property)) {
               build.append(property);
               build.append(",");
               containsAll = false;
            } else {
               esFields.add(property);
            }
         }

         return containsAll;
      } else {
         Iterator iterator = properties.iterator();

         while(iterator.hasNext()) {
            String property = (String)iterator.next();
            build.append(property);
            build.append(",");
         }

         return false;
      }
   }

   /**
    * Resolves the name used by the full-text side. Starting at the object, it walks up while the
    * item is an entry entity; if it moved, the name is the owner's type name plus the cut-off
    * suffix, e.g. "bill.entry" with owner type "ap_bill" gives "ap_bill.entry". Otherwise base
    * data uses its type name and anything else uses the full object name.
    */
   private static String getEntityName(QContext ctx, String fullObjectName) {
      String[] segs = fullObjectName.split("\\.");
      String entityName;
      if(segs.length == 0) {
         entityName = segs[0];
      } else {
         String aloneFullObjectName = fullObjectName;

         EntityItem ei;
         // walk up from entry entities to the owning entity
         for(ei = ctx.getEntityItem(fullObjectName); ORMConfiguration.isEntryEntityType(ei.entityType); ei = ctx.getEntityItem(aloneFullObjectName)) {
            // 46 is '.'; drops the last path segment.
            aloneFullObjectName = aloneFullObjectName.substring(0, aloneFullObjectName.lastIndexOf(46));
         }

         if(!aloneFullObjectName.equals(fullObjectName)) {
            entityName = ei.entityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
         } else if(ORMConfiguration.isBasedata(ei.entityType)) {
            entityName = ei.entityType.getName();
         } else {
            entityName = ei.getFullObjectName();
         }
      }

      return entityName;
   }

   /**
    * Adds a LIKE filter for one property to the combined filter: language values for
    * multi-language properties, typed values otherwise. setOr is applied only for single-value
    * matches. When every value is made only of ASCII letters, those values are also matched as
    * pinyin.
    */
   private static FTFilter add2Filter(String[] values, FTFilter combileFilter, String property, IDataEntityProperty peropertyType, boolean isLangProperty, boolean valueOR, Lang lang, EntityItem ei) {
      FTValue ftValue;
      if(isLangProperty) {
         ftValue = FTValue.lang(lang, values);
      } else {
         ftValue = FTValue.normal(toFTDataType(peropertyType), Arrays.asList(values).toArray());
      }

      if(valueOR) {
         ftValue.setOr();
      }

      FTFilter ftFilter = buildGLFieldFTFilter(property, isLangProperty, ftValue, lang, ei);
      // Filters for successive properties are ORed into the running combination.
      combileFilter = combileFilter == null?ftFilter:combileFilter.or(ftFilter);
      ArrayList pyValueList = null;

      int i;
      String value;
      for(i = 0; i < values.length; ++i) {
         value = values[i];
         if(mayBePinyin(value)) {
            if(pyValueList == null) {
               pyValueList = new ArrayList();
            }

            pyValueList.add(value);
         }
      }

      if(pyValueList != null) {
         ftValue = FTValue.pinyin((String[])pyValueList.toArray(new String[pyValueList.size()]));
         if(valueOR) {
            ftValue.setOr();
         }

         combileFilter.or(new FTFilter(property, FTCompare.LIKE, ftValue));
      }

      return combileFilter;
   }

   /**
    * For a multi-language GL field the filter built is: LIKE on the language value, ORed with a
    * group of checks for null, " " and "" on that field, ANDed with LIKE on the companion
    * property+"_###GL" field using the same data type and values.
    */
   private static FTFilter buildGLFieldFTFilter(String property, boolean isLangProperty, FTValue ftValue, Lang lang, EntityItem ei) {
      if(isLangProperty && isGLField(ei, property)) {
         return (new FTFilter(property, FTCompare.LIKE, ftValue)).or((new FTFilter(property, FTCompare.ISNULL, FTValue.lang(lang, (String[])null))).or(new FTFilter(property, FTCompare.EQ, FTValue.lang(lang, new String[]{" "}))).or(new FTFilter(property, FTCompare.EQ, FTValue.lang(lang, new String[]{""}))).and(new FTFilter(property + "_###GL", FTCompare.LIKE, FTValue.normal(ftValue.getDataType(), ftValue.getValues()))));
      } else {
         return new FTFilter(property, FTCompare.LIKE, ftValue);
      }
   }

   /**
    * The cast requires the property to implement ISimpleProperty; a property that is not found
    * gives false, and a dbIgnore property also gives false.
    */
   private static boolean isGLField(EntityItem ei, String propertyName) {
      if(ei != null && ei.entityType != null) {
         IDataEntityProperty propertyType = ei.entityType.getProperties().get(propertyName);
         ISimpleProperty mainProperty = (ISimpleProperty)propertyType;
         return mainProperty == null?false:(mainProperty.isDbIgnore()?false:!propertyType.isDbIgnore());
      } else {
         return false;
      }
   }

   /**
    * Builds database like-filters for every property not in esFields: the values of one property
    * are ORed, and multi-value tokens are ANDed. The like operator comes from ORMUtil.getLikeCP.
    * Returns null if every property is skipped or values is empty.
    */
   private static QFilter createOriginFilter(String rootObjName, String fullObjectName, Set properties, String[] values, boolean isMultiValue, IDataEntityType dataEntityType, QFilter matchFilter, Set esFields) {
      QFilter ret = null;
      Iterator iterator = properties.iterator();

      while(true) {
         String property;
         // skip properties already served by ES
         do {
            if(!iterator.hasNext()) {
               return ret;
            }

            property = (String)iterator.next();
         } while(esFields != null && esFields.size() > 0 && esFields.contains(property));

         String cp = ORMUtil.getLikeCP(dataEntityType);

         for(int i = 0; i < values.length; ++i) {
            String value = values[i];
            String objectProperty;
            if(rootObjName.equals(fullObjectName)) {
               objectProperty = property;
            } else {
               // A child path is made relative to the root, e.g. root "bd_material", object
               // "bd_material.entry" and property "qty" give "entry.qty".
               objectProperty = fullObjectName.substring(rootObjName.length() + 1) + '.' + property;
            }

            QFilter f;
            if(isMultiValue) {
               String[] andVS = splitMultiValue(value);
               f = null;

               for(int j = 0; j < andVS.length; ++j) {
                  String v = andVS[j];
                  QFilter ff;
                  // The hint set by ftlike decides the like form; with no hint, effective entity
                  // types always get "%v%", and other types go through appendWildcard, which keeps
                  // any '%' the user typed.
                  if(ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())) {
                     ff = new QFilter(objectProperty, cp, v, QFilterHint.STARTWITH);
                  } else if(ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())) {
                     ff = new QFilter(objectProperty, cp, v, QFilterHint.CONTAINS);
                  } else {
                     v = ORMUtil.isEffective(dataEntityType)?"%" + v + "%":appendWildcard(v);
                     ff = new QFilter(objectProperty, cp, v);
                  }

                  f = f == null?ff:f.and(ff);
               }

               ret = ret == null?f:ret.or(f);
            } else {
               if(ORMUtil.isFtlikeStartWith(matchFilter.getQFilterHint())) {
                  f = new QFilter(objectProperty, cp, value, QFilterHint.STARTWITH);
               } else if(ORMUtil.isFtlikeContains(matchFilter.getQFilterHint())) {
                  f = new QFilter(objectProperty, cp, value, QFilterHint.CONTAINS);
               } else {
                  value = ORMUtil.isEffective(dataEntityType)?"%" + value + "%":appendWildcard(value);
                  f = new QFilter(objectProperty, cp, value);
               }

               ret = ret == null?f:ret.or(f);
            }
         }
      }
   }

   /**
    * True when every char is an ASCII letter, e.g. "zhang" qualifies but "zhang3" does not; an
    * empty string also returns true.
    */
   private static boolean mayBePinyin(String value) {
      char[] chs = value.toCharArray();
      int n = chs.length;

      for(int i = 0; i < n; ++i) {
         char ch = chs[i];
         if((ch < 97 || ch > 122) && (ch < 65 || ch > 90)) {
            return false;
         }
      }

      return true;
   }

   /**
    * String and ILocaleString map to STRING; Long, long, Integer and int map to LONG; other Number
    * types and primitive float and double map to FLOAT; Date and its subclasses map to DATE;
    * everything else, such as Boolean, maps to STRING.
    */
   private static FTDataType toFTDataType(IDataEntityProperty peropertyType) {
      Class cls = peropertyType.getPropertyType();
      return cls != String.class && cls != ILocaleString.class?(cls != Long.class && cls != Long.TYPE?(cls != Integer.class && cls != Integer.TYPE?(Number.class.isAssignableFrom(cls)?FTDataType.FLOAT:(cls != Float.TYPE && cls != Double.TYPE?(Date.class.isAssignableFrom(cls)?FTDataType.DATE:FTDataType.STRING):FTDataType.FLOAT)):FTDataType.LONG):FTDataType.LONG):FTDataType.STRING;
   }

   // Format: properties joined by ',', then '#', then values joined by '\b'
   private static String encodeMatch(QMatches.Match m) {
      // Example: properties ["name","number"] and values ["a b","c"] encode as "name,number#a
      // b\bc".
      StringBuilder sb = new StringBuilder(64);

      for(int i = 0; i < m.properties.length; ++i) {
         if(i > 0) {
            sb.append(DELIM_PROPERTY);
         }

         sb.append(m.properties[i]);
      }

      sb.append(DELIM_PROPERTY_VALUE);

      for(int i = 0; i < m.values.length; ++i) {
         if(i > 0) {
            sb.append(DELIM_VALUE);
         }

         sb.append(m.values[i]);
      }

      return sb.toString();
   }

   /**
    * These public wrappers expose the private encode, slot and decode helpers unchanged.
    */
   public static String _encodeMatch(QMatches.Match m) {
      return encodeMatch(m);
   }

   private static boolean isMatchSolt(String propertySolt) {
      return MATCH_SINGLE_VALUE_PROPERTIES_SOLT.equals(propertySolt) || MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
   }

   private static boolean isMultiValueMatchSolt(String propertySolt) {
      return MATCH_MULTI_VALUE_PROPERTIES_SOLT.equals(propertySolt);
   }

   public static boolean __isMultiValueMatchSolt(String propertySolt) {
      return isMultiValueMatchSolt(propertySolt);
   }

   public static boolean _isMatchSolt(String propertySolt) {
      return isMatchSolt(propertySolt);
   }

   private static QMatches.Match decode(String s) {
      // Splits at the first '#'. A string without '#' throws StringIndexOutOfBoundsException.
      // String.split drops trailing empty parts, so "name#a\b" gives values ["a"], while "name#"
      // gives [""].
      int p = s.indexOf(DELIM_PROPERTY_VALUE);
      String[] properties = s.substring(0, p).split(String.valueOf(DELIM_PROPERTY));
      String[] values = s.substring(p + 1).split(String.valueOf(DELIM_VALUE));
      return new QMatches.Match(values, properties);
   }

   public static QMatches.Match __decode(String s) {
      return decode(s);
   }

   public static QMatches.Match __decode(QFilter qFilter) {
      String property = qFilter.getProperty();
      String value = String.valueOf(qFilter.getOriginValue());
      // A filter that is not a slot filter becomes a one-property match of its own property and
      // origin value.
      return _isMatchSolt(property)?decode(value):new QMatches.Match(new String[]{value}, new String[]{qFilter.getProperty()});
   }

   /**
    * Decides whether ES serves the match and writes the reasons in builder. The checks run in
    * order: the quicksearch system parameter (when it is null, the ES adapter flag and the tenant
    * list apply), data-sync query enablement, the synced fields (esFields is filled here), then
    * full-text enablement. It returns true when at least one property is synced, even if others
    * are not.
    */
   public static boolean recordIsESLog(Set properties, String entityName, boolean dtsQueryEnable, boolean fullTextOrmEnable, boolean fullTextCustomSyncEnable, StringBuilder builder, Set esFields) {
      Boolean quickSearchFromES = ORMUtil.isQuickSearchFromES();
      builder.append("quicksearch-query not query from es");
      if(quickSearchFromES == null) {
         boolean isEsQuery = ESAdapterContext.isEsQuery();
         if(!isEsQuery) {
            builder.append(":quicksearch.enable=false");
            return false;
         }

         String tenantId = RequestContext.get().getTenantId();
         // A tenant passes only if it appears in the observed quicksearch.tenantids set.
         if(CollectionUtils.isEmpty(tenantIds) || !tenantIds.contains(tenantId)) {
            builder.append(" : the current tenant not open quick search,you must config quicksearch.tenantids");
            return false;
         }
      } else if(!quickSearchFromES.booleanValue()) {
         builder.append(" : System Paramter quicksearch_enable=false.");
         return false;
      }

      if(!dtsQueryEnable) {
         reocrdDtsQueryEnable(builder, entityName);
         return false;
      } else {
         StringBuilder build = new StringBuilder();
         boolean contaisFields = hasEsFields(properties, entityName, build, esFields);
         if(!contaisFields) {
            builder.append(":some properties not sync to es ->").append(build).append(" ; entity->").append(entityName);
         }

         if(esFields != null && esFields.size() != 0) {
            if(!fullTextOrmEnable) {
               recordEnableFT(builder);
               return false;
            } else {
               // The reasons gathered so far, including the note about unsynced properties, are
               // cleared and replaced by the route used.
               builder.setLength(0);
               if(fullTextCustomSyncEnable) {
                  builder.append("quicksearch-query from self define sync project");
               } else {
                  builder.append("quicksearch-query from es").append(",entity->").append(entityName);
               }

               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Only appends the reason full text is off. The system property is parsed as Properties text,
    * and its "enable" key defaults to true when empty; ft.enable is checked first, and
    * ft.enable=false stops further checks.
    */
   private static void recordEnableFT(StringBuilder builder) {
      String configValue = System.getProperty("elasticsearch.server.quicksearch");
      if(StringUtils.isEmpty(configValue)) {
         builder.append(":elasticsearch.server.quicksearch is empty");
      } else {
         Properties prop = new Properties();
         StringReader reader = new StringReader(configValue);

         try {
            prop.load(reader);
         } catch (IOException e) {
            logger.error("key:elasticsearch.server.quicksearchvalue:" + configValue + "," + e.getMessage());
         }

         String enableStr = prop.getProperty("enable");
         if(StringUtils.isEmpty(enableStr)) {
            enableStr = "true";
         }

         if(!"true".equals(System.getProperty("ft.enable", "true"))) {
            builder.append(":ft.enable = false");
            return;
         }

         if(!Boolean.parseBoolean(enableStr)) {
            builder.append(": elasticsearch.server.quicksearch 's property enable =false");
         }
      }

   }

   private static void reocrdDtsQueryEnable(StringBuilder builder, String entityName) {
      // The first failing flag is reported; when all flags allow sync, the entity itself lacks
      // data-sync config. Boolean.getBoolean reads the system property named
      // "dts.sync.allAccount.enable".
      if(!Boolean.parseBoolean(System.getProperty("dts.sync.enable", "true"))) {
         builder.append(": dts.sync.enable = false");
      } else if(!Boolean.getBoolean("dts.sync.allAccount.enable") && !DtsAccountPower.isAccountDtsEnable()) {
         builder.append(": dts.sync.allAccount.enable = false && current account isdtsenable=false");
      } else if(!Boolean.parseBoolean(System.getProperty("dts.query.enable", "true"))) {
         builder.append(": dts.query.enable = false");
      } else {
         builder.append(": the entity [").append(entityName).append("] has not config data sync ");
      }

   }

   private static boolean recordIsOriginFilterLog(String qsInfoLog, boolean isESSearch, boolean fullTextCustomSyncEnable, boolean haveDbMatchProperty) {
      // True only when neither ES nor custom sync applies and haveDbMatchProperty is false;
      // createQFilter always passes false.
      return !isESSearch && !fullTextCustomSyncEnable && !haveDbMatchProperty;
   }

   private static String[] convertStringArrayToLowerCase(String[] originValues) {
      // Returns a new lower-cased array and keeps null entries; a null or empty input is returned
      // as it is.
      if(originValues != null && originValues.length != 0) {
         String[] lowerCase = new String[originValues.length];

         for(int i = 0; i < originValues.length; ++i) {
            lowerCase[i] = originValues[i] == null?originValues[i]:originValues[i].toLowerCase(Locale.ENGLISH);
         }

         return lowerCase;
      } else {
         return originValues;
      }
   }

   /**
    * Resolves the entity type from the context item, or by name when the item or its type is
    * missing.
    */
   private static QFilter returnOriginQFilter(QContext ctx, String fullObjectName, QFilter matchFilter, String rootObjName, Set properties, String[] values, boolean isMultiValue, Set esFields) {
      EntityItem entityItem = ctx.getEntityItem(fullObjectName);
      IDataEntityType dt;
      if(entityItem != null) {
         dt = entityItem.entityType;
         if(dt == null) {
            dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
         }
      } else {
         dt = ORMConfiguration.innerGetDataEntityType(fullObjectName, ctx.getEntityTypeCache());
      }

      // A CONTAINS hint returns a copy of the original filter, so esFields exclusions are not
      // applied on this path.
      if(ORMUtil.isContains(matchFilter.getQFilterHint())) {
         return matchFilter.__copy(false);
      } else {
         return createOriginFilter(rootObjName, fullObjectName, properties, values, isMultiValue, dt, matchFilter, esFields);
      }
   }

   // Collects matching pk ids from ES; pages through all hits when the tenant is configured to query all
   private static String[] getAllIdFromES(String entityName, FTFilter combileFilter) {
      FullTextQuery fq = DtsQueryFactory.getFullTextQuery(entityName);
      int pageSize = CommonUtil.getMaxMatchSize();
      List esIds = new ArrayList(5000);
      String storageType = System.getProperty("fulltext.storagetype", "highlevel");
      String tenantId = RequestContext.get().getTenantId();
      int pageNo = 1;
      // Without the per-tenant query-all option only the first page is read, so at most
      // getMaxMatchSize ids come back.
      if(ORMConfig.QUICKSEARCH_QUERYALL.getBoolean(tenantId)) {
         if(ORMConfig.SEARCH_AFTER_ENABLE.getBoolean() && storageType.equals("highlevel")) {
            try {
               String pkField = "pkid";
               String[] sortFiles = new String[]{pkField + ".keyword"};
               Object[] sortValues = null;

               // search_after sorts on pkid.keyword and resumes from the last row's sort values;
               // the loop stops at the first empty page.
               for(List rowDatas = fq.searchAfter(entityName, pkField, combileFilter, sortFiles, pageSize, (Object[])null); !rowDatas.isEmpty(); rowDatas = fq.searchAfter(entityName, pkField, combileFilter, sortFiles, pageSize, sortValues)) {
                  Iterator iterator = rowDatas.iterator();

                  while(iterator.hasNext()) {
                     FTRowData rowData = (FTRowData)iterator.next();
                     esIds.add(rowData.getPkId());
                  }

                  // Collecting more ids than the huge-in limit aborts, because they all end up in
                  // one "in" filter.
                  if(esIds.size() > HugeInConfig.inMaxSize()) {
                     throw new ORMException(ORMException.excessiveDataFromEs, "The data rows queried from es exceed the maximum number of in parameters");
                  }

                  sortValues = ((FTRowData)rowDatas.get(rowDatas.size() - 1)).getSortValues();
               }

               return (String[])esIds.toArray(new String[0]);
            } catch (ORMException e) {
               // Rethrown so that the size limit is not swallowed by the fallback below.
               throw e;
            } catch (Exception e) {
               logger.error("quicksearch use search after error: ", e);
               // Partial results are discarded so that the page-by-page fallback does not add
               // duplicates.
               esIds = new ArrayList(5000);
            }
         }

         int rowSize;
         // Page-by-page fallback: it stops when a page returns fewer rows than pageSize, e.g. with
         // pageSize 1000, pages of 1000, 1000 and 300 give 2300 ids and three calls.
         do {
            List rowDatas = fq.search(entityName, "pkid", combileFilter, pageNo, pageSize);
            Iterator iterator = rowDatas.iterator();

            while(iterator.hasNext()) {
               FTRowData rowData = (FTRowData)iterator.next();
               esIds.add(rowData.getPkId());
            }

            if(esIds.size() > HugeInConfig.inMaxSize()) {
               throw new ORMException(ORMException.excessiveDataFromEs, "The data rows queried from es exceed the maximum number of in parameters");
            }

            rowSize = rowDatas.size();
            ++pageNo;
         } while(rowSize >= pageSize);
      } else {
         List rowDatas = fq.search(entityName, "pkid", combileFilter, pageNo, pageSize);
         Iterator iterator = rowDatas.iterator();

         while(iterator.hasNext()) {
            FTRowData rowData = (FTRowData)iterator.next();
            esIds.add(rowData.getPkId());
         }
      }

      return (String[])esIds.toArray(new String[0]);
   }

   private static String[] toLowerCase(String[] andVS, boolean isIgnoreCase) {
      // Lower-cases in place and returns the same array; a null element throws
      // NullPointerException.
      if(isIgnoreCase) {
         for(int i = 0; i < andVS.length; ++i) {
            andVS[i] = andVS[i].toLowerCase(Locale.ENGLISH);
         }
      }

      return andVS;
   }

   /**
    * Follows the same gates as recordIsESLog without building messages, but it returns true only
    * when every property is synced, and it always requires the tenant to be in tenantIds, even
    * when the system parameter is true.
    */
   public static boolean isFromEs(QContext ctx, String fullObjectName, Set properties) {
      Boolean quickSearchFromES = ORMUtil.isQuickSearchFromES();
      if(quickSearchFromES == null) {
         boolean isEsQuery = ESAdapterContext.isEsQuery();
         if(!isEsQuery) {
            return false;
         }

         String tenantId = RequestContext.get().getTenantId();
         if(CollectionUtils.isEmpty(tenantIds) || !tenantIds.contains(tenantId)) {
            return false;
         }
      } else if(!quickSearchFromES.booleanValue()) {
         return false;
      }

      String tenantId = RequestContext.get().getTenantId();
      if(!CollectionUtils.isEmpty(tenantIds) && tenantIds.contains(tenantId)) {
         String entityName = getEntityName(ctx, fullObjectName);
         boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
         boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);
         if(!dtsQueryEnable) {
            return false;
         } else {
            StringBuilder builder = new StringBuilder();
            HashSet esFields = new HashSet();
            boolean containsAllFields = hasEsFields(properties, entityName, builder, esFields);
            if(!containsAllFields) {
               return false;
            } else if(esFields != null && esFields.size() != 0) {
               if(!fullTextOrmEnable) {
                  return false;
               } else {
                  return true;
               }
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   static {
      // Registers a listener on quicksearch.tenantids; if registration fails the error is logged
      // and tenantIds stays empty.
      try {
         // Collects the tenant ids for which quick search is enabled; each value replaces the set
         ConfigurationUtil.observeString("quicksearch.tenantids", (String)null, text -> {
            Set set = new HashSet();
            if(StringUtils.isNotEmpty(text)) {
               String[] ids = text.split(",");

               for(int i = 0; i < ids.length; ++i) {
                  String id = ids[i];
                  if(StringUtils.isNotEmpty(id)) {
                     set.add(id);
                  }
               }
            }
            // A fresh set is assigned instead of changing the old one, so concurrent readers never
            // see a half-built set; an empty or null text clears the list.
            QMatches.tenantIds = set;
         });
      } catch (Throwable e) {
         logger.error("init quicksearch.tenantids error", e);
      }

   }

   /**
    * Holds decoded match parts; the getters return the stored arrays themselves, so changes made
    * through them are visible to every holder.
    */
   public static class Match {
      String[] values;
      String[] properties;

      public Match(String[] values, String[] properties) {
         this.values = values;
         this.properties = properties;
      }

      public String[] getValues() {
         return this.values;
      }

      public String[] getProperties() {
         return this.properties;
      }
   }
}
