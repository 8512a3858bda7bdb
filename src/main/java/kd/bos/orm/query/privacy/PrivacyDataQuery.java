package kd.bos.orm.query.privacy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.util.ConfigurationUtil;

/**
 * Finds the privacy columns of a query. A privacy property (privacy type not 0) is stored in
 * the column of its sibling property "&lt;name&gt;_pr", an IPrivacyProperty whose service
 * encodes and decodes the values.
 */
public final class PrivacyDataQuery {

    private PrivacyDataQuery() {
    }

    /** True when the setting orm.privacy.&lt;table&gt;.&lt;column&gt; (lower case) is true; default false. */
    public static boolean isPrivacyProperty(String columnName, String tableName) {
        if (columnName == null || columnName.isEmpty() || tableName == null || tableName.isEmpty()) {
            return false;
        }
        return ConfigurationUtil.getBoolean(("orm.privacy." + tableName + '.' + columnName).toLowerCase(Locale.ENGLISH),
                false);
    }

    /** The alias of the selected primary key of the entity, or null when it is not selected. */
    public static String getPkAlias(PropertyField[] selectFields, IDataEntityType entityType) {
        for (PropertyField pf : selectFields) {
            if (!pf.isExpress() && pf.getPeropertyType() != null && pf.getPeropertyType() == entityType.getPrimaryKey()) {
                return pf.getAlias();
            }
        }
        return null;
    }

    /**
     * The selected privacy columns whose values still need decoding, by alias. With field
     * conversion on (the default) the query meta already decodes them, so the map is empty.
     */
    public static Map<String, PrivacyFieldInfo> getPrivacyFields(RowMeta rowMeta, PropertyField[] selectFields,
            String rootFullObjectName, String pkAlias, QContext ctx) {
        Map<String, PrivacyFieldInfo> map = new HashMap<>();
        if (ctx.getORMHint().isConvertField()) {
            return map;
        }
        for (PropertyField pf : selectFields) {
            IDataEntityProperty dp = pf.getPeropertyType();
            if (pf.isExpress() || !(dp instanceof ISimpleProperty) || ((ISimpleProperty) dp).getPrivacyType() == 0
                    || dp.getParent() == null || rowMeta.getField(pf.getAlias(), false) == null) {
                continue;
            }
            IDataEntityProperty privacyProp = dp.getParent().getProperties().get(dp.getName() + "_pr");
            if (privacyProp instanceof IPrivacyProperty) {
                map.put(pf.getAlias(), new PrivacyFieldInfo(pf.getAlias(), (IPrivacyProperty) privacyProp));
            }
        }
        return map;
    }
}
