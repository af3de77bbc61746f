/*
 * Holds a server reply parsed from JSON; Lombok's @Data generates its getters and setters.
 * isSuccessful compares the reply code with the success constant, and getData reads one key from
 * the data object.
 */
package com.allerio.sdk.domain;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.Constants;

import lombok.Data;

/**
 * 服务端返回结果：code 为 Constants.OPSUCCESS 时成功，data 为返回数据
 */
@Data
public class AllerioSDKResult {
    private String code;
    private String msg;
    private JSONObject data;
    private String operation_identification;

    public boolean isSuccessful() {
        // Calling equals on the constant makes a null code count as a failure.
        return Constants.OPSUCCESS.equals(code);
    }

    public Object getData(String key) {
        // Null when the reply has no data object at all, as well as when the key is absent.
        return data == null ? null : data.get(key);
    }
}
