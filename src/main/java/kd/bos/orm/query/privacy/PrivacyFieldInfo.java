package kd.bos.orm.query.privacy;

import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.QueryMeta;
import kd.bos.orm.query.multi.FieldDecrypt;

/**
 * A privacy column of a query result: its alias and the privacy property whose service decodes
 * its stored values.
 */
public class PrivacyFieldInfo {

    private final String alias;
    private final QueryMeta.Converter decoder;

    public PrivacyFieldInfo(String alias, IPrivacyProperty privacyProperty) {
        this.alias = alias;
        this.decoder = FieldDecrypt.getPrivacyConverter(privacyProperty);
    }

    public String getAlias() {
        return alias;
    }

    /** The plain value of a stored one; null stays null. */
    public Object decode(Object stored) {
        return stored == null ? null : decoder.convert(stored);
    }
}
