package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property holding the protected form of another property of the same entity.
 */
public interface IPrivacyProperty extends IDataEntityProperty {

    IPrivacyDataService getPrivacyDataService();

    /** The name of the property whose value this one protects. */
    String getOriginalPropKey();
}
