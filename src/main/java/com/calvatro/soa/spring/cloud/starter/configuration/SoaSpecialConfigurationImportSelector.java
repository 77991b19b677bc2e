/*
 * Lets Spring resolve the import declared on EnableSoaServiceClients into the registrar class.
 */
package com.calvatro.soa.spring.cloud.starter.configuration;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 由 {@link com.calvatro.soa.spring.cloud.starter.annotation.EnableSoaServiceClients} 导入 SoaServiceClientBeanRegistrar
 **/
public class SoaSpecialConfigurationImportSelector implements ImportSelector {
    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {

        // The annotation metadata is ignored, so every importing type gets this same single
        // registrar name.
        return new String[]{SoaServiceClientBeanRegistrar.class.getName()};
    }
}
