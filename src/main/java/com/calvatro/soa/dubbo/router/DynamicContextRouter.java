/*
 * Filters the provider list for each consumer call by gray group. On threads OdySession does not
 * report as RPC threads, it returns the list untouched. Otherwise it takes the group from
 * OdySession or, failing that, from the soa.client.debug.route property, and attaches it to the
 * call. It keeps providers whose odyGrayGroup parameter equals the group, falling back to
 * ungrouped providers. The result is then narrowed by the host regex list, and an empty result is
 * reported as a trace before it is returned.
 */
package com.calvatro.soa.dubbo.router;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.SpiTraceInfo;
import com.calvatro.architecture.trace.utils.TraceSenderUtil;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.dubbo.constant.DubboConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 1)分组灰度路由
 **/

public class DynamicContextRouter implements Router {

    private static final Logger logger = LoggerFactory.getLogger(DynamicContextRouter.class);

    private static final String LOG_PREFIX = "DubboGrayRouter :";

    URL url;

    String grayGroupFromConfig;

    private String hostGroupFromConfig;

    /**
     * A given URL is copied through its string form, and runtime=true is added so Dubbo applies
     * the router at call time. Both properties are read only once here, so later changes need a
     * new router.
     */
    public DynamicContextRouter(URL url) {
        // url为空时使用默认的route协议
        this.url = url == null? new URL("route", "", 0): URL.valueOf(url.toString());
        this.url = this.url.addParameter(Constants.RUNTIME_KEY, true);
        grayGroupFromConfig = ProperitesContainer.client().getProperty("soa.client.debug.route");
        hostGroupFromConfig = ProperitesContainer.client().getProperty("soa.client.debug.host.route");
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> list, URL url, Invocation invocation) throws RpcException {
        boolean rpcThread = OdySession.rpcRequestThread();
        // Returned as is, so such threads see every provider, grayed or not.
        if(!rpcThread){ //来自ZK通知的线程，不做过滤，返回原有列表
            if (logger.isInfoEnabled()) {
                logger.info("{} zkNotify thread called , invoke list is {} ", LOG_PREFIX,list);
            }
            return list;
        }
        //从组织会话信息中获取分组信息
        String grayGroup = OdySession.getGrayGroup();
        //如果没获取到,使用本地配置的路由信息
        if (StringUtils.isBlank(grayGroup) && StringUtils.isNotBlank(grayGroupFromConfig)) {
            grayGroup = grayGroupFromConfig;
        }

        // The group rides along under the key GrayFilter reads on the provider, so it follows the
        // request to the next service.
        if (StringUtils.isNotEmpty(grayGroup)) {
            if (logger.isInfoEnabled()) {
                logger.info("{} current rpc request is  grayGroup {}", LOG_PREFIX, grayGroup);
            }
            invocation.getAttachments().put(DubboConstant.GRAY_GROUP_ATTACHMENT_KEY, grayGroup);
        } else if (logger.isDebugEnabled()) {
            logger.debug("{} current rpc request is  normalGroup ", LOG_PREFIX);
        }

        List<Invoker<T>> invokerList = new ArrayList<>();

        List<Invoker<T>> normalInvokerList = new ArrayList<>();
        if (list != null) {
            for (Invoker invoker : list) {
                URL providerUrl = invoker.getUrl();
                String providerGroup = providerUrl.getParameter(DubboConstant.URL_GROUP_KEY);
                // Example: group g1 with providers A (no odyGrayGroup), B (g1) and C (g2) gives
                // invokerList [B] and normal list [A]. With no group, invokerList is [A], so
                // grayed providers B and C are never chosen.
                if (StringUtils.isBlank(providerGroup)) {
                    normalInvokerList.add(invoker);
                    if (logger.isDebugEnabled()) {
                        logger.debug("{} {}:{} is not AB test", LOG_PREFIX, providerUrl.getHost(), providerUrl.getPort());
                    }

                    //未指定灰度组时，使用正常组
                    if (StringUtils.isBlank(grayGroup)) {
                        invokerList.add(invoker);
                    }
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("{} {}:{} is  AB test , group is {}", LOG_PREFIX, providerUrl.getHost(), providerUrl.getPort(), providerGroup);
                }
                if (providerGroup.equals(grayGroup)) {
                    invokerList.add(invoker);
                }
            }
        }

        //如果grayGroup有值，并且没有命中，那么进入正常组
        List<Invoker<T>> finalInvokerList = invokerList;
        // A group with no matching provider, say g3 in the example above, falls back to [A].
        // Without a group, the list already holds only ungrouped providers.
        if (StringUtils.isNotBlank(grayGroup) && CollectionUtils.isEmpty(invokerList)) {
            finalInvokerList = normalInvokerList;
        }
        // StringUtils.split of an unset property returns null, which matchHostRoute treats as no
        // host rules.
        finalInvokerList = matchHostRoute(finalInvokerList, StringUtils.split(hostGroupFromConfig, ","));

        // Nothing is filled back in; the empty list is returned after the trace is sent.
        if (CollectionUtils.isEmpty(finalInvokerList)) {
            sendTraceInfo(invocation, url);
        }

        return finalInvokerList;
    }

    @Override
    public int compareTo(Router o) {
        return 0;
    }

    private static <T> List<Invoker<T>> matchHostRoute(List<Invoker<T>> invokerList, String[] regs) {
        if(CollectionUtils.isEmpty(invokerList) || invokerList.size() ==1 ) {
            return invokerList;
        }
        if (ArrayUtils.isEmpty(regs)) {
            return invokerList;
        }
        List<Invoker<T>> resultInvokerList = new ArrayList<>();
        for (String reg : regs) {
            for (Invoker<T> invoke : invokerList) {
                // An invalid pattern throws PatternSyntaxException out of route.
                Pattern pattern = Pattern.compile(reg);
                Matcher matcher = pattern.matcher(invoke.getUrl().getHost());
                if (matcher.matches()) {
                    resultInvokerList.add(invoke);
                }
            }
            if (!CollectionUtils.isEmpty(resultInvokerList)) {
                break;
            }
        }
        if (CollectionUtils.isEmpty(resultInvokerList)) {
            return invokerList;
        }
        return resultInvokerList;
    }

    /**
     * Builds a client-side SOA trace carrying the call arguments and a synthesized no-provider
     * RpcException. Any error while building or sending it is logged and swallowed, so tracing
     * cannot change the routing result.
     */
    private void sendTraceInfo(Invocation invocation, URL url) {

        try {
            SpiTraceInfo manageDTO = new SpiTraceInfo();
            manageDTO.setLogType(LogType.SOA);
            String methodName = RpcUtils.getMethodName(invocation);
            manageDTO.setName(getTraceName(url.getServiceInterface(), methodName, "dubbo"));
            // Marks the trace as a generic call when the method name is Dubbo's $invoke.
            manageDTO.setGenericRpcCall(Constants.$INVOKE.equals(invocation.getMethodName()));
            manageDTO.setServiceName(url.getServiceInterface());
            manageDTO.setMethodName(methodName);
            manageDTO.setKind(Kind.CLIENT);//由服务消费者发出
            manageDTO.setRequestHost(url.getHost());

            manageDTO.setInPermitParamArr(invocation.getArguments());

            //最外层捕捉，最好打印信息，不做业务流程影响
            manageDTO.setThrowable(new RpcException("Failed to invoke the method " + methodName + " in the service "
                    + url.getPath() + ". No provider available for the service " + url.getServiceKey()
                    + " on the consumer " + NetUtils.getLocalHost()
                    + " using the dubbo version " + Version.getVersion()
                    + ". Please check if the providers have been started and registered."));

            TraceSenderUtil.sendTrace(manageDTO);
        } catch (Throwable e) {
            logger.error("sendTraceInfo error", e);
        }
    }

    /**
     * For example, FooService, bar and dubbo give FooService.bar(dubbo).
     */
    private final String getTraceName(String interfaceName, String methodName, String key) {
        return interfaceName + "." + methodName + "(" + key + ")";
    }

    // 通过当前线程的堆栈信息判定当前线程是 RPC 请求还是 zk 通知刷新引起的
    public boolean rpcRequestThread()
    {
        // ZooKeeper event threads are rejected by name before the stack is inspected.
        if(Thread.currentThread().getName().contains("ZkEventThread")){
            return false;
        }
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // 下标6处为代理的InvokerInvocationHandler时，视为RPC请求
        if (stackTraceElements[6].getClassName().contains("InvokerInvocationHandler")) {
            return true;
        }
        return false;
    }

}
