/*
 * Finds the HTTP port of the running Tomcat by parsing conf/server.xml under the catalina.home
 * system property. It scans each child of the root element for Connector elements and takes the
 * port of the first one whose protocol starts with "HTTP". A positive result is cached in a static
 * field, and a failure or no match gives 0. main only prints the result.
 */
package com.calvatro.soa.common.util;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatUtil {
    private static Logger logger = LoggerFactory.getLogger(TomcatUtil.class);

    /**
     * Zero until a port is found; only a positive value short-circuits later calls.
     */
    private static int tomcatPort;

    private static int DEFAULT_PORT = 8080;
    
    /**
     * 读取 catalina.home 下 conf/server.xml 中第一个 HTTP Connector 的端口号，获取失败时返回 0
     *
     * @return
     */
    @Deprecated
    public static int getTomcatPort() {
        // Failures are not cached, so each call after a failure parses server.xml again.
        if (tomcatPort > 0) return tomcatPort;
        String tomcatHome = System.getProperty("catalina.home");

        SAXBuilder builder = new SAXBuilder();
        try {

            Document document = builder.build(tomcatHome + "/conf/server.xml");
            Element root = document.getRootElement();
            @SuppressWarnings("unchecked")
            List<Element> list = root.getChildren();
            for(Element e : list){
                @SuppressWarnings("unchecked")
				List<Element> connectorList = e.getChildren("Connector");
                if(connectorList==null) {
                    continue;
                }
                for(Element connector : connectorList) {
                    Attribute attribute = connector.getAttribute("protocol");
                    // "HTTP/1.1" matches and "AJP/1.3" does not; the first matching Connector in
                    // document order wins.
                    if(attribute.getValue().startsWith("HTTP")){
                        tomcatPort = connector.getAttribute("port").getIntValue();
                        return tomcatPort;
                    }
                }
            }
        } catch (Throwable e) {
            // Any parse, I/O or attribute error ends up here. The result is 0, and DEFAULT_PORT
            // appears only in the log text.
            logger.error("OSoa get tomcat port failed:"+e.getMessage());
            logger.warn("OSoa use the default http port " + DEFAULT_PORT);
            return 0;
        }
        /**
         * 循环完都没有获取到端口
         */
        return 0;
    }

    public static void main(String args[]) {
        try {
            int port = TomcatUtil.getTomcatPort();
            System.out.println(port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
