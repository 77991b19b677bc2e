/*
 * Rewrites Dubbo configuration bean definitions before those beans are built, so consumers,
 * references, registries, protocols, applications and services pick up a fixed proxy and client, a
 * rewritten registry address, the local IP, a gray router parameter and a gray group. Spring first
 * hands in the bean factory and context, then calls afterPropertiesSet. That method adjusts
 * Dubbo-Spring-Boot properties, then edits each matching definition class by class through
 * changeBeanDefinition, where plain values and PropertyValueModify callbacks share one path.
 * postProcessAfterInitialization also sets the proxy on each ConsumerConfig instance. When
 * SoaEnv.isInAliTomcat() is true, both entry points change nothing.
 */
package com.calvatro.soa.common.spring;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.spring.boot.DubboProperties;
import com.calvatro.soa.client.util.DubboConfigUtil;
import com.calvatro.soa.common.util.GrayUtil;
import com.calvatro.soa.common.util.SoaEnv;
import com.calvatro.soa.common.util.StringUtils;
import com.calvatro.soa.common.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

/**
 * 功能描述:<br>
 * 需要在配置文件中注入
 * <bean id="soaSpringPostProcessor" class="com.calvatro.soa.common.spring.SoaSpringPostProcessor"/>
 * 1，包装 ：ConsumerConfig 的 proxy 属性
 * 2, 包装 ：ReferenceConfig 的 proxy 属性
 * 3, 包装 ：RegistryConfig 的 client 属性 变成："zkclient"
 * 4, 包装：RegistryConfig 的 address属性
 * 5, 包装: ProtocolConfig 的  host 属性，使用本机ip
 * 6, 包装：ApplicationConfig 的 parameters 属性， 注册灰度路由信息
 * 7, 包装：ServiceConfig 的 parameters 属性， 注册灰度分组
 * 8, 中途调用 prepareForSpringBootDubbo() 来改变dubbo-spring-boot 的参数
 */
public class SoaSpringPostProcessor implements BeanPostProcessor, BeanFactoryAware, ApplicationContextAware, InitializingBean, Ordered {


    private static Logger logger = LoggerFactory.getLogger(SoaSpringPostProcessor.class);


    /**
     * Static, so every instance and helper reads the same context. It must be set before
     * afterPropertiesSet runs, and Spring does this by calling the Aware setters before
     * afterPropertiesSet.
     */
    private static ApplicationContext applicationContext ;

    private static BeanFactory beanFactory;



    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {


        if(logger.isInfoEnabled()) {
            logger.info(" soaSpringPostProcessor begin process the bean factory");
        }


    }



    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // A parent means this bean lives in a child context. The definition lookups below still
        // search ancestor factories, and the warning states that the root context is where this
        // bean is expected.
        if(this.applicationContext.getParent()!=null) {
            if(logger.isWarnEnabled()) {
                logger.warn(" osoa/soa-common-service.xml should be in the root application spring");
            }
        }

    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        /**
         * 如果是在阿里tomcat 中不用包装
         */
        if(SoaEnv.isInAliTomcat()){
            return bean;
        }


        // Works on the finished instance whatever its definition says. It also covers
        // ConsumerConfig singletons registered without a definition, which changeBeanDefinition
        // skips, and it overwrites any proxy already set.
        if(bean instanceof ConsumerConfig) {

            ConsumerConfig consumerConfig = (ConsumerConfig)bean;
            String originalProxy = consumerConfig.getProxy();
            if(logger.isInfoEnabled()) {
                logger.info(" soa post processor will change consumer proxy :{} to {}", originalProxy, "ody-javassist");
            }
            consumerConfig.setProxy("ody-javassist");

            return consumerConfig;
        }

        return bean;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        /**
         * 如果是在阿里tomcat 中不用包装
         */
        if(SoaEnv.isInAliTomcat()){
            if(logger.isInfoEnabled()) {
                logger.info(" current project is in ali tomcat , will not change bean definition");
            }
            return;
        }

        // Runs before the definition edits so the ApplicationConfig and RegistryConfig objects
        // held by DubboProperties are adjusted as well. It returns quietly outside
        // Dubbo-Spring-Boot or when no DubboProperties bean is found.
        prepareForSpringBootDubbo();

        if(logger.isInfoEnabled()) {
            logger.info(" soa will change bean definition begin ");
        }

        //------------------------------------------------------ consumer config 的proxy 改成成自己的
        changeBeanDefinition(ConsumerConfig.class, "proxy", "ody-javassist");


        //------------------------------------------------------reference config 的配置proxy 改成成自己的
        changeBeanDefinition(ReferenceConfig.class, "proxy", "ody-javassist");

        //------------------------------------------------------registry config 的 client 改成 zkclient
        changeBeanDefinition(RegistryConfig.class, "client", "zkclient");

        //------------------------------------------------------registry config 的 address 交给 DubboConfigUtil 修改
        changeBeanDefinition(RegistryConfig.class, "address", new PropertyValueModify() {
            @Override
            public Object newValue(Class clazz, BeanDefinition beanDefinition, String propertyKey, Object oldValue) {
                String originalAddress = (String)oldValue;

                // Without a "protocol" property the protocol is read from the address itself.
                PropertyValue protocol = beanDefinition.getPropertyValues().getPropertyValue("protocol");
                String registryProtocol = protocol == null ? null : (String)protocol.getValue();
                // Whatever DubboConfigUtil returns becomes the address. oldValue is null when the
                // definition has no address property, and registryProtocol is null when no
                // protocol property is set.
                return DubboConfigUtil.modifyRegistryZkAddress(registryProtocol, originalAddress);
            }
        });


        //------------------------------------------------protocol config 的 host 改为本机ip
        changeBeanDefinition(ProtocolConfig.class, "host", SystemUtil.getLocalhostIp());



        //------------------------------------------------------ 改变 application config 的 parameters

        changeBeanDefinition(ApplicationConfig.class, "parameters", new PropertyValueModify() {
            @Override
            public Object newValue(Class clazz, BeanDefinition beanDefinition, String propertyKey, Object oldValue) {
                // The existing map is changed in place, so its other entries survive: {owner=a}
                // becomes {owner=a, router=gray}. With no parameters property, a new map holding
                // only router=gray is written.
                Map<String, String> params = (Map)oldValue;

                if(oldValue==null) {
                    params = new HashMap<>(4);
                }

                params.put("router", "gray");

                return params;
            }
        });


        //------------------------------------------------------ 如果在灰度环境中，service config 的 paramters 应该注册上灰度标识
        changeBeanDefinition(ServiceConfig.class, "parameters", new PropertyValueModify() {
            @Override
            public Object newValue(Class clazz, BeanDefinition beanDefinition, String propertyKey, Object oldValue) {
                Map<String, String> params = (Map)oldValue;


                String grayGroup = GrayUtil.getRegisterGrayGroup();

                // With a blank gray group the old value comes back as it was, so a definition
                // without parameters gets null written back. With group g1, the map gains
                // odyGrayGroup=g1.
                if(StringUtils.isNotBlank(grayGroup)) {

                    if(params ==null) {
                        params = new HashMap<>(4);
                    }

                    params.put("odyGrayGroup", grayGroup);
                }

                return params;
            }
        });

        if(logger.isInfoEnabled()) {
            logger.info(" soa will change bean definition end ");
        }
    }


    /**
     * 在 dubbo-spring-boot 环境中，修改 {@link DubboProperties} 里的 ApplicationConfig 和 RegistryConfig
     */
    private void prepareForSpringBootDubbo() {


        if(!SoaEnv.isInDubboSpringBoot()) {
            if(logger.isInfoEnabled()) {
                logger.info("current project is not in spring boot");
            }
            return;
        }

        DubboProperties dubboProperties = null;
        // Any lookup failure is logged at info level only and leaves dubboProperties null, so
        // startup goes on without these edits.
        try {
            dubboProperties = applicationContext.getBean(DubboProperties.class);
        } catch (NoSuchBeanDefinitionException e) {
            if(logger.isInfoEnabled()) {
                logger.info("can not found DubboProperties bean in spring context");
            }
        }catch (Throwable e) {
            if(logger.isInfoEnabled()) {
                logger.info("get DubboProperties bean in spring context error");
            }
        }

        if(dubboProperties==null) {
            return;
        }
        // Both the single application or registry object and the named maps are adjusted, so
        // whichever form the properties use gets the same DubboConfigUtil changes.
        DubboConfigUtil.modifyApplicationConfig(dubboProperties.getApplication(), true);
        modifyMap(dubboProperties.getApplications());

        DubboConfigUtil.modifyRegistryConfig(dubboProperties.getRegistry());
        modifyMap(dubboProperties.getRegistries());


    }

    /**
     * 修改那些存在于spring环境的 {@link ApplicationConfig}, {@link RegistryConfig}
     * @param beans
     */
    public void modifyMap(Map<String , ? extends Object> beans) {
        // Map keys are not used, and values that are neither ApplicationConfig nor RegistryConfig
        // are passed over.
        for(Map.Entry<String , ? extends Object> entry : beans.entrySet()) {
            Object bean = entry.getValue();
            if(bean instanceof ApplicationConfig) {
                DubboConfigUtil.modifyApplicationConfig((ApplicationConfig)bean, true);
            }else if(bean instanceof RegistryConfig) {
                DubboConfigUtil.modifyRegistryConfig((RegistryConfig)bean);
            }
        }

    }

    private void registToBeanFactory(Map<String, ? extends Object> beans) {

        if(org.apache.commons.collections.MapUtils.isEmpty(beans)) {
            return;
        }

        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory)applicationContext.getAutowireCapableBeanFactory();
        for(Map.Entry<String, ? extends Object> entry : beans.entrySet()) {
            defaultListableBeanFactory.registerSingleton(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 把original class 中的属性 改成新的属性
     * @param clazz    需要替换的类
     * @param key      需要修改的属性值
     * @param value    新的属性值
     */
    public void changeBeanDefinition(Class clazz, String key, Object value) {
        // Wraps one key and value in a map so plain values and PropertyValueModify callbacks share
        // the map-based path. The value is stored exactly as given.
        Map<String, Object> changeMap = new HashMap<>(4);
        changeMap.put(key, value);
        changeBeanDefinition(clazz, changeMap);
    }

    /**
     * 把original class 中的键值对属性 改成新的属性
     * @param clazz    需要替换的类
     * @param changeMap 改变的键值对
     */
    public void changeBeanDefinition(Class clazz, Map<String, Object> changeMap) {



        //定位原始的bean objectName
        try {
            // includeNonSingletons is true and allowEagerInit is false, so prototype definitions
            // are matched and no FactoryBean is instantiated just to learn its type. Ancestor
            // factories are searched as well.
            String[] beanNames = BeanFactoryUtils.beanNamesForTypeIncludingAncestors((ListableBeanFactory)applicationContext.getAutowireCapableBeanFactory(), clazz, true, false);



            for(String beanName : beanNames) {

                // Strips any leading & factory-dereference prefix so the name matches the key the
                // definition is stored under.
                beanName = getOriginalBeanName(beanName);

                //定位到bean definition
                BeanDefinition beanDefinition;
                try {
                    // The lookup helper needs a DefaultListableBeanFactory to read definitions and
                    // to walk up to parent factories.
                    beanDefinition = getBeanDefinitionFromApplicationContext((DefaultListableBeanFactory)applicationContext.getAutowireCapableBeanFactory(), beanName);
                } catch (NoSuchBeanDefinitionException e) {
                    // a singleton registered without a definition has nothing to change
                    continue;
                }

                for(Map.Entry<String, Object> entry : changeMap.entrySet()) {

                    String propertyKey = entry.getKey();
                    Object newPropertyValueOrModifier = entry.getValue();

                    Object newPropertyValue = null;
                    Object oldPropertyValueValue = null;


                    // When the property is absent, the old value stays null, and that null is what
                    // callbacks receive.
                    if(beanDefinition.getPropertyValues().contains(propertyKey)) {
                        PropertyValue oldPropertyValue = beanDefinition.getPropertyValues().getPropertyValue(propertyKey);
                        oldPropertyValueValue = oldPropertyValue.getValue();
                    }

                    // A PropertyValueModify entry computes the value from the definition and the
                    // old value. Any other entry value is written as the new value itself.
                    if(newPropertyValueOrModifier instanceof PropertyValueModify) {

                        try {
                            newPropertyValue = ((PropertyValueModify)newPropertyValueOrModifier).newValue(clazz, beanDefinition, propertyKey, oldPropertyValueValue);
                        }catch (Exception e) {
                            if(logger.isErrorEnabled()) {
                                logger.error("soaSpringPostProcessor change value error", e);
                            }
                            // A failing callback is logged and the old value is written back, so
                            // that property stays as it was while the other keys and beans go on.
                            newPropertyValue = oldPropertyValueValue; //有异常保持原值
                        }
                    }else {
                        newPropertyValue = newPropertyValueOrModifier;
                    }

                    if(logger.isInfoEnabled()) {
                        logger.info("osoa post processor change beanName:{} class:{} property:{} oldValue:{}  to newValue:{} ", beanName, clazz, propertyKey, oldPropertyValueValue, newPropertyValue);
                    }

                    //覆盖老的propertyValue
                    beanDefinition.getPropertyValues().add(propertyKey , newPropertyValue);
                }
            }
        }catch (Exception e) {
            // Any other error stops the remaining beans of this class, not only the current one.
            if(logger.isErrorEnabled()) {
                logger.error("changeBeanDefinition error", e);
            }
        }
    }


    /**
     * <p>Find a possibly inherited bean definition by name. Searches the
     * bean factory hierarchy to find a bean definition of the given name.
     * @param beanFactory the BeanFactory to perform the search on
     * @param beanName bean name to find definition for
     * @return the bean definition
     * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException if there is no such bean definition
     */
    public BeanDefinition getBeanDefinitionFromApplicationContext(DefaultListableBeanFactory beanFactory , String beanName) {


        try {
            return beanFactory.getBeanDefinition(beanName);
        }catch (Exception e) {

            // A name that is not found is retried in the parent factory, step by step up the
            // chain. For example, a bean defined only in the root context is found one step up
            // from a child.
            if(beanFactory.getParentBeanFactory() !=null) {
                return getBeanDefinitionFromApplicationContext((DefaultListableBeanFactory)beanFactory.getParentBeanFactory(), beanName);
            }else {
                // Rethrows the lookup failure once no parent remains; changeBeanDefinition then
                // skips that bean.
                throw e;
            }
        }
    }
    private String getOriginalBeanName(String beanName) {
       return BeanFactoryUtils.transformedBeanName(beanName);
    }


    @Override
    public int getOrder() {
        // A lower order value means higher precedence, so -100 runs this processor ahead of
        // ordered post processors with larger values.
        return -100;
    }


    /**
     * Returns the value given at construction for every bean and property, whatever the old value
     * was.
     */
    class ConstantPropertyValueModify implements PropertyValueModify {

        Object newValue;

        public ConstantPropertyValueModify(Object newValue) {
            this.newValue = newValue;
        }

        @Override
        public Object newValue(Class clazz, BeanDefinition beanDefinition, String  propertyKey, Object oldValue) {

            return newValue;
        }
    }
    /**
     * 修改 {@link BeanDefinition} 的属性值
     */
    interface PropertyValueModify {

        /**
         *
         * @param clazz          bean 的类型
         * @param beanDefinition 原始的bean definition
         * @param propertyKey  bean 原始的属性名称
         * @param oldValue     原始的bean 的属性值
         * @return             新的属性值
         */
        Object newValue(Class clazz, BeanDefinition beanDefinition, String propertyKey, Object oldValue);
    }

}
