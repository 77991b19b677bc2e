/*
 * Gives service clients one family of overloaded call methods that all funnel into two
 * dispatchers, one for a result Class and one for a SoaTypeReference. Overloads fill in defaults
 * from method-locator metadata or from two sentinels: an empty String array meaning no parameters,
 * and a zero timeout meaning the configured one. The Class path JSON-encodes object arguments into
 * strings first, while the type-reference path hands the array on as given. Each dispatch runs
 * beforeExecution and afterExecution around the SoaJsonCall and wraps failures in
 * SoaClientExecuteException. The constructor or initSoaJsonCall must set requestConfig and
 * soaJsonCall before any call.
 */
package com.calvatro.soa.client.business;

import com.alibaba.fastjson.JSON;
import com.calvatro.soa.client.OSoaJsonCallFactory;
import com.calvatro.soa.client.SoaJsonCall;
import com.calvatro.soa.client.util.JsonCallSerializUtils;
import com.calvatro.soa.common.dto.RequestConfig;
import com.calvatro.soa.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSoaClient {

	private static Logger logger = LoggerFactory.getLogger(AbstractSoaClient.class);

	protected SoaJsonCall soaJsonCall;

	protected RequestConfig requestConfig;

	/**
	 * The dispatchers compare this array by identity, so only this exact array becomes null
	 * params, and a caller's own empty array is still sent as empty. Its static type String[] also
	 * steers the no-argument Class overloads to the String[] dispatcher.
	 */
	private static final String[] NULL_PARAM = new String[]{};

	/**
	 * Zero means no timeout was chosen, and the dispatchers then use requestConfig's timeout
	 * instead. For example, 0 becomes a configured 3000, while 500 stays 500.
	 */
	private static final long NULL_TIMEOUT = 0l;

	/**
	 * Calls the abstract generateRequestConfig inside this constructor, so a subclass override
	 * runs before the subclass's own fields are initialized. A null result leaves both fields
	 * unset for a later initSoaJsonCall. A factory failure is only logged, which leaves
	 * soaJsonCall null so that calls fail later.
	 */
	public AbstractSoaClient(long timeout, String zkConnectStr) {
		RequestConfig requestConfig = generateRequestConfig(timeout, zkConnectStr);
		if(requestConfig == null){
			logger.warn("generateRequestConfig return null , may need init jsonCall with method initSoaJsonCall");
			return;
		}
		try {
			this.requestConfig = requestConfig;
			this.soaJsonCall = OSoaJsonCallFactory.getInstance().createSoaJsonCall(requestConfig);
		} catch (Exception e) {
			logger.error("create jsonCall error ", e);
		}
	}

	/**
	 * Synchronized, and the first call wins: once soaJsonCall exists, a second config is ignored
	 * with a warning and requestConfig is not replaced either. If creation fails, requestConfig is
	 * already set but soaJsonCall stays null, so a later init can retry.
	 */
	protected synchronized void initSoaJsonCall(RequestConfig requestConfig){
		if(this.soaJsonCall == null) {
			try {
				this.requestConfig = requestConfig;
				this.soaJsonCall = OSoaJsonCallFactory.getInstance().createSoaJsonCall(requestConfig);
			} catch (Exception e) {
				logger.error("create jsonCall error ", e);
			}
		}else{
			logger.warn("no need to init soaJsonCall for soaJsonCall exists");
		}
	}

	/**
	 * May return null to put off setup until initSoaJsonCall, as SoaBasicsClient does.
	 */
	public abstract RequestConfig generateRequestConfig(long timeout,String zkConnectStr);

	protected String encodeParam(Object object){
		return JSON.toJSONString(object, SoaBusinessClientConstant.SOA_FAST_JSON_DEFAULT_SERIALIZE_FEATURE);
	}

	@SuppressWarnings("unchecked")
	protected <T> T decodeResult(String result,Class<T> clazz) throws Exception {
		return (T) JsonCallSerializUtils.decodeParams(result,clazz);
	}

	@SuppressWarnings("unchecked")
	protected <T> T decodeResult(String result,SoaTypeReference<T> soaTypeReference) throws Exception {
		return (T) JsonCallSerializUtils.decodeParams(result,soaTypeReference);
	}

	/**
	 * This hook runs inside the dispatcher's try block, so an exception thrown here is also
	 * wrapped in SoaClientExecuteException. It receives null rather than the NULL_PARAM sentinel.
	 */
	protected void beforeExecution(String serviceName,String methodName,Object[] param){
		// do something before Execution
	}

	/**
	 * Runs in a finally block after every dispatch, including failed ones, where result is still
	 * null.
	 */
	protected void afterExecution(String serviceName,String methodName,Object[] param,Object result){
		// do something after Execution
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Class<T> clazz){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),clazz, getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(String serviceName,String methodName,Class<T> clazz){
		return call(serviceName,methodName,clazz,NULL_TIMEOUT);
	}

	public <T> T call(String serviceName,String methodName,Class<T> clazz,long timeout){
		return call(serviceName,methodName,NULL_PARAM,clazz,timeout);
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Object param,Class<T> clazz){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),new Object[]{param},clazz,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Object[] params,Class<T> clazz){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),params,clazz,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(String serviceName,String methodName,Object param,Class<T> clazz){
		return call(serviceName,methodName,new Object[]{param},clazz,NULL_TIMEOUT);
	}

	public <T> T call(String serviceName,String methodName,Object param,Class<T> clazz,long timeout){
		return call(serviceName,methodName,new Object[]{param},clazz,timeout);
	}

	public <T> T call(String serviceName,String methodName,Object[] params,Class<T> clazz){
		return call(serviceName,methodName,params,clazz,NULL_TIMEOUT);
	}

	public <T> T call(String serviceName,String methodName,Object[] params,Class<T> clazz,long timeout){
		// Each object becomes its own JSON string, so two arguments give a two-element String
		// array. A null array fails here, before the dispatcher's try block, so that error is not
		// wrapped.
		String[] stringParams = new String[params.length];
		for(int i = 0;i < params.length;i++){
			stringParams[i] = encodeParam(params[i]);
		}
		return call(serviceName,methodName,stringParams,clazz,timeout);
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,String param,Class<T> clazz){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),param,clazz,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(String serviceName,String methodName,String param,Class<T> clazz){
		return call(serviceName,methodName,new String[]{param},clazz,NULL_TIMEOUT);
	}

	public <T> T call(String serviceName,String methodName,String param,Class<T> clazz,long timeout){
		return call(serviceName,methodName,new String[]{param},clazz,timeout);
	}

	@SuppressWarnings("unchecked")
	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata){
		// The metadata must also implement SoaTypeReferenceMetadata; otherwise the cast throws a
		// ClassCastException outside any wrapping.
		SoaTypeReference<T> soaTypeReference = ((SoaTypeReferenceMetadata)soaMethodLocatorMetadata).getSoaTypeReference();
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),soaTypeReference,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,SoaTypeReference<T> soaTypeReference){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),soaTypeReference,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(String serviceName,String methodName,SoaTypeReference<T> soaTypeReference){
		return call(serviceName,methodName,NULL_PARAM,soaTypeReference,NULL_TIMEOUT);
	}

	public <T> T call(String serviceName,String methodName,SoaTypeReference<T> soaTypeReference,long timeout){
		return call(serviceName,methodName,NULL_PARAM,soaTypeReference,timeout);
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Object param){
		SoaTypeReference<T> soaTypeReference = ((SoaTypeReferenceMetadata)soaMethodLocatorMetadata).getSoaTypeReference();
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),new Object[]{param},soaTypeReference,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Object param,SoaTypeReference<T> soaTypeReference){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),new Object[]{param},soaTypeReference,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Object[] params){
		SoaTypeReference<T> soaTypeReference = ((SoaTypeReferenceMetadata)soaMethodLocatorMetadata).getSoaTypeReference();
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),params,soaTypeReference,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,Object[] params,SoaTypeReference<T> soaTypeReference){
		return call(soaMethodLocatorMetadata.getServiceName(),soaMethodLocatorMetadata.getMethodName(),params,soaTypeReference,getTimeout(soaMethodLocatorMetadata));
	}

	/**
	 * Type-reference overloads skip encodeParam, so the object goes to SoaJsonCall inside the
	 * array unchanged.
	 */
	public <T> T call(String serviceName, String methodName, Object param, SoaTypeReference<T> soaTypeReference){
		return call(serviceName,methodName,new Object[]{param},soaTypeReference,NULL_TIMEOUT);
	}

	public <T> T call(String serviceName, String methodName, Object param, SoaTypeReference<T> soaTypeReference,long timeout){
		return call(serviceName,methodName,new Object[]{param},soaTypeReference,timeout);
	}

	public <T> T call(String serviceName, String methodName, Object[] params, SoaTypeReference<T> soaTypeReference){
		return call(serviceName,methodName,params,soaTypeReference,NULL_TIMEOUT);
	}

	public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata,String param,SoaTypeReference<T> soaTypeReference){
		// Of all the metadata overloads, only this one routes by getPath when the path is
		// non-empty, falling back to the method name for the default empty path.
		return call(soaMethodLocatorMetadata.getServiceName(),StringUtils.isEmpty(soaMethodLocatorMetadata.getPath())?soaMethodLocatorMetadata.getMethodName():soaMethodLocatorMetadata.getPath(),param,soaTypeReference ,getTimeout(soaMethodLocatorMetadata));
	}

	public <T> T call(String serviceName, String methodName, String param, SoaTypeReference<T> soaTypeReference){
		// The String array resolves to the Object[] overload, which passes the zero default
		// timeout on to the type-reference dispatcher.
		return call(serviceName,methodName,new String[]{param},soaTypeReference);
	}

	public <T> T call(String serviceName, String methodName, String param, SoaTypeReference<T> soaTypeReference,long timeout){
		return call(serviceName,methodName,new String[]{param},soaTypeReference,timeout);
	}

	/**
	 * A timeout of zero ends in the configured default, whether it comes from metadata that does
	 * not implement SoaTimeoutMetadata or from one that returns zero.
	 */
	private long getTimeout(Object param){
		if(param instanceof SoaTimeoutMetadata){
			return ((SoaTimeoutMetadata)param).getTimeout();
		}
		return NULL_TIMEOUT;
	}

	@SuppressWarnings("unchecked")
	public <T> T call(String serviceName,String methodName,Object[] param,SoaTypeReference<T> soaTypeReference,long timeout){
		Object result = null;
		T object = null;
		try{
			// An empty String array from the no-parameter overloads becomes null here, before the
			// hooks and the call see it.
			param = NULL_PARAM==param?null:param;
			beforeExecution(serviceName,methodName,param);
			long finalTimeout = timeout==NULL_TIMEOUT?requestConfig.getTimeout():timeout;
			// A missing requestConfig or soaJsonCall surfaces as a NullPointerException, which the
			// catch below wraps.
			result = this.soaJsonCall.call(serviceName,methodName,param,soaTypeReference.getType(),finalTimeout);
			// The cast is unchecked because of erasure, so a wrong result type shows up as a
			// ClassCastException where the caller uses the value, not here.
			object = (T)result;
		}catch (Exception e){
			throw new SoaClientExecuteException("json call error",e);
		}finally {
			afterExecution(serviceName,methodName,param,result);
		}
		return object;
	}

	@SuppressWarnings("unchecked")
	public <T> T call(String serviceName,String methodName,String[] param,Class<T> clazz,long timeout){
		Object result = null;
		T object = null;
		try{
			param = NULL_PARAM==param?null:param;
			beforeExecution(serviceName,methodName,param);
			long finalTimeout = timeout==NULL_TIMEOUT?requestConfig.getTimeout():timeout;
			result = this.soaJsonCall.call(serviceName,methodName,param,clazz,finalTimeout);
			object = (T)result;
		}catch (Exception e){
			throw new SoaClientExecuteException("json call error",e);
		}finally {
			afterExecution(serviceName,methodName,param,result);
		}
		return object;
	}

}
