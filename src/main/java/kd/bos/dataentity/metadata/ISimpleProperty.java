package kd.bos.dataentity.metadata;

/**
 * A property holding one plain value in one column.
 */
public interface ISimpleProperty extends IDataEntityProperty {

    boolean isPrimaryKey();

    /** True when the column holds ciphertext (read from the column with suffix "_enp"). */
    boolean isEncrypt();

    /** Non-zero when the value is privacy-protected (read from the column with suffix "_pr"). */
    int getPrivacyType();

    /** The column's JDBC type (java.sql.Types). */
    int getDbType();
}
