/*
 * Metadata contract that exposes a retry count for a service call.
 */
package com.calvatro.soa.client.business;

public interface SoaRetryMetadata {

	// 重试次数
	int getRetryTime();
}
