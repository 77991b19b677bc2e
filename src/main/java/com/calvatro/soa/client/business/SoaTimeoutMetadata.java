/*
 * Metadata whose timeout AbstractSoaClient uses per call, where zero falls back to the configured
 * default.
 */
package com.calvatro.soa.client.business;

public interface SoaTimeoutMetadata {

	// 服务调用超时时长
	long getTimeout();
}
