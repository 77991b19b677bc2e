/*
 * Builds and caches one SoaJsonCall per RequestConfig, and as a Spring factory bean it exposes a
 * default call built from the injected config. Spring sets the config through setRequestConfig,
 * then afterPropertiesSet creates the default call through the same cache, and getObject hands it
 * out. createSoaJsonCall validates the config, reads the map without a lock and re-checks under a
 * lock, so concurrent callers with equal configs share one instance. destroy releases every cached
 * call and then the default one.
 */
package com.calvatro.soa.client;

import com.calvatro.soa.common.dto.RequestConfig;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.SoaUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class OSoaJsonCallFactory implements InitializingBean, DisposableBean, FactoryBean {

    private static Logger LOG = LoggerFactory.getLogger(OSoaJsonCallFactory.class);

    /**
     * Keyed by config; ConcurrentHashMap lets createSoaJsonCall do its first lookup without
     * locking.
     */
    private Map<RequestConfig, SoaJsonCall> soaJsonCallMap;

    private SoaJsonCall defaultCall;

    /**
     * Set only by getInstance, which uses the no-arg constructor, so that instance keeps
     * requestConfig and defaultCall null unless they are set elsewhere.
     */
    private static volatile OSoaJsonCallFactory oSoaJsonCallFactory;

    private RequestConfig requestConfig;

    public OSoaJsonCallFactory() {
        LOG.info("create OSoaJsonCallFactory construct.................");
        this.soaJsonCallMap = new ConcurrentHashMap<RequestConfig, SoaJsonCall>();
    }

    /**
     * Double-checked lazy singleton; the field is volatile, so the unsynchronized first read sees
     * a fully built instance.
     */
    public static OSoaJsonCallFactory getInstance() {
        if (oSoaJsonCallFactory != null) {
            return oSoaJsonCallFactory;
        }
        synchronized (OSoaJsonCallFactory.class) {
            if (oSoaJsonCallFactory == null) {
                oSoaJsonCallFactory = new OSoaJsonCallFactory();
            }
        }
        return oSoaJsonCallFactory;
    }

    public SoaJsonCall createSoaJsonCall(RequestConfig requestConfig) throws SoaException {
        this.validateConfig(requestConfig);

        SoaJsonCall soaJsonCall = soaJsonCallMap.get(requestConfig);
        if (soaJsonCall != null) {
            return soaJsonCall;
        }

        // Two threads can both miss above; re-reading under the lock makes only one of them
        // construct and store the call, and the other returns the stored one.
        synchronized (soaJsonCallMap) {
            soaJsonCall = soaJsonCallMap.get(requestConfig);
            if (soaJsonCall == null) {
                soaJsonCall = new SoaJsonCall(requestConfig);
                soaJsonCallMap.put(requestConfig, soaJsonCall);
            }
        }
        return soaJsonCall;
    }

    private void validateConfig(RequestConfig requestConfig) throws InvalidParamException {
        // clientAppName must be non-blank and must not end in "client" in any case, e.g.
        // "OrderClient" lowercases to "orderclient" and is rejected.
        if (SoaUtil.isBlankString(requestConfig.getClientAppName())) {
            throw new InvalidParamException("clientAppName must not blank!!!");
        }
        if (requestConfig.getClientAppName().toLowerCase().endsWith("client")) {
            throw new InvalidParamException("clientAppName not allowed end with client");
        }
        // domainName and serviceAppName are required only when target and serviceAppCode are both
        // blank; either of those suffices to skip the check.
        if (SoaUtil.isBlankString(requestConfig.getTarget()) && SoaUtil.isBlankString(requestConfig.getServiceAppCode())) {
            if (SoaUtil.isBlankString(requestConfig.getDomainName())) {
                throw new InvalidParamException("request config domainName must not blank!!!");
            }
            if (SoaUtil.isBlankString(requestConfig.getServiceAppName())) {
                throw new InvalidParamException("request config serviceAppName must not blank!!!");
            }
        }
    }

    @Override
    public Object getObject() throws Exception {
        // Returns null until afterPropertiesSet has built the default call.
        if (defaultCall != null) {
            return defaultCall;
        }
        return null;
    }

    @Override
    public Class getObjectType() {
        return null;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (!soaJsonCallMap.isEmpty()) {
            for (Map.Entry<RequestConfig, SoaJsonCall> entry : soaJsonCallMap.entrySet()) {
                SoaJsonCall soaJsonCall = entry.getValue();
                // Each release has its own try, so one failing call is logged and the rest are
                // still released.
                try {
                    soaJsonCall.releaseResource();
                } catch (Throwable e) {
                    LOG.error("release soa json call resource failed:{}", e);
                }
            }
            soaJsonCallMap.clear();
            soaJsonCallMap = null;
        }
        if (defaultCall != null) {
            defaultCall.releaseResource();
            defaultCall = null;
        }
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        validateConfig(requestConfig);
        // Going through the cache means a later createSoaJsonCall with an equal config returns
        // this same instance.
        defaultCall = createSoaJsonCall(requestConfig);
    }

}
