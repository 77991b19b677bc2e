package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrayUtil {
    private static final Logger logger = LoggerFactory.getLogger(GrayUtil.class);


    /**
     * 获取注册中心分组,debug模式时为本机IP
     * @return
     */
    public static String getRegisterGrayGroup(){
        // Precedence is config value, then local IP in debug mode, then the non-empty grayGroup
        // system property, which wins over both.
        String grayCamps = ProperitesContainer.client().getProperty("soa.server.regist.gate.camps");
        boolean debugStartUp = ProperitesContainer.client().getBoolean("soa.server.regist.debug", false);

        if (debugStartUp) { // for debug only
            grayCamps = SystemUtil.getLocalhostIp();
            logger.info("soa will start up as debug model , grayCamps is : {}", grayCamps);
        }

        String grayGroupFromSystemProperty = System.getProperty("grayGroup");
        if (grayGroupFromSystemProperty!= null && !"".equals(grayGroupFromSystemProperty)) {
            logger.info("System.getProperty(grayGroup) not null , grayCamps will be : {}", grayGroupFromSystemProperty);
            grayCamps = grayGroupFromSystemProperty;
        }

        // Never returns null; with nothing set the result is an empty string.
        return grayCamps == null ? "":grayCamps;
    }

}
