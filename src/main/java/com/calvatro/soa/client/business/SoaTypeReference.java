package com.calvatro.soa.client.business;

import com.alibaba.fastjson.TypeReference;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Result type of a soa call, declared as an anonymous subclass, for example
 * {@code new SoaTypeReference<List<Order>>(){}}.
 */
public class SoaTypeReference<T> extends TypeReference<T> {

	/**
	 * T exactly as declared by the subclass; getType() may return fastjson's cached equal
	 * instance instead.
	 */
	private final Type originalType;

	protected SoaTypeReference() {
		super();
		// Only works from a direct anonymous subclass with a type argument; a raw or deeper
		// subclass fails here at construction.
		this.originalType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Type getOriginalType() {
		return originalType;
	}
}
