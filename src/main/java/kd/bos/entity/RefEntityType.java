package kd.bos.entity;

/**
 * A stand-in for referenced base data that holds only the properties the reference reads; the
 * full type is the one registered under the same name.
 */
public class RefEntityType extends BasedataEntityType {

    public RefEntityType(String name) {
        super(name);
    }
}
