package kd.bos.orm.dataentity;

import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.orm.query.multi.FieldDecrypt;
import kd.bos.orm.query.multi.FieldEncrypt;

/**
 * Where and how the save driver stores privacy and encrypted properties, as the query reads them
 * (PropertyField): a property of non-zero privacy type in the text column "&lt;column&gt;_pr",
 * encoded by the service of its sibling "&lt;name&gt;_pr" (an IPrivacyProperty); otherwise an
 * encrypted property in the text column "&lt;column&gt;_enp", encoded by FieldEncrypt. Privacy
 * wins when both apply.
 */
final class ProtectedColumns {

    private ProtectedColumns() {
    }

    /** The column the property's value is stored in. */
    static String column(IDataEntityProperty p) {
        if (isPrivacy(p)) {
            return p.getAlias() + "_pr";
        }
        return isEncrypt(p) ? p.getAlias() + "_enp" : p.getAlias();
    }

    /** The DB type of that column. */
    static int dbType(IDataEntityProperty p, int dbType) {
        return isPrivacy(p) || isEncrypt(p) ? Types.VARCHAR : dbType;
    }

    /** The value in its stored form. */
    static Object encode(IDataEntityProperty p, Object v) {
        if (isPrivacy(p)) {
            IPrivacyProperty pr = privacyProperty(p);
            return pr == null ? v : FieldEncrypt.getPrivacyConverter(pr).convert(v);
        }
        return isEncrypt(p) ? FieldEncrypt.get((ISimpleProperty) p).convert(v) : v;
    }

    /** The plain value of a stored one. */
    static Object decode(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (isPrivacy(p)) {
            IPrivacyProperty pr = privacyProperty(p);
            return pr == null ? v : FieldDecrypt.getPrivacyConverter(pr).convert(v);
        }
        return isEncrypt(p) ? FieldDecrypt.get((ISimpleProperty) p).convert(v) : v;
    }

    private static boolean isPrivacy(IDataEntityProperty p) {
        return p instanceof ISimpleProperty && ((ISimpleProperty) p).getPrivacyType() != 0;
    }

    private static boolean isEncrypt(IDataEntityProperty p) {
        return p instanceof ISimpleProperty && ((ISimpleProperty) p).isEncrypt();
    }

    private static IPrivacyProperty privacyProperty(IDataEntityProperty p) {
        IDataEntityProperty pr = p.getParent() == null ? null : p.getParent().getProperties().get(p.getName() + "_pr");
        return pr instanceof IPrivacyProperty ? (IPrivacyProperty) pr : null;
    }
}
