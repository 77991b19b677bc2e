/*
 * Extends the Dubbo starter's common auto-configuration so that the application, consumer and
 * registry configs it parses are adjusted through DubboConfigUtil before being returned. Module,
 * protocol and monitor parsing go straight to the parent unchanged. parseRegistry resolves a
 * single registry through parseRegistries, keeps its first entry and then trims that registry's
 * address.
 */
package com.calvatro.soa.client.boot;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.spring.boot.DubboCommonAutoConfiguration;
import com.alibaba.dubbo.spring.boot.DubboProperties;
import com.calvatro.soa.client.util.DubboConfigUtil;
import com.calvatro.soa.common.util.StringUtils;

import java.util.List;

import org.springframework.core.env.Environment;

/**
 * 在dubbo starter的配置解析基础上，对application、consumer、registry配置做增强处理
 */
public class DubboPropertiesSupport extends DubboCommonAutoConfiguration {

    public DubboPropertiesSupport() {
    }

    @Override
    public ApplicationConfig parseApplication(String application, DubboProperties properties, Environment environment, String... errors) {
        ApplicationConfig applicationConfig = super.parseApplication(application, properties, environment, errors);
        // Uses the one-argument overload, so outside ali-tomcat only router=gray is added and no
        // gray group is registered.
        DubboConfigUtil.modifyApplicationConfig(applicationConfig);
        return applicationConfig;
    }

    @Override
    public ModuleConfig parseModule(String module, DubboProperties properties, Environment environment, String... errors) {
        return super.parseModule(module, properties, environment, errors);
    }

    @Override
    public ConsumerConfig parseConsumer(String consumer, DubboProperties properties, Environment environment, String... errors) {
        ConsumerConfig consumerConfig = super.parseConsumer(consumer, properties, environment, errors);
        // Outside ali-tomcat this switches the consumer to the ody-javassist proxy.
        return DubboConfigUtil.modifyConsumerConfig(consumerConfig);
    }

    public RegistryConfig parseRegistry(String registry, DubboProperties properties, Environment environment, String... errors) {
        RegistryConfig registryConfig = null;
        // A blank name passes null so the parent parses its default registry. Otherwise only the
        // named registry is parsed. In both cases only the first parsed registry is kept.
        if (StringUtils.isBlank(registry)) {
            registryConfig = parseRegistries(null, properties, environment, errors).get(0);

        } else {
            registryConfig = parseRegistries(new String[]{registry}, properties, environment, errors).get(0);
        }
        return DubboConfigUtil.modifyRegistryConfig(registryConfig);
    }

    @Override
    public List<ProtocolConfig> parseProtocols(String[] protocols, DubboProperties properties, Environment environment, String... errors) {
        return super.parseProtocols(protocols, properties, environment, errors);
    }

    @Override
    public MonitorConfig parseMonitor(String monitor, DubboProperties properties, Environment environment, String... errors) {
        return super.parseMonitor(monitor, properties, environment, errors);
    }
}
