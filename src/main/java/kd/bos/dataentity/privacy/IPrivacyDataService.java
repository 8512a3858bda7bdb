package kd.bos.dataentity.privacy;

/**
 * Turns privacy-protected values into their stored form and back.
 */
public interface IPrivacyDataService {

    Object encode(Object value);

    Object decode(Object value);
}
