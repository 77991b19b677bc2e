/*
 * Holds the settings a service provider is published with, and switches or reweights every
 * exported service in the Spring context. Construction reads the protocol and the gray and plugin
 * camp lists from the client properties; setters called later, as Spring does when wiring the
 * bean, replace them, except that the camp setters ignore values StringUtils.configValid rejects.
 * The two changeAll methods need the Spring context, given to the second constructor or through
 * setApplicationContext.
 */
package com.calvatro.soa.provider;

import com.calvatro.architecture.caddy.common.utils.SystemUtil;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ProviderConfig implements ApplicationContextAware {

    private final static Logger logger = LoggerFactory.getLogger(ProviderConfig.class);
    public final static int WEIGHT_LIMIT = 20;

    private String domainName = "UnknowDomain";
    private String serviceName = "defaultAppName";
    private String serviceAppCode;
    private String urlPattern = "soaServices";
    private boolean assembleAppName = false;
    private int port = -1;
    private ApplicationContext springContext;
    private String user;
    private String password;
    /**
     * Read per instance during field initialization, which runs before either constructor body.
     */
    private String protocolType = ProperitesContainer.client().getProperty("protocol");
    private String zkConnectStr = null;

    /**
     * Loaded from soa.server.regist.gate.camps, or replaced by the local host IP when
     * soa.server.regist.debug is true.
     */
    private String grayCamps;

    private String pluginCamps;

    public ProviderConfig() {
        initCampsInfo();
    }

    public ProviderConfig(ApplicationContext springContext) {
        initCampsInfo();
        this.springContext = springContext;
    }

    /**
     * The debug flag, default false, overrides only grayCamps, so pluginCamps keeps its property
     * value. Calling this again re-reads the properties and discards values set through the
     * setters.
     */
    public void initCampsInfo(){
        grayCamps = ProperitesContainer.client().getProperty("soa.server.regist.gate.camps");

        pluginCamps = ProperitesContainer.client().getProperty("soa.server.regist.plugin.camps");

        boolean debugStartUp = ProperitesContainer.client().getBoolean("soa.server.regist.debug",false);
        if(debugStartUp){
            grayCamps = SystemUtil.getLocalhostIp();    // 本地
            logger.info(" soa will start up as debug model , grayCamps is {} ",grayCamps);
        }
    }



    public String getDomainName() {
        return domainName;
    }

    /**
     * Stores the result of SoaUtil.filterString rather than the raw argument; setServiceName and
     * setUrlPattern do the same.
     */
    public void setDomainName(String domainName) {
        this.domainName = SoaUtil.filterString(domainName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = SoaUtil.filterString(serviceName);
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = SoaUtil.filterString(urlPattern);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAssembleAppName() {
        return assembleAppName;
    }

    public void setAssembleAppName(boolean assembleAppName) {
        this.assembleAppName = assembleAppName;
    }

   /**
    * Finds all SoaWebserviceExporter beans in this context and its ancestors and switches each on
    * or off; with none it returns without doing anything. springContext must be set first.
    */
   public void changeAllServiceEnable(boolean enable){
       String [] beanNameArr = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(springContext, SoaWebserviceExporter.class);
       if((beanNameArr==null) || (beanNameArr.length<1)){
           return;
       }
       for (String beanName : beanNameArr) {
           SoaWebserviceExporter soaWebserviceExporter = (SoaWebserviceExporter) springContext.getBean(beanName);
           soaWebserviceExporter.changeServEnable(enable);
       }
   }

    /**
     * Same lookup as changeAllServiceEnable, passing newWeight unchanged to each exporter.
     */
    public void changeAllServiceWeight(int newWeight){
        String [] beanNameArr = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(springContext, SoaWebserviceExporter.class);
        if((beanNameArr==null) || (beanNameArr.length<1)){
            return;
        }
        for (String beanName : beanNameArr) {
            SoaWebserviceExporter soaWebserviceExporter = (SoaWebserviceExporter) springContext.getBean(beanName);
            soaWebserviceExporter.changeServWeight(newWeight);
        }

    }

    /**
     * Called by Spring when the bean is created in a context, replacing any context given to the
     * constructor.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.springContext = applicationContext;
    }

    public ApplicationContext getSpringContext() {
        return springContext;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getZkConnectStr() {
        return zkConnectStr;
    }

    public void setZkConnectStr(String zkConnectStr) {
        this.zkConnectStr = zkConnectStr;
    }

    public String getServiceAppCode() {
        return serviceAppCode;
    }

    public void setServiceAppCode(String serviceAppCode) {
        this.serviceAppCode = serviceAppCode;
    }
    public String getGrayCamps() {
        return grayCamps;
    }

    /**
     * When StringUtils.configValid rejects the argument, the earlier value, from properties or the
     * debug local IP, stays in place.
     */
    public void setGrayCamps(String grayCamps) {
        if(StringUtils.configValid(grayCamps)){
            this.grayCamps = grayCamps;
        }
    }

    public String getPluginCamps() {
        return pluginCamps;
    }

    /**
     * Same guard as setGrayCamps, applied to the plugin camp list.
     */
    public void setPluginCamps(String pluginCamps) {
        if(StringUtils.configValid(pluginCamps)){
            this.pluginCamps = pluginCamps;
        }
    }
    /**
     * Leaves out user, password and assembleAppName.
     */
    @Override
    public String toString() {
        return "ProviderConfig{" +
                "domainName='" + domainName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", serviceAppCode='" + serviceAppCode + '\'' +
                ", urlPattern='" + urlPattern + '\'' +
                ", port=" + port +
                ", protocolType='" + protocolType + '\'' +
                ", zkConnectStr='" + zkConnectStr + '\'' +
                ", grayCamps='" + grayCamps + '\'' +
                ", pluginCamps='" + pluginCamps + '\'' +
                '}';
    }

}
