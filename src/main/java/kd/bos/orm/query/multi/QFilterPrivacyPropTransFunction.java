/*
 * Rewrites filters on privacy properties so that to_char of the column is compared with a value
 * passed through the property's privacy converter. Filters with expression values, on unknown
 * objects or on other properties return unchanged. Privacy properties accept only exact-match
 * operators, and any other operator raises ORMArgInvalidException.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.QueryMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

public class QFilterPrivacyPropTransFunction implements Function<QFilter, QFilter> {
    private String rootObjName;
    private QContext ctx;
    private Log logger = LogFactory.getLog(QFilterPrivacyPropTransFunction.class);

    public QFilterPrivacyPropTransFunction(String rootObjName, QContext ctx) {
        this.ctx = ctx;
        this.rootObjName = rootObjName;
    }

    @Override
    public QFilter apply(QFilter filter) {
        // Expression values pass through unchanged.
        if (filter.isExpressValue()) {
            return filter;
        }
        String propName = filter.getProperty();
        int dot = propName.lastIndexOf('.');
        String objectName;
        // A path without a dot belongs to the root; otherwise, with root bill, org.phone gives
        // object bill.org and propName phone.
        if (dot == -1) {
            objectName = rootObjName;
        } else {
            objectName = rootObjName + '.' + propName.substring(0, dot);
            propName = propName.substring(dot + 1);
        }

        EntityItem entityItem = null;
        // Lookup failures are logged and treated like a missing object, so the filter is returned
        // unchanged.
        try {
            entityItem = ctx.getEntityItem(objectName);
        } catch (Exception e) {
            logger.error(objectName + ", QFilterPrivacyPropTransFunction.apply getEntityItem occur an error: " + e.getMessage());
        }

        if (entityItem == null) {
            return filter;
        }
        IDataEntityProperty dataProp = entityItem.entityType.getProperties().get(propName);
        if (!(dataProp instanceof IPrivacyProperty)) {
            return filter;
        }
        // Operators are compared case-sensitively; anything other than =, != or <> is rejected.
        if (!("=".equals(filter.getCP()) || "!=".equals(filter.getCP()) || "<>".equals(filter.getCP()))) {
            throw new ORMArgInvalidException(BosErrorCode.filterSqlBuilder.getMessage(), BosRes.get("bos-ormengine", "QFilterPrivacyPropTransFunction_0", "Privacy type fields only support exact matches.", new Object[0]));// 隐私类型字段只支持精确匹配
        }

        // to_char wraps the full original path, not just propName, and the value is replaced by
        // its converted form.
        filter.__setProperty("to_char(" + filter.getProperty() + ")");
        QueryMeta.Converter converter = FieldEncrypt.getPrivacyConverter((IPrivacyProperty) dataProp);
        Object value = converter.convert(filter.getValue());
        filter.__setValue(value);
        return filter;
    }
}
