/*
 * Codec backed by fastjson: it writes objects as JSON text and parses JSON text or bytes back into
 * a target type.
 */
package com.calvatro.soa.client.annotation.config;

import com.alibaba.fastjson.JSON;
import com.calvatro.soa.client.business.SoaBusinessClientConstant;
import com.calvatro.soa.client.business.SoaTypeReference;

import java.lang.reflect.Type;

public class DefaultSoaJsonCallCodec implements SoaJsonCallCodec {

    @Override
    public String encode(Object param) throws Exception {
        // Serialization features come from a shared client constant, so every encode through this
        // codec uses the same settings.
        return JSON.toJSONString(param, SoaBusinessClientConstant.SOA_FAST_JSON_DEFAULT_SERIALIZE_FEATURE);
    }

    @Override
    public Object decode(String jsonResult, Type type) {
        return JSON.parseObject(jsonResult, type);
    }

    @Override
    public Object decode(String jsonResult, SoaTypeReference type) {
        // Hands the client's own type reference straight to fastjson's parser.
        return JSON.parseObject(jsonResult, type);
    }

    @Override
    public Object decode(byte[] jsonResult, Type type) throws Exception {
        return JSON.parseObject(jsonResult, type);
    }


}
