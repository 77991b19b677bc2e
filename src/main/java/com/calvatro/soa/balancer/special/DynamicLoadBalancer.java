/*
 * A condition load balancer that can also be handed a collection of strings through
 * setSpecialList.
 */
package com.calvatro.soa.balancer.special;

import com.calvatro.soa.balancer.ConditionLoadBalancer;

import java.util.Collection;

public interface DynamicLoadBalancer<P,C> extends ConditionLoadBalancer<P,C> {

    void setSpecialList(Collection<String> list);
}
