/*
 * Turns full-text filters (cp "ftlike" or "match", or a contains-style hint) into filters the
 * query layer can run. When the value is a MultiBaseDataFilterValue, the filter is either rebuilt
 * for an ES search through QMatches, if the tenant's QUICKSEARCH_MULTYPE setting is on and the
 * property is ES-backed, or falls back to a like-style SQL operator with a normalised hint. Any
 * other value is translated relative to the root entity through QMatches. buildQFilter masks the
 * original head and attaches the translation as the filter's first AND nest, so the caller keeps
 * working with the same filter object.
 */
package kd.bos.orm.query.multi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;

public class QFilterFtlikeTransFunction implements Function<QFilter, QFilter> {
    private String rootObjName;
    private QContext ctx;
    private static final Log logger = LogFactory.getLog(QFilterFtlikeTransFunction.class);

    public QFilterFtlikeTransFunction(String rootObjName, QContext ctx) {
        this.ctx = ctx;
        this.rootObjName = rootObjName;
    }

    @Override
    public QFilter apply(QFilter filter) {
        String cp = filter.getCP();
        // Only ftlike, match or a hint that ORMUtil.isContains accepts reach the rewrite below;
        // all other filters return untouched.
        if(!"ftlike".equals(cp) && !"match".equals(cp) &&
                !ORMUtil.isContains(filter.getQFilterHint())){
            return filter;
        }
        String newCP;
        if(filter.getValue() instanceof MultiBaseDataFilterValue){
            MultiBaseDataFilterValue value = (MultiBaseDataFilterValue)filter.getValue();
            String baseDataFullObjName = value.getBaseDataName();
            String joinProperty = value.getJoinProperty();
            String filterProperty = filter.getProperty();
            String multiTypeValue = value.getValue().toString();
            // 获取cp，替换为like, not like
            if("ftlike".equals(cp) || "match".equals(cp)){
                // The data entity type comes from the context's entity item, or from
                // ORMConfiguration with the context cache when the item or its type is missing.
                EntityItem entityItem = this.ctx.getEntityItem(baseDataFullObjName);
                IDataEntityType dt = null;
                if(entityItem != null){
                    dt = entityItem.entityType;
                    if(dt == null){
                        dt = ORMConfiguration.innerGetDataEntityType(baseDataFullObjName, this.ctx.getEntityTypeCache());
                    }
                }else{
                    dt = ORMConfiguration.innerGetDataEntityType(baseDataFullObjName, this.ctx.getEntityTypeCache());
                }
                // ORMUtil.getLikeCP picks the like operator from the basedata type; a filter that
                // arrived through a contains hint keeps its own cp.
                newCP = ORMUtil.getLikeCP(dt);
            }else{
                newCP = cp;
            }
            if(ORMConfig.QUICKSEARCH_MULTYPE.getBoolean(RequestContext.get().getTenantId())){
                // With "bd.name", realProperty is "name" and fullObjectName is "bd". A path
                // without a dot makes the substring call below throw, and the catch then sends the
                // filter down the SQL path.
                String realProperty = filterProperty.substring(filterProperty.lastIndexOf(".") +1);
                // Changes go into a copy so that the original filter is still intact for the SQL
                // fallback if the ES attempt throws.
                QFilter copyQFilter = filter.copy();
                try{
                    Set<String> properties = new HashSet<>(2);
                    properties.add(realProperty);

                    String fullObjectName = filterProperty.substring(0, filterProperty.lastIndexOf("."));
                    // 如果有一个不需要转es，进入后面的逻辑
                    if(realProperty.length() != 0 && QMatches.isFromEs(this.ctx, fullObjectName,properties)){
                        //构造
                        if(filterProperty.startsWith(baseDataFullObjName + ".")){
                            // Strips the basedata prefix so the property is relative to the
                            // basedata entity for the ES lookup.
                            copyQFilter.__setProperty(filterProperty.substring((baseDataFullObjName+".").length()));
                        }
                        copyQFilter.__setValue(multiTypeValue);
                        return buildQFilter(copyQFilter,fullObjectName, true,joinProperty,baseDataFullObjName);
                    }
                }catch(Exception e){
                    // Any failure in the ES attempt is logged and the method continues with the
                    // SQL rewrite.
                    logger.error("Query from es error,continue to query from DB.",e);
                }
            }
            // 查询es，若失败或查询字段不包含在多语言字段中，走sql查询
            QFilterHint qFilterHint = filter.getQFilterHint();
            filter.__setCP(newCP);
            // 设置QFilterHint
            if(qFilterHint.equals(QFilterHint.FTLIKE_CONTAINS) || qFilterHint.equals(QFilterHint.CONTAINS)){
                filter.setQFilterHint(QFilterHint.CONTAINS);
            } else if (qFilterHint.equals(QFilterHint.FTLIKE_STARTWITH) || qFilterHint.equals(QFilterHint.STARTWITH)) {
                filter.setQFilterHint(QFilterHint.STARTWITH);
            } else{
                filter.setQFilterHint(QFilterHint.ENDWITH);
            }

            return filter;
        }else {
            // Plain values are translated against the root entity, with no join property or
            // basedata name.
            return buildQFilter(filter, this.rootObjName, false,null,null);
        }
    }

    private QFilter buildQFilter(QFilter filter,String rootName, boolean isMultiType, String joinProperty, String basedataName){
        QParameter qParameter = QMatches.toQParameter(this.ctx, rootName, new Object(),filter );
        QFilter newQFilter = qParameter.getMatchTransferQFilter();
        filter.maskCurrent();
        // The translation (head and its or nests) is one unit, anded before the caller's nests.
        QFilter translated = filter.__copy(false);
        // For a fuzzy hint, the property, operator, origin value and hint are all taken from the
        // translated filter. Otherwise only the value and operator are taken, and the property is
        // chosen below.
        if(ORMUtil.isFuzzyQuery(newQFilter.getQFilterHint())){
            translated.__setProperty(newQFilter.getProperty());
            translated.__setCP(newQFilter.getCP());
            translated.__setValue(newQFilter.getOriginValue());
            translated.setQFilterHint(newQFilter.getQFilterHint());
        }else{
            translated.__setValue(newQFilter.getValue());
            translated.__setCP(newQFilter.getCP());
            if(isMultiType){
                // 根据field的不同情况进行
                String newQFilterProperty = newQFilter.getProperty();
                IDataEntityProperty peropertyType = newQFilter.__getParsedProperty(this.ctx).getPeropertyType();
                // A bare primary-key property is matched through the join property directly. Any
                // other property is prefixed with the basedata name and its value rewrapped in
                // MultiBaseDataFilterValue, so later steps still see the join.
                if(newQFilterProperty.indexOf(".") == -1 && peropertyType instanceof ISimpleProperty
                        && ((ISimpleProperty) peropertyType).isPrimaryKey()){
                    translated.__setProperty(joinProperty);
                }else{
                    translated.__setProperty(basedataName + "." + newQFilterProperty);
                    MultiBaseDataFilterValue mulValue = new MultiBaseDataFilterValue(basedataName,joinProperty,newQFilter.getValue());
                    translated.__setValue(mulValue);
                }
            }else{
                translated.__setProperty(newQFilter.getProperty());
            }
        }
        // The translation's own nests are reattached with their AND or OR connectives, so the
        // translated head and its nests form one group.
        List<QFilter.QFilterNest> nests = newQFilter.getNests(false);
        for(QFilter.QFilterNest nest : nests){
            if(nest.isAnd()){
                translated.and(nest.getFilter());
            }else{
                translated.or(nest.getFilter());
            }
        }
        // Inserted ahead of the caller's existing nests, so the translation is ANDed before them.
        filter.addFirstNest(translated, "AND");
        return filter;
    }
}
