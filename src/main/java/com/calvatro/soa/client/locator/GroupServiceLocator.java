/*
 * Extends ZkServiceLocator for grouped routing: each constructor lets the parent set up the
 * locator, then has the inherited groupBalancerChain observe camps and load the available
 * processes.
 */
package com.calvatro.soa.client.locator;

import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.exception.SoaException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分流Locator
 */
public class GroupServiceLocator extends ZkServiceLocator {
	private static Logger logger = LoggerFactory.getLogger(GroupServiceLocator.class);
	
	private Map<String, List<String>> campMap = new HashMap<String, List<String>>();
	private Set<String> processSet = new HashSet<String>();
	
	private Map<String, List<String>> gatedLaunchCampMap = new HashMap<String, List<String>>();
	private Set<String> gatedLaunchProcessSet= new HashSet<String>();
	
	private static String LOCAL_ENV_PREFIX = "192.168";
	
    /**
     * The balancer chain is used only after super returns, so the parent must have created
     * groupBalancerChain by then; camps are observed before processes are loaded.
     */
    public GroupServiceLocator(ClientProfile clientProfile) throws SoaException {
        super(clientProfile);
        // 构造时，加载分流配置
		groupBalancerChain.observeCamps();
		groupBalancerChain.loadAvailableProcess();
    }

    /**
     * Same steps as the other constructor, with an explicit connection string passed to the
     * parent.
     */
    public GroupServiceLocator(ClientProfile clientProfile, String connStr) throws SoaException {
        super(clientProfile, connStr);
        // 构造时，加载分流配置
		groupBalancerChain.observeCamps();
		groupBalancerChain.loadAvailableProcess();
    }
}
