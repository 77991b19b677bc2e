/*
 * Keeps a read timeout for each thread in a map that is created on first use, so each thread sees
 * only its own value. getReadTimeout gives -1 when no value, or null, was set. remove drops the
 * map, and a pooled thread needs that before its next task so the value does not carry over.
 */
package com.calvatro.soa.cloud.context;

import java.util.HashMap;
import java.util.Map;

public final class TimeoutContext {
	
	private final static ThreadLocal<Map<String,Integer>> threadLocal = new ThreadLocal<Map<String,Integer>>();
	
	public static void setReadTimeout(Integer readTimeout){
		Map<String,Integer> timeoutMap = getTimeoutMapWithInit();
		timeoutMap.put("readTimeout", readTimeout);
	}
	
	public static Integer getReadTimeout(){
		Integer readTimeout = getTimeoutMapWithInit().get("readTimeout");
		return readTimeout==null?-1:readTimeout;
	}
	
	private static Map<String,Integer> getTimeoutMapWithInit(){
		if(threadLocal.get()==null){
			Map<String,Integer> timeoutMap = new HashMap<String, Integer>();
			threadLocal.set(timeoutMap);
			return timeoutMap;
		}
		return threadLocal.get();
	}
	
	public static void remove(){
		threadLocal.remove();
	}
}
