/*
 * Represents one selected property of an ORM query, parsed from text such as "org.name as n" into
 * an object path, a property name and a result alias, and builds the SQL select item for it. Query
 * building fills in the column, entity alias, property metadata and an optional expression through
 * setters before toSelectField runs. The select item depends on that metadata: privacy and
 * encrypted columns get suffixed column names, and multi-language fields may be wrapped in a CASE
 * that falls back to a column on the parent entity. The flags behind that fallback are computed
 * lazily and cached per instance, and long aliases are replaced by a hash-based name.
 */
package kd.bos.orm.query.multi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;

/**
 * 可选取的字段
 */
public class PropertyField {

    /**
     * Marker column value. When field equals it, the select item is the literal NULL instead of a
     * column.
     */
    public static final String as_null_field = "__NULL_FIELD";

    /**
     * property路径所在的实体
     */
    private String fullObjectName;
    private String name;

    private String field;
    private String alias;
    private PropertySegExpress propertySegExpress;

    private boolean multiLangProperty;
    /**
     * Lazily cached results of isGLField and useGlLang; null means not yet computed.
     */
    private AtomicBoolean glField = null;
    private AtomicBoolean onlyGlLang;

    // 所属实体的别名
    private String entityAlias;
    //保留一份entityType 和property
    private IDataEntityType entityType;
    private IDataEntityProperty peropertyType;

    private EntityItemProperty propertyItem;

    /**
     * Text before the first space is the path, and the rest is the alias, with an optional leading
     * "as ". For "Org.Name as n", the path splits at its last dot into fullObjectName "org"
     * (lowercased) and name "Name", with alias "n". "Org.Name" alone ends up with alias "org.Name"
     * from init.
     */
    public PropertyField(String peropertyExpress) {
        peropertyExpress = peropertyExpress.trim();
        int blank = peropertyExpress.indexOf(' ');
        if (blank == -1) {
            name = peropertyExpress;
        } else {
            name = peropertyExpress.substring(0, blank);
            alias = peropertyExpress.substring(blank + 1).trim();
            // 支持格式："prop_name as alias"
            if (alias.toLowerCase(Locale.ENGLISH).startsWith("as ")) {
                alias = alias.substring(3).trim();
            }
        }
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            fullObjectName = name.substring(0, dot).toLowerCase();
            name = name.substring(dot + 1);
        }
        init();
    }

    public PropertyField(String fullObjectName, String name, String alias) {
        this.fullObjectName = (fullObjectName == null ? null : fullObjectName.toLowerCase());
        this.name = name;
        this.alias = alias;
        init();
    }

    /**
     * Normalizes a null object path to "". When no alias was given, it builds one from the
     * lowercased path and the name.
     */
    private void init() {
        if (fullObjectName == null) {
            fullObjectName = "";
        }
        if (alias == null || alias.length() == 0) {
            alias = name;
            if (fullObjectName.length() > 0) {
                alias = fullObjectName + '.' + alias;
            }
        }
    }

    public String getFullObjectName() {
        return fullObjectName;
    }

    public void setFullObjectName(String fullObjectName) {
        this.fullObjectName = (fullObjectName == null ? null : fullObjectName.toLowerCase());
    }

    public String getFullName() {
        if (fullObjectName != null && fullObjectName.length() > 0) {
            return new StringBuilder(fullObjectName.length() + name.length() + 1)
                    .append(fullObjectName).append('.').append(name).toString();
        }
        return name;
    }

    /**
     * Drops the first path segment: "a.b.c" gives "b.c", while a single segment "a" is returned as
     * is.
     */
    public String getParentFullObjectName() {
        if (fullObjectName != null && fullObjectName.length() > 0) {
            int dot = fullObjectName.indexOf('.');
            if (dot != -1) {
                return fullObjectName.substring(dot + 1);
            }
        }
        return fullObjectName;
    }

    /**
     * True only for multi-language properties that are not GL fields.
     */
    public boolean canIgnoreJoinMainTable() {
        if (multiLangProperty) {
            return !isGLField();
        }
        return false;
    }

    /**
     * Like getParentFullObjectName, but with the name appended: path "a.b" with name "c" gives
     * "b.c", and path "a" gives just "c".
     */
    public String getParentFullName() {
        if (fullObjectName != null && fullObjectName.length() > 0) {
            int dot = fullObjectName.indexOf('.');
            if (dot != -1) {
                return fullObjectName.substring(dot + 1) + '.' + name;
            }
        }
        return name;
    }

    public String getName() {
        return name;
    }

    public void setField(String field) {
        if (field == null || field.length() == 0) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "PropertyField_0",
                    "{0}The field must be not null.", name));
        }
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public IDataEntityProperty getPeropertyType() {
        return peropertyType;
    }

    public void setPeropertyType(IDataEntityProperty peropertyType) {
        this.peropertyType = peropertyType;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(IDataEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Matches on name and object path, ignoring case; alias and column are not compared.
     */
    public boolean isSameWith(PropertyField sf) {
        if (sf.name.equalsIgnoreCase(this.name)
                && sf.fullObjectName.equalsIgnoreCase(this.fullObjectName)) {
            return true;
        }
        return false;
    }

    /**
     * Renders against a single table. entityTrans maps the property name to the field whose column
     * is used, and expressions render themselves. When alias is true, the alias follows in double
     * quotes.
     */
    public String toSingleTableSelectField(boolean alias, Function<String, PropertyField> entityTrans) {
        if (isExpress()) {
            if (alias) {
                return new StringBuilder().append(propertySegExpress.toSingleTableString(alias, entityTrans)).append(' ').append('"').append(this.alias).append('"').toString();
            }

            return propertySegExpress.toSingleTableString(alias, entityTrans);
        }

        PropertyField pf = entityTrans.apply(name);
        if (alias) {
            return new StringBuilder().append(pf.field).append(' ').append('"').append(this.alias).append('"').toString();
        }
        return pf.field;
    }


    public String toSelectField(boolean withAlias, QContext ctx) {
        return toSelectField(withAlias, ctx, false);
    }

    public String toSelectField(boolean withAlias, boolean newWhenSame, QContext ctx) {
        return toSelectField0(withAlias, ctx, false, newWhenSame);
    }

    public String toSelectField(boolean withAlias, QContext ctx, boolean ignoreGL) {
        return toSelectField0(withAlias, ctx, ignoreGL, false);
    }

    /**
     * Build order: the literal NULL for the marker field; otherwise the expression, or
     * "entityAlias.column" with a _pr suffix for privacy columns or _enp for encrypted ones; then
     * the optional multi-language fallback; then the alias. For expressions, the first segment of
     * the object path is passed as the root object.
     */
    private String toSelectField0(boolean withAlias, QContext ctx, boolean ignoreGL, boolean newWhenSame) {
        if (as_null_field.equals(field)) {
            if (withAlias) {
                return "NULL " + genShortAlias(name, newWhenSame);
            }
            return "NULL";
        }
        StringBuilder selectField = new StringBuilder(64);
        if (isExpress()) {
            int dot = this.fullObjectName.indexOf('.');
            String rootObjName;
            if (dot == -1) {
                rootObjName = this.fullObjectName;
            } else {
                rootObjName = this.fullObjectName.substring(0, dot);
            }

            selectField.append(propertySegExpress.toString(rootObjName, ctx, ignoreGL));
        } else {
            selectField.append(ctx.getSimpleEntityAlias(entityAlias)).append('.').append(field);
            if (this.peropertyType instanceof ISimpleProperty && ((ISimpleProperty) this.peropertyType).getPrivacyType() != 0) {

                selectField.append("_pr");

            } else if (this.peropertyType instanceof ISimpleProperty && ((ISimpleProperty) this.peropertyType).isEncrypt()) {
                selectField.append("_enp");
            }
        }
        if (multiLangProperty && !ignoreGL && isGLField()) {
            String parentEntityAlias = this.fullObjectName;
            // The fallback column sits on the entity named by the full object path and uses the
            // property's own alias as its column name. It takes the same suffix as the main
            // column.
            String glField = ctx.getSimpleEntityAlias(parentEntityAlias) + '.' + this.peropertyType.getAlias();
            StringBuilder tempSb = new StringBuilder(128);
            boolean _isSimpleProp = this.peropertyType instanceof ISimpleProperty;
            // As for the localized column, the privacy check wins when both apply.
            if (_isSimpleProp && ((ISimpleProperty) this.peropertyType).isEncrypt()
                    && ((ISimpleProperty) this.peropertyType).getPrivacyType() == 0) {
                glField += "_enp";
                // Empty and single-space values are stored encrypted, so the CASE compares TO_CHAR
                // of the column with the encrypted forms of "" and " " to detect blanks and fall
                // back. When only the GL text is used, the column is selected directly with no
                // CASE.
                if (useGlLang()) {
                    tempSb.append(glField);
                } else {
                    tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
                            .append(" WHEN ").append("TO_CHAR(").append(selectField).append(")")
                            .append(" = '").append(getEncryptedData(""))
                            .append("' THEN ").append(glField)
                            .append(" WHEN ").append("TO_CHAR(").append(selectField).append(")")
                            .append(" = '").append(getEncryptedData(" "))
                            .append("' THEN ").append(glField)
                            .append(" ELSE ").append(selectField)
                            .append(" END");
                }
            } else if (_isSimpleProp && ((ISimpleProperty) this.peropertyType).getPrivacyType() != 0L) {
                glField += "_pr";
                // Privacy columns fall back only on null; blank text is not compared here.
                if (useGlLang()) {
                    tempSb.append(glField);
                } else {
                    tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
                            .append(" ELSE ").append(selectField)
                            .append(" END");
                }
            } else if (ORMConfiguration.useSingleLang() || useGlLang()) {
                tempSb.append(glField);
            } else {
                tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
                        .append(" WHEN ").append(selectField).append(" = '")
                        .append("' THEN ").append(glField)
                        .append(" WHEN ").append(selectField).append(" = ' ")
                        .append("' THEN ").append(glField)
                        .append(" ELSE ").append(selectField)
                        .append(" END");
            }

            selectField = tempSb;
        }
        if (withAlias) {
            // The alias is chosen from the final SQL text, so an over-long alias is hashed from
            // the whole CASE expression, not just the column.
            selectField.append(this.genShortAlias(selectField.toString(), newWhenSame));
        }
        return selectField.toString();
    }

    /**
     * True when the main entity two levels up (the parent of the parent type) has a persisted
     * property of the same name and this property is persisted too. The answer, including false,
     * is cached in glField after the first call.
     */
    public boolean isGLField() {
        if (glField != null)
            return glField.get();
        glField = new AtomicBoolean();
        IDataEntityType mainDT = this.peropertyType.getParent().getParent();
        if (mainDT != null) {
            ISimpleProperty mainProperty = (ISimpleProperty) mainDT.getProperties().get(this.name);
            if (mainProperty != null && !mainProperty.isDbIgnore() && !this.peropertyType.isDbIgnore()) {
                glField.set(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads useGlangText from this property when it is a locale property, otherwise from the
     * same-named locale property on the main entity two levels up, and defaults to false. The
     * answer is cached, except when the metadata or name is still null; in that case a call made
     * before setPeropertyType does not fix the result.
     */
    public boolean useGlLang() {
        if (onlyGlLang != null) {
            return onlyGlLang.get();
        }
        if (peropertyType == null || name == null) {
            return false;
        } else {
            onlyGlLang = new AtomicBoolean(false);
            if (peropertyType instanceof ILocaleProperty) {
                onlyGlLang.set(((ILocaleProperty) peropertyType).useGlangText());
                return onlyGlLang.get();
            } else if (peropertyType.getParent() == null) {
                // 没有parent时不使用GL语言
                return onlyGlLang.get();
            }

            IDataEntityType mainDT = peropertyType.getParent().getParent();
            if (mainDT != null) {
                ISimpleProperty mainProperty = (ISimpleProperty) mainDT.getProperties().get(this.name);
                if (mainProperty instanceof ILocaleProperty) {
                    onlyGlLang.set(((ILocaleProperty) mainProperty).useGlangText());
                    return onlyGlLang.get();
                }
            }
        }
        return onlyGlLang.get();
    }

    /**
     * Static cache shared by all instances and keyed by the plain text; this class only passes ""
     * and " ". It spares re-encrypting while CASE expressions are built.
     */
    private static Map<String, String> cachedEncryptData = new ConcurrentHashMap<>(2);

    /**
     * 获取加密后的字符串
     */
    private String getEncryptedData(String plain) {
        if (cachedEncryptData.containsKey(plain)) {
            return cachedEncryptData.get(plain);
        }
        String encrypted = EncrypterFactory.getEncrypter().encode(plain);
        cachedEncryptData.put(plain, encrypted);
        return encrypted;
    }

    /**
     * Read from the system property orm.field.alias.maxlength, with a default of 22.
     */
    private static final int maxLength = Integer.getInteger("orm.field.alias.maxlength", 22);

    /**
     * An alias within the limit is used as is. Otherwise, select text shorter than the limit is
     * reused, unless newWhenSame asks for a distinct name. Failing both, the alias becomes "_F_"
     * plus the absolute hashCode of the select text, so a hash of -12345 gives "_F_12345". The
     * result starts with a space and is double-quoted.
     */
    public String genShortAlias(String selectField, boolean newWhenSame) {
        if (alias.length() <= maxLength) {
            return " \"" + alias + '"';
        } else if (selectField.length() < maxLength && !newWhenSame) {
            return " \"" + selectField + '"';
        }
        int hash = selectField.hashCode();
        // Negating Integer.MIN_VALUE overflows back to itself, so that hash maps to 0 instead.
        if (hash == Integer.MIN_VALUE) {
            hash = 0;
        } else if (hash < 0) {
            hash = -hash;
        }
        return " \"_F_" + hash + '"';
    }

    public boolean isMultiLangProperty() {
        return multiLangProperty;
    }

    public void setMultiLangProperty(boolean multiLangProperty) {
        this.multiLangProperty = multiLangProperty;
    }

    public EntityItemProperty getPropertyItem() {
        return propertyItem;
    }

    public void setPropertyItem(EntityItemProperty propertyItem) {
        this.propertyItem = propertyItem;
    }

    /**
     * Inner fields are those whose alias starts with ORMImpl.QUERY_INNER_PK_PREFIX.
     */
    public boolean isInnerField() {
        return alias != null && alias.startsWith(ORMImpl.QUERY_INNER_PK_PREFIX);
    }

    public boolean isExpress() {

        return null != propertySegExpress && propertySegExpress.isExpress();
    }

    public PropertySegExpress getPropertySegExpress() {
        return propertySegExpress;
    }

    public void setPropertySegExpress(PropertySegExpress propertySegExpress) {
        this.propertySegExpress = propertySegExpress;
    }

    /**
     * Rebuilds the property text without the alias: the expression's string form, or "path.name"
     * (just the name when the path is empty).
     */
    public String getOriginalPropertyString() {
        StringBuilder sb = new StringBuilder(128);
        if (isExpress()) {
            sb.append(propertySegExpress);
        } else {

            if (fullObjectName != null && fullObjectName.length() > 0) {
                sb.append(fullObjectName).append('.');
            }
            sb.append(name);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getOriginalPropertyString());
        if (alias != null) {
            sb.append(' ').append('"').append(alias).append('"');
        }
        return sb.toString();
    }
}
