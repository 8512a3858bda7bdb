/*
 * Rewrites a non-expression QFilter on an encrypted simple property so that the database compares
 * to_char(column) against values passed through the field's encryption converter. The property
 * path is split into an entity path relative to rootObjName and a leaf name, and both are resolved
 * through QContext. If the entity cannot be resolved or the property is not encrypted, the filter
 * is returned as it came. Equality, inequality, in and not in are rewritten in place on the same
 * filter object, and encrypted date fields reject any other operator.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.QueryMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

public class QFilterDecryptTransFunction implements Function<QFilter, QFilter> {

    private String rootObjName;

    private QContext ctx;

    private Log logger = LogFactory.getLog(QFilterDecryptTransFunction.class);

    public QFilterDecryptTransFunction(String rootObjName, QContext ctx) {
        this.ctx = ctx;
        this.rootObjName = rootObjName;
    }

    @Override
    public QFilter apply(QFilter filter) {
        // 仅处理非表达式值
        if (!filter.isExpressValue()) {
            String p = filter.getProperty();
            // Splits at the last dot: "entry.name" gives entity root + ".entry" and leaf "name"; a
            // path without a dot stays on the root entity.
            int dot = p.lastIndexOf('.');
            String objName;
            if (dot == -1) {
                objName = this.rootObjName;
            } else {
                objName = this.rootObjName + '.' + p.substring(0, dot);
                p = p.substring(dot + 1);
            }

            EntityItem ei = null;
            try {
                ei = this.ctx.getEntityItem(objName);
            }catch (Exception e){
                // A lookup failure is only logged, so ei stays null and the filter is returned
                // unchanged below.
                logger.error(objName +", QFilterDecryptTransFunction.apply getEntityItem occur an error: "+e.getMessage());
            }


            if (ei == null){
                return filter;
            }

            @SuppressWarnings("rawtypes")
            IDataEntityProperty dp = ei.entityType.getProperties().get(p);

            if (dp instanceof ISimpleProperty && ((ISimpleProperty) dp).isEncrypt()) {

                String cp = filter.getCP();

                // The converter from FieldEncrypt transforms each comparison value so it can match
                // the stored form.
                QueryMeta.Converter cc = FieldEncrypt.get((ISimpleProperty) dp);

                //如果加密的是时间类型字段，不支持用to_char来转换，抛出异常
                if(isDateProp((ISimpleProperty) dp) && !"=".equals(cp) && !"!=".equals(cp) && !"<>".equals(cp)){
                    throw new ORMArgInvalidException(BosErrorCode.filterSqlBuilder.getMessage(),
                            BosRes.get("bos-ormengine","QFilterDecryptTransFunction_0", "加密日期类型字段仅支持 等于/不等于 匹配", new Object[0]));
                }

                // For non-date fields, operators other than these and in/not in leave the filter
                // unchanged.
                if ("=".equals(cp) || "<>".equals(cp)|| "!=".equals(cp)) {
                    filter.__setProperty("to_char(" + filter.getProperty() + ")");
                    Object value = filter.getValue();
                    filter.__setValue(cc.convert(value));
                }
                else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
                    Object values = filter.getValue();
                    List<Object> valueList = new ArrayList<>();
                    // The value is normalised into a list: array elements and Iterable items are
                    // converted one by one, and any other single value becomes a one-element list.
                    if (values.getClass().isArray()) {
                        Object[] valueArray = (Object[]) values;
                        for (Object value : valueArray) {
                            valueList.add(cc.convert(value));
                        }
                    } else if (values instanceof Iterable<?>) {
                        Iterable<?> iterableValue = (Iterable<?>) values;
                        for (Iterator<?> iterator = iterableValue.iterator(); iterator.hasNext();) {
                            Object value = iterator.next();
                            valueList.add(cc.convert(value));
                        }
                    } else {
                        valueList.add(cc.convert(values));
                    }
                    filter.__setProperty("to_char(" + filter.getProperty() + ")");
                    filter.__setValue(valueList);
                }
            }
        }
        return filter;
    }

    private boolean isDateProp(ISimpleProperty dp){
        // Compares against the JDBC type codes for DATE and TIMESTAMP.
        return dp.getDbType() == java.sql.Types.DATE || dp.getDbType() == java.sql.Types.TIMESTAMP;
    }

}
