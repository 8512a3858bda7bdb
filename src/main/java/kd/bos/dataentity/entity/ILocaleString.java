package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A multi-language text: the text per locale id (e.g. "zh_CN").
 */
public interface ILocaleString extends Map<String, String> {
}
