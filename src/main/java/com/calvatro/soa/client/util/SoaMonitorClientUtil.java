/*
 * When run as a program, prints a static flag that the static initializer sets once, when the
 * class loads.
 */
package com.calvatro.soa.client.util;

import java.lang.reflect.Method;

public class SoaMonitorClientUtil {
	
	private static boolean hasProtocolMethod = false;
	
	static{
		Method getProtocolFactoryMethod = null;
		
		if(getProtocolFactoryMethod!=null){
			hasProtocolMethod = true;
		}
	}

	
	public static void main(String[] args) {
		System.out.println(hasProtocolMethod);
	}
}
