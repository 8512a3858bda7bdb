package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * The protected form of a simple property of the same entity (whose privacy type is non-zero):
 * named "&lt;name&gt;_pr", on the column "&lt;column&gt;_pr" that holds the value encoded by the
 * privacy service. The entity's values are saved and read through the original property; a filter
 * "&lt;name&gt;_pr = value" compares the encoded value with the column.
 */
public class PrivacyProperty extends DynamicSimpleProperty implements IPrivacyProperty {

    private final String originalPropKey;
    private final IPrivacyDataService service;

    /** The original property must have its column (alias) set. */
    public PrivacyProperty(ISimpleProperty original, IPrivacyDataService service) {
        super(original.getName() + "_pr", String.class, null);
        setAlias(original.getAlias() + "_pr");
        this.originalPropKey = original.getName();
        this.service = service;
    }

    @Override
    public IPrivacyDataService getPrivacyDataService() {
        return service;
    }

    @Override
    public String getOriginalPropKey() {
        return originalPropKey;
    }
}
