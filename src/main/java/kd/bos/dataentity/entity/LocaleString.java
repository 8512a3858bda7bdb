package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A multi-language text kept in a map from locale id to text.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
}
