package kd.bos.entity.param;

import java.util.Set;

/**
 * A request for the values of some system parameters, by key.
 */
public class CustomParam {

    private final Set<String> keys;

    public CustomParam(Set<String> keys) {
        this.keys = keys;
    }

    public Set<String> getKeys() {
        return keys;
    }
}
