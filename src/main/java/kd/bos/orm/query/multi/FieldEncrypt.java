package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.Encrypters;

/**
 * The encode twin of {@link FieldDecrypt}: turns a plain value into the stored form of an
 * encrypted or privacy column, so a filter can compare it with the column. A text column stores
 * the encoded text; another column stores the encoded plain decimal (numbers, without trailing
 * zeros) or epoch milliseconds (dates). Saving must store values in this same form.
 */
public class FieldEncrypt {

    private static final QueryMeta.Converter textConverter = value ->
            value == null ? null : Encrypters.encode(String.valueOf(value));

    private static final QueryMeta.Converter valueConverter = value -> {
        if (value == null) {
            return null;
        }
        String text;
        if (value instanceof Date) {
            text = String.valueOf(((Date) value).getTime());
        } else if (value instanceof Number) {
            text = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        } else {
            text = String.valueOf(value);
        }
        return Encrypters.encode(text);
    };

    /** Chooses the converter by the column's DB type, as FieldDecrypt does. */
    public static QueryMeta.Converter get(ISimpleProperty property) {
        if (Types.VARCHAR == property.getDbType() || Types.NVARCHAR == property.getDbType()) {
            return textConverter;
        }
        return valueConverter;
    }

    /** Encodes through the property's privacy service. */
    public static QueryMeta.Converter getPrivacyConverter(IPrivacyProperty prop) {
        return value -> prop.getPrivacyDataService().encode(value);
    }
}
