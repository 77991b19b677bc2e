package com.calvatro.soa.balancer;

import java.util.List;

/**
 * 按条件选择的负载均衡器
 *
 * @param <P> 选择条件
 * @param <C> 候选对象
 */
public interface ConditionLoadBalancer<P, C> {

    /**
     * 按条件从候选列表中选出一个
     */
    C select(P condition, List<C> candidates);
}
