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
 * Dubbo auto-configuration in which the parsed application, consumer and registry configs are
 * passed through DubboConfigUtil before use.
 */
public class DubboPropertiesSupport extends DubboCommonAutoConfiguration {

    public DubboPropertiesSupport() {
    }

    public ApplicationConfig parseApplication(String application, DubboProperties properties, Environment environment, String... errors) {
        ApplicationConfig applicationConfig = super.parseApplication(application, properties, environment, errors);
        DubboConfigUtil.modifyApplicationConfig(applicationConfig);
        return applicationConfig;
    }

    public ModuleConfig parseModule(String module, DubboProperties properties, Environment environment, String... errors) {
        return super.parseModule(module, properties, environment, errors);
    }

    public ConsumerConfig parseConsumer(String consumer, DubboProperties properties, Environment environment, String... errors) {
        ConsumerConfig consumerConfig = super.parseConsumer(consumer, properties, environment, errors);
        return DubboConfigUtil.modifyConsumerConfig(consumerConfig);
    }

    public RegistryConfig parseRegistry(String registry, DubboProperties properties, Environment environment, String... errors) {
        RegistryConfig registryConfig = null;

        if (StringUtils.isBlank(registry)) {
            // A blank registry name passes null, leaving the choice of registries to the parent;
            // only the first parsed registry is used.
            registryConfig = this.parseRegistries((String[]) null, properties, environment, errors).get(0);
        } else {
            registryConfig = this.parseRegistries(new String[]{registry}, properties, environment, errors).get(0);
        }

        return DubboConfigUtil.modifyRegistryConfig(registryConfig);
    }

    @Override
    public List<ProtocolConfig> parseProtocols(String[] protocols, DubboProperties properties, Environment environment, String... errors) {
        return super.parseProtocols(protocols, properties, environment, errors);
    }

    public MonitorConfig parseMonitor(String monitor, DubboProperties properties, Environment environment, String... errors) {
        return super.parseMonitor(monitor, properties, environment, errors);
    }

}
