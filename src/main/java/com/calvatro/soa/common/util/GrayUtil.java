/*
 * Works out the gray group that this process registers with. The client property is the base
 * value. When the debug flag is true, the local IP replaces it, and a non-empty grayGroup system
 * property then replaces that. For example, debug on with -DgrayGroup=g1 gives g1.
 */
package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrayUtil {

    private static final Logger logger = LoggerFactory.getLogger(GrayUtil.class);

    public static String getRegisterGrayGroup() {
        String grayCamps = ProperitesContainer.client().getProperty("soa.server.regist.gate.camps");
        boolean debugStartUp = ProperitesContainer.client().getBoolean("soa.server.regist.debug", false);
        if (debugStartUp) {
            grayCamps = SystemUtil.getLocalhostIp();  //若设为 true，则表示是调试模式，灰度中 grayCamp 字段不起作用,而是强制使用 客户端 ip
            logger.info("soa will start up as debug model , grayCamps is : {}", grayCamps);
        }

        String grayGroupFromSystemProperty = System.getProperty("grayGroup");
        if (grayGroupFromSystemProperty != null && !"".equals(grayGroupFromSystemProperty)) {
            logger.info("System.getProperty(grayGroup) not null , grayCamps will be : {}", grayGroupFromSystemProperty);
            grayCamps = grayGroupFromSystemProperty;
        }

        // When no source sets a value, the result is an empty string, never null.
        return (grayCamps == null) ? "" : grayCamps;
    }
}
