/*
 * Contract for encoding call parameters as JSON text and decoding results, from a string or from
 * bytes, into a reflective type or a client type reference. Every method may throw.
 */
package com.calvatro.soa.client.annotation.config;

import com.calvatro.soa.client.business.SoaTypeReference;

import java.lang.reflect.Type;

public interface SoaJsonCallCodec {

    String encode(Object param) throws Exception;

    Object decode(String jsonResult, Type type) throws Exception;

    Object decode(String jsonResult, SoaTypeReference type) throws Exception;

    Object decode(byte[] jsonResult, Type type) throws Exception;

}
