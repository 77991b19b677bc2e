/*
 * Process-wide holder for the JSON call codec and aspect and for fallback dubbo settings.
 * getInstance lazily creates a single instance and runs init on it once. init builds the aspect
 * and the codec from their class names, but only where no instance has been set directly. Setters
 * change the held objects afterwards without running init again.
 */
package com.calvatro.soa.client.annotation.config;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoaJsonCallGlobalConfig {
    /**
     * Guards init so its body runs at most once per instance, even when called from several
     * threads.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Created lazily by the synchronized getInstance; it stays null until the first call.
     */
    private static SoaJsonCallGlobalConfig soaJsonCallGlobalConfig;
    private boolean allowDuplicateBean = true;
    private SoaJsonCallCodec jsonCallCodec;
    /**
     * Class name that init resolves only when no codec instance has been set; it defaults to the
     * built-in fastjson codec.
     */
    private String jsonCallCodecClass = DefaultSoaJsonCallCodec.class.getName();
    private SoaJsonCallAspect jsonCallAspect;
    private String jsonCallAspectClass = DefaultSoaJsonCallAspect.class.getName();
    // 注解dubbo客户端在spring中找不到对应配置时使用的全局配置
    private ApplicationConfig applicationConfig;
    private ConsumerConfig consumerConfig;
    private ModuleConfig moduleConfig;
    private MonitorConfig monitorConfig;
    private List<RegistryConfig> registryConfigs;

    /**
     * The first call creates and initializes the instance, and later calls return the same object.
     * Because init has already run, calling setJsonCallCodecClass afterwards does not rebuild the
     * codec; only setJsonCallCodec changes it.
     */
    public static synchronized SoaJsonCallGlobalConfig getInstance() {
        if (soaJsonCallGlobalConfig == null) {
            soaJsonCallGlobalConfig = new SoaJsonCallGlobalConfig();
            soaJsonCallGlobalConfig.init();
        }
        return soaJsonCallGlobalConfig;

    }

    public void init() {
        // The flag flips before any work, so a repeated or concurrent call skips the body. If
        // building an instance throws, the flag stays true and init does not retry.
        if (inited.compareAndSet(false, true)) {
            // jsonCallAspect
            if (jsonCallAspect == null) {
                // newInstance receives the configured class name, the interface it must implement
                // and a ready-made default instance.
                jsonCallAspect = SoaReflectionUtils.newInstance(jsonCallAspectClass, SoaJsonCallAspect.class, new DefaultSoaJsonCallAspect());
            }
            // jsonCallCodec
            if (jsonCallCodec == null) {
                jsonCallCodec = SoaReflectionUtils.newInstance(jsonCallCodecClass, SoaJsonCallCodec.class, new DefaultSoaJsonCallCodec());
            }
        }
    }


    public SoaJsonCallCodec getJsonCallCodec() {
        return jsonCallCodec;
    }

    public void setJsonCallCodec(SoaJsonCallCodec jsonCallCodec) {
        // Replaces the codec directly without going through init or the class-name lookup.
        this.jsonCallCodec = jsonCallCodec;
    }

    public String getJsonCallCodecClass() {
        return jsonCallCodecClass;
    }

    public void setJsonCallCodecClass(String jsonCallCodecClass) {
        this.jsonCallCodecClass = jsonCallCodecClass;
    }

    public SoaJsonCallAspect getJsonCallAspect() {
        return jsonCallAspect;
    }

    public void setJsonCallAspect(SoaJsonCallAspect jsonCallAspect) {
        this.jsonCallAspect = jsonCallAspect;
    }

    public String getJsonCallAspectClass() {
        return jsonCallAspectClass;
    }

    public void setJsonCallAspectClass(String jsonCallAspectClass) {
        this.jsonCallAspectClass = jsonCallAspectClass;
    }

    public boolean isAllowDuplicateBean() {
        return allowDuplicateBean;
    }

    public void setAllowDuplicateBean(boolean allowDuplicateBean) {
        this.allowDuplicateBean = allowDuplicateBean;
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }

    public ModuleConfig getModuleConfig() {
        return moduleConfig;
    }

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    public List<RegistryConfig> getRegistryConfigs() {
        return registryConfigs;
    }
}
