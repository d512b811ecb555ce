/*
 * Holds the command-line and VM argument lists of a delivery package launch, each entry tagged
 * with an OS, and answers per-scope views of them. The list getters, string builders and editing
 * views filter through the entries' matchesScope, while the replace and clear methods compare the
 * entries' os strings directly and treat a null or empty os as global. Replacement first clears
 * the scope's entries, then reinserts the new ones so that globals come first, then Linux, Mac and
 * Windows, using findIndex and findLastIndex to find the block boundaries. Both lists start null
 * and only the replace methods create them.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.eclipse.core.runtime.Platform;

public class DeliveryPackageLaunching extends ModelObject {

	/**
	 * Null until set or until replaceAllCommandLineArguments creates it; while null, the scoped
	 * getter returns null and the string builders return an empty string.
	 */
	private List<DeliveryPackageArgument> commandLineArguments;

	private List<DeliveryPackageArgument> vmArguments;

	@XmlElement(name = "command")
	public List<DeliveryPackageArgument> getCommandLineArguments() {
		return commandLineArguments;
	}

	public void setCommandLineArguments(
			List<DeliveryPackageArgument> commandLineArguments) {
		this.commandLineArguments = commandLineArguments;
	}

	@XmlElement(name = "vm")
	public List<DeliveryPackageArgument> getVmArguments() {
		return vmArguments;
	}

	public void setVmArguments(List<DeliveryPackageArgument> vmArguments) {
		this.vmArguments = vmArguments;
	}

	/**
	 * Returns null, not an empty list, when no command-line arguments exist. Entries matching the
	 * requested scope come first; for ALL they are followed by entries matching the running OS's
	 * scope, and for any other scope by the entries matching ALL.
	 */
	public List<DeliveryPackageArgument> getCommandLineArguments(OSScope scope) {
		if (commandLineArguments == null)
			return null;
		List<DeliveryPackageArgument> list = new ArrayList<DeliveryPackageArgument>();
		for (DeliveryPackageArgument dpa : commandLineArguments) {
			if (dpa.matchesScope(scope))
				list.add(dpa);
		}
		// Platform.getOS() reports the OS of the running Eclipse platform, so an ALL request is
		// resolved to the global entries plus those for the current machine.
		if (scope == OSScope.ALL) {
			OSScope osSpecificScope = OSScope
					.getScopeForOS(Platform.getOS());
			for (DeliveryPackageArgument dpa : commandLineArguments) {
				if (dpa.matchesScope(osSpecificScope))
					list.add(dpa);
			}
		} else {
			for (DeliveryPackageArgument dpa : commandLineArguments) {
				if (dpa.matchesScope(OSScope.ALL))
					list.add(dpa);
			}
		}
		return list;
	}

	/**
	 * Same filtering and ordering as getCommandLineArguments(OSScope), applied to the VM list; a
	 * change to one should be mirrored in the other.
	 */
	public List<DeliveryPackageArgument> getVMArguments(OSScope scope) {
		if (vmArguments == null)
			return null;
		List<DeliveryPackageArgument> list = new ArrayList<DeliveryPackageArgument>();
		for (DeliveryPackageArgument dpa : vmArguments) {
			if (dpa.matchesScope(scope))
				list.add(dpa);
		}
		if (scope == OSScope.ALL) {
			OSScope osSpecificScope = OSScope
					.getScopeForOS(Platform.getOS());
			for (DeliveryPackageArgument dpa : vmArguments) {
				if (dpa.matchesScope(osSpecificScope))
					list.add(dpa);
			}
		} else {
			for (DeliveryPackageArgument dpa : vmArguments) {
				if (dpa.matchesScope(OSScope.ALL))
					list.add(dpa);
			}
		}
		return list;
	}

	/**
	 * Builds one space-separated line from the same selection and order as
	 * getCommandLineArguments(OSScope), rendering each entry with the scope it was matched under,
	 * then trims the trailing space; if two matched entries render as "-a" and "-b", the result is
	 * "-a -b". An absent list yields "".
	 */
	public String getCommandLineArgumentsString(OSScope scope) {
		if (commandLineArguments == null)
			return "";
		StringBuffer buf = new StringBuffer();
		for (DeliveryPackageArgument dpa : commandLineArguments) {
			if (dpa.matchesScope(scope)) {
				buf.append(dpa.toArgumentString(scope));
				buf.append(" ");
			}
		}
		if (scope == OSScope.ALL) {
			OSScope osSpecificScope = OSScope
					.getScopeForOS(Platform.getOS());
			for (DeliveryPackageArgument dpa : commandLineArguments) {
				if (dpa.matchesScope(osSpecificScope)) {
					buf.append(dpa.toArgumentString(osSpecificScope));
					buf.append(" ");
				}
			}
		} else {
			for (DeliveryPackageArgument dpa : commandLineArguments) {
				if (dpa.matchesScope(OSScope.ALL)) {
					buf.append(dpa.toArgumentString(OSScope.ALL));
					buf.append(" ");
				}
			}
		}
		return buf.toString().trim();
	}

	/**
	 * VM-list counterpart of getCommandLineArgumentsString, with the same selection order and
	 * trimming.
	 */
	public String getVMArgumentsString(OSScope scope) {
		if (vmArguments == null)
			return "";
		StringBuffer buf = new StringBuffer();
		for (DeliveryPackageArgument dpa : vmArguments) {
			if (dpa.matchesScope(scope)) {
				buf.append(dpa.toArgumentString(scope));
				buf.append(" ");
			}
		}
		if (scope == OSScope.ALL) {
			OSScope osSpecificScope = OSScope
					.getScopeForOS(Platform.getOS());
			for (DeliveryPackageArgument dpa : vmArguments) {
				if (dpa.matchesScope(osSpecificScope)) {
					buf.append(dpa.toArgumentString(osSpecificScope));
					buf.append(" ");
				}
			}
		} else {
			for (DeliveryPackageArgument dpa : vmArguments) {
				if (dpa.matchesScope(OSScope.ALL)) {
					buf.append(dpa.toArgumentString(OSScope.ALL));
					buf.append(" ");
				}
			}
		}
		return buf.toString().trim();
	}

	/**
	 * Keeps only the entries accepted by the two-argument matchesScope, one raw argument per line,
	 * without adding any complementary scope; trim drops the final newline, and an absent list
	 * yields "".
	 */
	public String getCommandLineArgumentsForEditing(OSScope scope) {
		if (commandLineArguments == null)
			return "";
		StringBuffer buf = new StringBuffer();
		for (DeliveryPackageArgument dpa : commandLineArguments) {
			if (dpa.matchesScope(scope, true)) {
				buf.append(dpa.getArgument());
				buf.append("\n");
			}
		}
		return buf.toString().trim();
	}

	public String getVMArgumentsForEditing(OSScope scope) {
		if (vmArguments == null)
			return "";
		StringBuffer buf = new StringBuffer();
		for (DeliveryPackageArgument dpa : vmArguments) {
			if (dpa.matchesScope(scope, true)) {
				buf.append(dpa.getArgument());
				buf.append("\n");
			}
		}
		return buf.toString().trim();
	}

	/**
	 * The arguments list must be non-null because it is passed to addAll. The clear step runs
	 * before the insert position is computed, so the position lookups see only the other scopes'
	 * blocks.
	 */
	public void replaceAllCommandLineArguments(
			OSScope scope,
			List<DeliveryPackageArgument> arguments) {
		clearAllCommandLineArguments(scope);
		if (commandLineArguments == null) {
			commandLineArguments = new ArrayList<DeliveryPackageArgument>();
		}

		// A negative position means append at the end of the list.
		int insertPosition = -1;

		switch (scope) {
		case ALL:
			//insert to the beginning of all available (should be no global at all)
			insertPosition = 0;
			break;
		case LINUX:
			//insert after the last global if any,
			//or to the beginning of mac in case there are no globals
			//or to the beginning of windows, or the end of list in case both of previous two are not available
			insertPosition = findLastIndex(commandLineArguments, OSScope.ALL);
			// For example, with [G, G, M, W] the last global is at index 1, so the Linux arguments
			// go in at index 2, just before the Mac block.
			if (insertPosition >= 0)
				insertPosition += 1;
			else {
				insertPosition = findIndex(commandLineArguments, OSScope.MAC);
				if (insertPosition < 0) {
					insertPosition = findIndex(commandLineArguments,
							OSScope.WINDOWS);
				}
			}
			break;
		case MAC:
			//insert after the last linux if any,
			//or after the last global in case there are no linux ones,
			//or to the beginning of windows, or the end of list in case both of previous two are not available
			insertPosition = findLastIndex(commandLineArguments, OSScope.LINUX);
			if (insertPosition >= 0)
				insertPosition += 1;
			else {
				insertPosition = findLastIndex(commandLineArguments,
						OSScope.ALL);
				if (insertPosition >= 0)
					insertPosition += 1;
				else {
					insertPosition = findIndex(commandLineArguments,
							OSScope.WINDOWS);
				}
			}
			break;
		case WINDOWS:
			//just append
			insertPosition = -1;
			break;
		}

		// Each index found comes from the current list, so the size check only guards the indexed
		// addAll; a negative position takes the append branch.
		if (insertPosition >= 0
				&& insertPosition <= commandLineArguments.size())
			commandLineArguments.addAll(insertPosition, arguments);
		else
			commandLineArguments.addAll(arguments);
	}

	/**
	 * ALL removes entries whose os is null or empty; any other scope removes entries whose os
	 * string equals the scope's os, so untagged entries survive. Removing through the iterator
	 * keeps the walk from throwing ConcurrentModificationException.
	 */
	public void clearAllCommandLineArguments(OSScope scope) {
		if (commandLineArguments == null)
			return;
		Iterator<DeliveryPackageArgument> it = commandLineArguments.iterator();
		while (it.hasNext()) {
			DeliveryPackageArgument dpa = it.next();
			if (OSScope.ALL == scope) {
				if (dpa.getOs() == null || dpa.getOs().length() == 0)
					it.remove();
			} else {
				if (scope.getOs().equals(dpa.getOs()))
					it.remove();
			}
		}
	}

	/**
	 * Mirrors replaceAllCommandLineArguments on the VM list, with the same block ordering and the
	 * same creation of a missing list.
	 */
	public void replaceAllVMArguments(
			OSScope scope,
			List<DeliveryPackageArgument> arguments) {
		clearAllVMArguments(scope);
		if (vmArguments == null) {
			vmArguments = new ArrayList<DeliveryPackageArgument>();
		}

		int insertPosition = -1;

		switch (scope) {
		case ALL:
			//insert to the beginning of all available (should be no global at all)
			insertPosition = 0;
			break;
		case LINUX:
			//insert after the last global if any,
			//or to the beginning of mac in case there are no globals
			//or to the beginning of windows, or the end of list in case both of previous two are not available
			insertPosition = findLastIndex(vmArguments, OSScope.ALL);
			if (insertPosition >= 0)
				insertPosition += 1;
			else {
				insertPosition = findIndex(vmArguments, OSScope.MAC);
				if (insertPosition < 0) {
					insertPosition = findIndex(vmArguments, OSScope.WINDOWS);
				}
			}
			break;
		case MAC:
			//insert after the last linux if any,
			//or after the last global in case there are no linux ones,
			//or to the beginning of windows, or the end of list in case both of previous two are not available
			insertPosition = findLastIndex(vmArguments, OSScope.LINUX);
			// For example, with [G, L, L, W] the last Linux entry is at index 2, so the Mac
			// arguments go in at index 3, ahead of the Windows block.
			if (insertPosition >= 0)
				insertPosition += 1;
			else {
				insertPosition = findLastIndex(vmArguments, OSScope.ALL);
				if (insertPosition >= 0)
					insertPosition += 1;
				else {
					insertPosition = findIndex(vmArguments, OSScope.WINDOWS);
				}
			}
			break;
		case WINDOWS:
			//just append
			insertPosition = -1;
			break;
		}

		if (insertPosition >= 0 && insertPosition <= vmArguments.size())
			vmArguments.addAll(insertPosition, arguments);
		else
			vmArguments.addAll(arguments);
	}

	/**
	 * Same removal rule as clearAllCommandLineArguments, applied to the VM list.
	 */
	public void clearAllVMArguments(OSScope scope) {
		if (vmArguments == null)
			return;
		Iterator<DeliveryPackageArgument> it = vmArguments.iterator();
		while (it.hasNext()) {
			DeliveryPackageArgument dpa = it.next();
			if (OSScope.ALL == scope) {
				if (dpa.getOs() == null || dpa.getOs().length() == 0)
					it.remove();
			} else {
				if (scope.getOs().equals(dpa.getOs()))
					it.remove();
			}
		}
	}

	/**
	 * Weights the two list hashes by 7 and 11, with int overflow wrapping, and maps a null list to
	 * 0; this matches equals, which also tells a null list apart from an empty one.
	 */
	@Override
	public int hashCode() {
		int result = 0;

		int prime = 7;
		result += prime * (commandLineArguments == null ? 0 : commandLineArguments.hashCode());
		prime = 11;
		result += prime * (vmArguments == null ? 0 : vmArguments.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DeliveryPackageLaunching))
			return false;
		
		DeliveryPackageLaunching other = (DeliveryPackageLaunching) obj;
		if (commandLineArguments == null) {
			if (other.commandLineArguments != null)
				return false;
		} else if (!commandLineArguments.equals(other.commandLineArguments))
			return false;
		
		if (vmArguments == null) {
			if (other.vmArguments != null)
				return false;
		} else if (!vmArguments.equals(other.vmArguments))
			return false;
		
		return true;
	}

	/**
	 * Scans the whole list and keeps the last matching index, using the same os test as the clear
	 * methods; returns -1 when nothing matches.
	 */
	private static int findLastIndex(
			List<DeliveryPackageArgument> list,
			OSScope scope) {
		int ret = -1;
		for (int i = 0; i < list.size(); i++) {
			DeliveryPackageArgument dpa = list.get(i);
			if (OSScope.ALL == scope) {
				if (dpa.getOs() == null || dpa.getOs().length() == 0)
					ret = i; //continue
			} else if (scope.getOs().equals(dpa.getOs()))
				ret = i; //continue
		}
		return ret < 0 ? -1 : ret;
	}

	/**
	 * Returns the first matching index under the same os test, or -1 when nothing matches.
	 */
	private static int findIndex(
			List<DeliveryPackageArgument> list,
			OSScope scope) {
		int ret = -1;
		for (int i = 0; i < list.size(); i++) {
			DeliveryPackageArgument dpa = list.get(i);
			if (OSScope.ALL == scope) {
				if (dpa.getOs() == null || dpa.getOs().length() == 0)
					return i;
			} else if (scope.getOs().equals(dpa.getOs()))
				return i;
		}
		return ret;
	}
}
