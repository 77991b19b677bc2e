package com.calvatro.soa.client.business;

/**
 * Lets call metadata name the service version to call; without it the default version is used.
 */
public interface SoaVersionMetadata {

	// 服务版本
	String getVersion();
}
