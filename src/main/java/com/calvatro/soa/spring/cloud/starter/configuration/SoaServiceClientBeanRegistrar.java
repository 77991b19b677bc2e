/*
 * Registers one SoaAnnotationProxyClientProvider bean definition whose baseScanPath is a
 * comma-joined list of packages taken from EnableSoaServiceClients. If a definition with that bean
 * name already exists nothing is done, so repeated imports register it once.
 */
package com.calvatro.soa.spring.cloud.starter.configuration;

import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider;
import com.calvatro.soa.spring.cloud.starter.annotation.EnableSoaServiceClients;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 根据 {@link EnableSoaServiceClients} 的扫描包注册 SoaAnnotationProxyClientProvider，
 * 未指定扫描包时使用被注解类所在的包
 */
public class SoaServiceClientBeanRegistrar implements ImportBeanDefinitionRegistrar {

    public static final String PROVIDER_BEAN_NAME = "soaAnnotationProxyClientProvider";

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        if (registry.containsBeanDefinition(PROVIDER_BEAN_NAME)) {
            return;
        }
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(EnableSoaServiceClients.class.getName());
        Set<String> packages = new LinkedHashSet<>();
        // Blank entries are dropped and the rest trimmed; the LinkedHashSet keeps first-seen order
        // and drops duplicates, so baseScanPackage entries precede those from basePackageClasses.
        for (String scanPackage : (String[]) attributes.get("baseScanPackage")) {
            if (StringUtils.hasText(scanPackage)) {
                packages.add(scanPackage.trim());
            }
        }
        for (Class<?> clazz : (Class<?>[]) attributes.get("basePackageClasses")) {
            packages.add(ClassUtils.getPackageName(clazz));
        }
        // Used only when both attributes gave nothing: the annotation on a.b.App with no values
        // scans a.b.
        if (packages.isEmpty()) {
            packages.add(ClassUtils.getPackageName(importingClassMetadata.getClassName()));
        }
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(SoaAnnotationProxyClientProvider.class);
        // For example, baseScanPackage {" x.y "} with basePackageClasses {a.b.C} gives
        // baseScanPath "x.y,a.b".
        builder.addPropertyValue("baseScanPath", StringUtils.collectionToCommaDelimitedString(packages));
        registry.registerBeanDefinition(PROVIDER_BEAN_NAME, builder.getBeanDefinition());
    }
}
