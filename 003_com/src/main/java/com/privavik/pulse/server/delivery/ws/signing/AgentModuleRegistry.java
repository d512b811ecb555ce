/*
 * Keeps the agent module descriptors that signing clients receive, grouped by operating system
 * name, in one shared instance whose methods that touch the map are synchronized. Adding and
 * removing modules stamp that OS's descriptor set with a new sequence ID. A login response always
 * gets the OS's current set, but a get-work response gets it only when the client's last seen ID
 * differs. Responses receive a copy of the list, so later changes do not alter what was already
 * handed out.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptor;
import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AgentModuleRegistry {
	
	private static AgentModuleRegistry instance = new AgentModuleRegistry();
	private Map<String, AgentModuleDescriptors> modulesPerOS = new HashMap<String, AgentModuleDescriptors>();
	private long lastSequenceID;
	
	private AgentModuleRegistry() {
		
	}
	
	public static AgentModuleRegistry getInstance() {
		return instance;
	}
	
	public synchronized void addAgentModule(String os,AgentModuleDescriptor descriptor) {

		AgentModuleDescriptors storedForOS = modulesPerOS.get(os);
		if (storedForOS == null) {
			storedForOS = new AgentModuleDescriptors();
			storedForOS.setDescriptors(new ArrayList<AgentModuleDescriptor>());
			modulesPerOS.put(os, storedForOS);
		}
		
		// A descriptor with the same ID that is also equal leaves everything unchanged, including
		// the sequence ID; one that differs is removed and the new one appended at the end. The
		// break stops iteration right after the removal, as the list's iterator requires.
		for (AgentModuleDescriptor iternalDescriptors : storedForOS.getDescriptors()) {
			if (iternalDescriptors.getId().equals(descriptor.getId())) {
				if (iternalDescriptors.equals(descriptor)) {
					return;
				} else {
					storedForOS.getDescriptors().remove(iternalDescriptors);
					break;
				}
			}
		}
		
		storedForOS.getDescriptors().add(descriptor);
		// The sequence ID is the change time in milliseconds, kept strictly increasing. Agents report the last one they saw.
		storedForOS.setDescriptorsSequenceID(nextSequenceID());
	}
	
	public synchronized void removeAgentModule(String os, String moduleId) {

		AgentModuleDescriptors storedForOS = modulesPerOS.get(os);
		if (storedForOS == null) {
			return;
		}
		
		for (AgentModuleDescriptor iternalDescriptors : storedForOS.getDescriptors()) {
			if (iternalDescriptors.getId().equals(moduleId)) {
				storedForOS.getDescriptors().remove(iternalDescriptors);
				break;
			}
		}
		
		// Bumped even when no descriptor matched, which makes clients fetch an unchanged list
		// again.
		storedForOS.setDescriptorsSequenceID(nextSequenceID());

	}
	
	synchronized void contributeToResponse(SigningLoginResponse response,String agentOS) {
		response.setModuleDescriptors(copyOf(modulesPerOS.get(agentOS)));
	}
	
	synchronized void contributeToResponse(SigningGetWorkResponse response, long lastID,String agentOS) {
		AgentModuleDescriptors storedForOS = modulesPerOS.get(agentOS);
		if (storedForOS != null && storedForOS.getDescriptorsSequenceID() != lastID) {
			response.setModuleDescriptors(copyOf(storedForOS));
		}
	}
	
	private long nextSequenceID() {
		// lastSequenceID is shared by all operating systems. Example: last=1000 with a clock
		// reading 990 after a backward step gives 1001, so IDs never repeat or go back.
		lastSequenceID = Math.max(System.currentTimeMillis(), lastSequenceID + 1);
		return lastSequenceID;
	}
	
	private static AgentModuleDescriptors copyOf(AgentModuleDescriptors source) {
		if (source == null) {
			return null;
		}
		AgentModuleDescriptors copy = new AgentModuleDescriptors();
		// The list is copied, but the descriptors in it are the same objects the registry holds.
		copy.setDescriptors(new ArrayList<AgentModuleDescriptor>(source.getDescriptors()));
		copy.setDescriptorsSequenceID(source.getDescriptorsSequenceID());
		return copy;
	}
}
