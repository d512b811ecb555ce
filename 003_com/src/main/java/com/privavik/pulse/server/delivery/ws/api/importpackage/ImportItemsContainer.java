/*
 * Holds every item read from one import file under a single running index shared by all five
 * kinds, so each item gets a distinct integer that can serve as a graph vertex. Each setter
 * assigns the next index to every new item and records it in its per-kind map, the combined map
 * and the reverse map. Items already present in the reverse map are skipped. Indexes follow the
 * order of the setter calls and of each collection's iteration.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.AccessPolicyImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.DeliveryPackageImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.EnvironmentalPolicyImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.LibraryImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.SecurityPolicyImportItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ImportItemsContainer {

	/**
	 * Per-kind maps are keyed by the global index, not by position within the kind. For example,
	 * after two libraries take 0 and 1, the first access policy gets key 2.
	 */
	private Map<Integer, LibraryImportItem> thirdPartyLibraryItems = new HashMap<Integer, LibraryImportItem>();
	private Map<Integer, AccessPolicyImportItem> accessPolicyItems = new HashMap<Integer, AccessPolicyImportItem>();
	private Map<Integer, SecurityPolicyImportItem> securityPolicyItems = new HashMap<Integer, SecurityPolicyImportItem>();
	private Map<Integer,EnvironmentalPolicyImportItem> environmentPolicyItems = new HashMap<Integer, EnvironmentalPolicyImportItem>();
	private Map<Integer,DeliveryPackageImportItem> deliveryPackageItems = new HashMap<Integer,DeliveryPackageImportItem>();

	/**
	 * The next index to hand out, and also the total number of items added; it only grows.
	 */
	private int count;
	/**
	 * items maps an index to its item and ritems maps the item back to its index. The two stay
	 * inverse because every setter writes both together.
	 */
	private Map<Integer, IImportItem<? extends VersionedModelObject>> items = new HashMap<Integer, IImportItem<? extends VersionedModelObject>>();
	private Map<IImportItem<? extends VersionedModelObject>, Integer> ritems = new HashMap<IImportItem<? extends VersionedModelObject>, Integer>();
	
	public Collection<LibraryImportItem> getThirdPartyLibraryItems() {
		return thirdPartyLibraryItems.values();
	}
	
	public void setThirdPartyLibraryItems(Collection<LibraryImportItem> items) {
		for(LibraryImportItem item : items) {
			// Duplicates are detected through the item's equals and hashCode in the reverse map.
			// An item equal to one already added, of any kind, is skipped and uses up no index.
			if(!ritems.containsKey(item)) {
				thirdPartyLibraryItems.put(count, item);
				this.items.put(count, item);
				ritems.put(item, count);
				count++;
			}
		}
	}
	
	/**
	 * The index is the global one, so an index that belongs to another kind, or is unused, gives
	 * null.
	 */
	public LibraryImportItem getThirdLibraryImportItem(int index) {
		return thirdPartyLibraryItems.get(index);
	}

	public Collection<AccessPolicyImportItem> getAccessPolicyItems() {
		return accessPolicyItems.values();
	}

	public void setAccessPolicyItems(Collection<AccessPolicyImportItem> items) {
		for(AccessPolicyImportItem item : items) {
			if(!ritems.containsKey(item)) {
				accessPolicyItems.put(count, item);
				this.items.put(count, item);
				ritems.put(item, count);
				count++;
			}
		}
	}
	
	public AccessPolicyImportItem getAccessPolicyImportItem(int index) {
		return accessPolicyItems.get(index);
	}
	
	public Collection<SecurityPolicyImportItem> getSecurityPolicyItems() {
		return securityPolicyItems.values();
	}

	public void setSecurityPolicyItems(Collection<SecurityPolicyImportItem> items) {
		for(SecurityPolicyImportItem item : items) {
			if(!ritems.containsKey(item)) {
				securityPolicyItems.put(count, item);
				this.items.put(count, item);
				ritems.put(item, count);
				count++;
			}
		}
	}
	
	public SecurityPolicyImportItem getSecurityPolicyImportItem(int index) {
		return securityPolicyItems.get(index);
	}

	public Collection<EnvironmentalPolicyImportItem> getEnvironmentPolicyItems() {
		return environmentPolicyItems.values();
	}

	public void setEnvironmentPolicyItems(Collection<EnvironmentalPolicyImportItem> items) {
		for(EnvironmentalPolicyImportItem item : items) {
			if(!ritems.containsKey(item)) {
				environmentPolicyItems.put(count, item);
				this.items.put(count, item);
				ritems.put(item, count);
				count++;
			}
		}
	}
	
	public EnvironmentalPolicyImportItem getEnvironmentPolicyImportItem(int index) {
		return environmentPolicyItems.get(index);
	}

	public Collection<DeliveryPackageImportItem> getDeliveryPackageItems() {
		return deliveryPackageItems.values();
	}

	public void setDeliveryPackageItems(Collection<DeliveryPackageImportItem> items) {
		for(DeliveryPackageImportItem item : items) {
			if(!ritems.containsKey(item)) {
				deliveryPackageItems.put(count, item);
				this.items.put(count, item);
				ritems.put(item, count);
				count++;
			}
		}
	}

	/**
	 * Equals the number of distinct items, so valid indexes run from 0 to size()-1; the dependency
	 * graph uses this as its vertex count.
	 */
	public int size() {
		return count;
	}
	
	/**
	 * The item must already have been added here. Otherwise the map returns null, and unboxing it
	 * to int throws NullPointerException.
	 */
	public int getIndexOf(IImportItem<? extends VersionedModelObject> item) {
		return ritems.get(item);
	}
	
	public IImportItem<? extends VersionedModelObject> getItem(int index) {
		return items.get(index);
	}
	
	/**
	 * Returns a view backed by the combined map, not a copy.
	 */
	public Collection<IImportItem<? extends VersionedModelObject>> getItems() {
		return items.values();
	} 
	
}
