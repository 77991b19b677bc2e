/*
 * Trims first, so surrounding whitespace is accepted; null counts as invalid instead of raising an
 * error.
 */
package com.calvatro.soa.common.util;

import com.alibaba.fastjson.JSON;

/**
 * 校验字符串是否为合法的 JSON 文本（对象、数组或单个值）
 */
public class JsonValidator {

    public boolean validate(String input) {
        if (input == null) {
            return false;
        }
        return JSON.isValid(input.trim());
    }
}
