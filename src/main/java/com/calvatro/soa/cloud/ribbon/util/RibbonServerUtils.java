/*
 * Picks one server for a call from the raw instance list a registry returns. chooseServer wraps
 * each raw instance as a Server through the current Microservice and keeps those that fit the
 * request's gray group. When two or more remain, it picks by host regex rules if the debug host
 * property is set, and otherwise at random, weighted by each server's weight metadata. The gray
 * group is read from the session on each call, falling back to a debug route read once when the
 * class loads.
 */
package com.calvatro.soa.cloud.ribbon.util;

import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.microservice.Microservice;
import com.calvatro.soa.microservice.MicroserviceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RibbonServerUtils {
    /**
     * Read once at class load, so later changes to the property are not seen; empty when unset.
     */
    public static final String GRAY_GROUP = ProperitesContainer.client().getProperty("soa.client.debug.route", "");
    private Random random = new Random();

    private List<Server> getServers(List rawServers) {
        List<Server> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(rawServers)) {
            return Collections.emptyList();
        }
        Microservice microservice = MicroserviceProvider.getMicroservice();
        for (Object rawServer : rawServers) {
            result.add(microservice.getServer(rawServer));
        }
        return result;
    }

    /**
     * Returns null for a null or empty list or when gray filtering leaves nothing; a single
     * survivor is returned without consulting the host rules or weights.
     */
    public Server chooseServer(List rawServerList) {
        if (CollectionUtils.isEmpty(rawServerList)) {
            return null;
        }
        List<Server> serverList = getServers(rawServerList);
        // 灰度分组
        serverList = filterTheGrayGroup(serverList);
        if (serverList.size() == 0) {
            return null;
        }
        if (serverList.size() == 1) {
            return serverList.get(0);
        }
        String ipRule = ProperitesContainer.client().getProperty("soa.client.debug.host.route");
        if (StringUtils.isNotBlank(ipRule)) {
            //根据ip过滤
            return getServerByIpRule(serverList, ipRule);
        } else {
            //根据权重
            return getServeByWeight(serverList);
        }

    }

    private Server getServeByWeight(List<Server> serverList) {
        int totalWeight = 0;
        Map<Server, Integer> serverWeightMap = new HashMap<>();
        for (Server server : serverList) {
            Map<String, String> metadata = getMetadata(server);
            String strWeight = metadata.get("weight");
            // Missing or unparseable weight metadata falls back to 10; parsing a null weight
            // throws and is caught the same way.
            int weight = 10;
            try {
                weight = Integer.parseInt(strWeight);
            } catch (Exception ignored) {
            }
            // Servers with weight 0 or less are left out, and a server already in the map adds to
            // the total only once.
            if (weight <= 0 || serverWeightMap.put(server, weight) != null) {
                continue;
            }
            totalWeight += weight;
        }
        // Example: weights 10 and 30 give a total of 40; draws 0-9 pick the first server in map
        // order and 10-39 the second. If every weight is 0 or less the total is 0 and the first
        // server is taken.
        int randomWight = totalWeight > 0 ? random.nextInt(totalWeight) : 0;
        //根据随机数命中server
        int current = 0;
        for (Map.Entry<Server, Integer> entry : serverWeightMap.entrySet()) {
            current += entry.getValue();
            if (randomWight < current) {
                return entry.getKey();
            }
        }
        // Reached only if the map loop finds no match, as when every weight is 0 or less.
        return serverList.get(0);
    }

    /**
     * Example: server A has no grayGroup and B is tagged g1. A request in group G1 gets [B], since
     * the match ignores case; one in g2 matches nothing and falls back to [A]; one with no group
     * gets [A] only, so tagged servers never take untagged traffic.
     */
    private List<Server> filterTheGrayGroup(List<Server> serverList) {
        String group = OdySession.getGrayGroup();
        if (StringUtils.isEmpty(group)) {
            group = GRAY_GROUP;
        }
        List<Server> resultServers = new ArrayList<>();
        //未标记的server表示普通机器，而带有标记的server表示灰度机器
        List<Server> normalServer = new ArrayList<>();
        // Copied into an effectively final variable so the lambda can read it.
        String finalGroup = group;
        serverList.forEach(server -> {
            String grayGroup = getGrayGroup(server);
            //无灰度组的server为普通server
            if (StringUtils.isEmpty(grayGroup)) {
                normalServer.add(server);
                //当前请求不携带组名的情况下才选用普通server
                if (StringUtils.isEmpty(finalGroup)) {
                    resultServers.add(server);
                }
            } else {
                //匹配当前灰度组
                if (finalGroup.equalsIgnoreCase(grayGroup)) {
                    resultServers.add(server);
                }
            }
        });
        //灰度环境未中没有命中机器，使用普通环境机器
        if (StringUtils.isNotEmpty(group) && resultServers.size() == 0) {
            //直接返回普通环境机器
            return normalServer;
        }
        return resultServers;
    }

    /**
     * Called only with two or more servers. Rules are tried in the order written, and each must
     * match the whole host; the first rule that matches any server wins, with servers scanned in
     * list order. Example: the rule 10\..*,.* picks the first 10.x host, or else the first server.
     * An invalid pattern throws PatternSyntaxException.
     */
    private Server getServerByIpRule(List<Server> serverList, String ipRule) {
        Server defaultResult = serverList.get(0);
        // The lang3 split drops empty tokens, so a rule of only commas gives an empty array and
        // the first server is returned.
        String[] regs = StringUtils.split(ipRule, ",");
        if (CollectionUtils.isEmpty(serverList) || serverList.size() == 1) {
            return defaultResult;
        } else {
            if (ArrayUtils.isEmpty(regs)) {
                return defaultResult;
            } else {
                for (String reg : regs) {
                    for (Server server : serverList) {
                        Pattern pattern = Pattern.compile(reg);
                        Matcher matcher = pattern.matcher(server.getHost());
                        if (matcher.matches()) {
                            return server;
                        }
                    }
                }
                return defaultResult;
            }
        }
    }

    public static Map<String, String> getMetadata(Server server) {
        return server.getMetadata();
    }

    /**
     * 获取灰度信息
     *
     * @param server
     * @return
     */
    public static String getGrayGroup(Server server) {
        Map<String, String> metadataMap = getMetadata(server);
        // Null or empty metadata means no gray group, which marks a normal server.
        if (MapUtils.isEmpty(metadataMap)) {
            return null;
        }
        return metadataMap.get("grayGroup");
    }
    /**
     * Example: two servers give [{host:a,port:1,},{host:b,port:2,}]; a null or empty list gives
     * the text null.
     */
    public static String toString(List<? extends Server> serverList) {
        if (CollectionUtils.isEmpty(serverList)) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < serverList.size(); i++) {
            Server server = serverList.get(i);
            sb.append("{").append("host:").append(server.getHost()).append(",")
                    .append("port:").append(server.getPort()).append(",").append("}");
            if (i != serverList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.append("]").toString();
    }
}
