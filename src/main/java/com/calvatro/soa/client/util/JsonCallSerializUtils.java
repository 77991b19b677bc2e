/*
 * Turns call parameters into JSON text, and decodes JSON bytes or text back into objects, through
 * the codec held by the global config. Decoding picks its path from the form of the target type.
 * setDefaultCodec replaces that global codec, so it changes every later encode and decode.
 */
package com.calvatro.soa.client.util;

import com.calvatro.soa.client.annotation.config.SoaJsonCallCodec;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.business.SoaTypeReference;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public final class JsonCallSerializUtils {
	
	private static SoaJsonCallCodec defaultCodec = SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec();
	
	public static Object decodeParams(Object data , Object type) throws Exception{
		// A byte array goes straight to the byte overload and a String is first turned into UTF-8
		// bytes; anything else, null included, throws IllegalStateException.
		if(data instanceof byte[]){
			return decodeParams((byte[])data, type);
		}else if(data instanceof String){
			return decodeParams(((String)data).getBytes("UTF8") , type);
		}else{
			throw new IllegalStateException(" wrong return type" );
		}
	}
	
	/**
	 * Null data gives null. A String target gets the raw UTF-8 text without going through the codec.
	 * The codec is read from the global config on every call.
	 */
	public static Object decodeParams(byte[] data , Object type) throws Exception{
		if(data == null){
			return null;
		}
		// Class is checked before Type because every Class is also a Type; in the other order,
		// String.class would reach the codec instead of returning the raw text.
		if(type instanceof Class){
			if(type == String.class){
				return new String(data, StandardCharsets.UTF_8);
			}
			return SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec().decode(data, (Class)type);
		}else if(type instanceof Type){
			return SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec().decode(data, (Type)type);
		}else if(type instanceof SoaTypeReference){
			SoaTypeReference soaTypeReference = (SoaTypeReference)type;
			if(soaTypeReference.getOriginalType() == String.class){
				return new String(data, StandardCharsets.UTF_8);
			}
			// This path hands the codec text, not bytes.
			return SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec().decode(new String(data, StandardCharsets.UTF_8), (SoaTypeReference)type);
		}
		throw new IllegalArgumentException(" decodeParams type must be Type or Class " + type);
	}

	public static String encodeParams2String(Object... objects) throws Exception {
		// A single argument is encoded on its own and any other count as an array:
		// encodeParams2String(a) gives the JSON of a, while encodeParams2String(a, b) gives a JSON
		// array.
		if(objects.length == 1){
			return SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec().encode(objects[0]);
		}
		return SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec().encode(objects);
	}
	
	public static void setDefaultCodec(SoaJsonCallCodec jsonCallCodec){
		JsonCallSerializUtils.defaultCodec = jsonCallCodec;
		SoaJsonCallGlobalConfig.getInstance().setJsonCallCodec(jsonCallCodec);
	}
}
