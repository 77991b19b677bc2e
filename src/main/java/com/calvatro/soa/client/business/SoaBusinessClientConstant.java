/*
 * Holds the fastjson features that encodeParam applies, so non-string map keys in encoded
 * arguments are written as strings.
 */
package com.calvatro.soa.client.business;

import com.alibaba.fastjson.serializer.SerializerFeature;

public class SoaBusinessClientConstant {

	public static final SerializerFeature[] SOA_FAST_JSON_DEFAULT_SERIALIZE_FEATURE= new SerializerFeature[]{
			SerializerFeature.WriteNonStringKeyAsString
	};

}
