/*
 * Turns stored, encoded column values back into Java values while query results are read. get
 * picks one of three shared, stateless converters by the column's DB type and property type; each
 * runs Encrypters.decode and then builds a String, a BigDecimal or a Timestamp.
 * getPrivacyConverter instead makes a PrivacyConverter for one privacy property, which hands
 * decoding to that property's IPrivacyDataService and then coerces the result to the Java type of
 * the property it stands for. Blank input gives an empty string for text and null for the amount
 * and timestamp converters.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyDataService;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DataSetDataType;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.Encrypters;

import org.apache.commons.beanutils.ConvertUtils;

public class FieldDecrypt {

    /**
     * Shared by every text column. Blank input maps to an empty string rather than null, unlike
     * the amount and timestamp converters.
     */
    private static final QueryMeta.Converter textConverter = new QueryMeta.Converter() {

        @Override
        public Object convert(Object value) {
            if (StringUtils.isBlank(value)) {
                return "";
            } else {
                return Encrypters.decode(String.valueOf(value));
            }
        }
    };

    /**
     * Non-blank input is decoded and passed to the BigDecimal constructor, so the decoded text
     * must be a plain decimal such as "12.50"; other text throws NumberFormatException.
     */
    private static final QueryMeta.Converter amountConverter = new QueryMeta.Converter() {

        @Override
        public Object convert(Object value) {
            if (StringUtils.isBlank(value)) {
                return null;
            } else {
                return new BigDecimal(Encrypters.decode(String.valueOf(value)));
            }
        }
    };

    private static final QueryMeta.Converter timestampConverter = new QueryMeta.Converter() {

        // the decoded value is a long of milliseconds
        @Override
        public Object convert(Object value) {
            // Blank input gives null. Otherwise the decoded text goes through Long.parseLong, so
            // "1000" becomes a Timestamp of 1000 ms and non-numeric text throws
            // NumberFormatException.
            if (StringUtils.isBlank(value)) {
                return null;
            } else {
                String str = Encrypters.decode(String.valueOf(value));
                return new Timestamp(Long.parseLong(str));
            }
        }
    };

    /**
     * Unlike get, this builds a new converter on each call because the converter holds the
     * property it decodes for.
     */
    public static QueryMeta.Converter getPrivacyConverter(final IPrivacyProperty prop) {
        return new PrivacyConverter(prop);
    }

    /**
     * Holds one privacy property; convert delegates decoding to that property's service, then
     * convertValue coerces the decoded value.
     */
    static class PrivacyConverter implements QueryMeta.Converter {

        IPrivacyProperty prop;

        public PrivacyConverter(IPrivacyProperty prop) {
            this.prop = prop;
        }

        @Override
        public Object convert(Object encoded) {
            IPrivacyDataService service = prop.getPrivacyDataService();
            Object value = service.decode(encoded);

            return convertValue(value);

        }

        /**
         * True only for a non-blank string of ASCII digits. The regex alone would also accept an
         * empty string, which the first check rules out.
         */
        private boolean isNumeric(String text) {
            if (text == null || "".equals(text.trim())) {
                return false;
            }
            return text.matches("^[0-9]*$");
        }

        /**
         * Coerces a decoded value to the Java type of the original property, looked up by
         * getOriginalPropKey in the same parent type. Null stays null, a property without a parent
         * returns the value as is, and a value already of the target type is returned unchanged.
         */
        private Object convertValue(Object value) {

            if (value == null) {
                return null;
            }

            if (this.prop.getParent() == null) {
                return value;
            }

            IDataEntityProperty originProp = this.prop.getParent().getProperties().get(
                    prop.getOriginalPropKey());
            DataType newtype = DataSetDataType.getDataType(originProp.getPropertyType());

            if (newtype.getJavaType().isInstance(value)) {
                return value;
            }

            // Branches on the target DataType's ordinal: 1, 3 and 5 go through ConvertUtils to the
            // target Java type, 6 builds a java.util.Date, 7 builds a Timestamp, and any other
            // ordinal returns the value untouched.
            switch (newtype.ordinal) {
                case 1:
                case 3:
                case 5:
                    return ConvertUtils.convert(value, newtype.getJavaType());
                case 6:
                    // A digits-only string is read as epoch milliseconds, so "1000" becomes a Date
                    // of 1000 ms. Other text is parsed in the layout Date.toString produces, with
                    // US day and month names; a parse failure is wrapped in OrmException carrying
                    // the value.
                    if (isNumeric(value.toString())) {
                        return new Date(Long.parseLong(value.toString()));
                    } else {
                        DateFormat df
                                = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                        try {
                            return df.parse(value.toString());
                        } catch (ParseException e) {
                            throw new OrmException("bos-exception", BosRes.get("bos-ormengine", "FieldDecrypt_0",
                                    "Privacy data Decode error\uff0cvalue:{0}", new Object[]{value}), e);
                        }
                    }
                case 7:
                    // Same two paths as the date case, but the millisecond value is wrapped as a
                    // Timestamp.
                    if (isNumeric(value.toString())) {
                        return new Timestamp(Long.parseLong(value.toString()));
                    } else {
                        DateFormat df
                                = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                        try {
                            Date date = df.parse(value.toString());
                            return new Timestamp(date.getTime());
                        } catch (ParseException e) {
                            throw new OrmException("bos-exception", BosRes.get("bos-ormengine", "FieldDecrypt_0",
                                    "Privacy data Decode error\uff0cvalue:{0}", new Object[]{value}), e);
                        }
                    }
                default:
                    return value;
            }


        }
    }

    static class ClassHolder {

        private static Class<?> textPropCls;

        static {
            try {
                textPropCls = Class.forName("kd.bos.entity.property.TextProp");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Chooses a converter by the column's DB type. VARCHAR and NVARCHAR decode to text. Any other
     * column decodes to a Timestamp when the property maps to TimestampType or DateType, and
     * otherwise to BigDecimal.
     */
    public static QueryMeta.Converter get(ISimpleProperty property) {
        if (Types.VARCHAR == property.getDbType() || Types.NVARCHAR == property.getDbType()) {
            return textConverter;
        } else {
            // Only non-text columns reach here. The Java type of the property's DataSetDataType
            // decides: Date or any subclass, such as Timestamp, gets the timestamp converter, and
            // every other type gets the BigDecimal converter.
            if (Date.class.isAssignableFrom(DataSetDataType.getDataType(property.getPropertyType()).getJavaType())) {
                return timestampConverter;
            }
            return amountConverter;
        }
    }
}
