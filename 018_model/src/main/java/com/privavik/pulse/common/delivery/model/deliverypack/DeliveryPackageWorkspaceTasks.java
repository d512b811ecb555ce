/*
 * Holds an ordered list of workspace tasks, each tagged with an OS string or untagged, and offers
 * two filtered views plus an insertion that keeps tasks grouped by OS. Untagged tasks form the ALL
 * group. addTask keeps the groups in the order ALL, Linux, Mac, Windows, and uses findLastIndex to
 * find where each group ends. The constructor, getters and unscoped filters all hand over the same
 * list object, so a change made through any of them is seen by all.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackageWorkspaceTasks extends ModelObject {

    /**
     * Written as repeated task elements. It stays null until it is set, and addTask and
     * findLastIndex need it to be non-null.
     */
    private List<DeliveryPackageWorkspaceTask> tasks;

    public DeliveryPackageWorkspaceTasks() {

    }

    public DeliveryPackageWorkspaceTasks(List<DeliveryPackageWorkspaceTask> tasks) {
        this.tasks = tasks;
    }

    @XmlElement(name = "task")
    public List<DeliveryPackageWorkspaceTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<DeliveryPackageWorkspaceTask> tasks) {
        this.tasks = tasks;
    }

    /**
     * Returns the tasks whose OS matches the scope, plus every untagged task, so untagged tasks
     * count as common to all scopes. A null scope returns the list object itself, and a null list
     * yields a new empty list.
     */
    public List<DeliveryPackageWorkspaceTask> getTasks(OSScope osScope) {
        if (osScope == null) {
            return tasks;
        }
        List<DeliveryPackageWorkspaceTask> scopedTasks = new ArrayList<>();
        if (tasks != null) {
            for (DeliveryPackageWorkspaceTask task : tasks) {
                if (task.getOs() != null && task.getOs().length() != 0) {
                    if (osScope.getOs().equals(task.getOs())) {
                        scopedTasks.add(task);
                    }
                } else {
                    scopedTasks.add(task);
                }
            }
            return scopedTasks;
        }
        return scopedTasks;
    }

    /**
     * Unlike getTasks, this includes untagged tasks only for the ALL scope. For any other scope it
     * keeps only tasks whose OS string equals the scope's OS exactly.
     */
    public List<DeliveryPackageWorkspaceTask> getRawTasks(OSScope osScope) {
        if (osScope == null) {
            return tasks;
        }
        List<DeliveryPackageWorkspaceTask> scopedTasks = new ArrayList<>();
        if (tasks != null) {
            for (DeliveryPackageWorkspaceTask task : tasks) {
                if (OSScope.ALL == osScope
                        && (task.getOs() == null || task.getOs().length() == 0)) {
                    scopedTasks.add(task);
                } else if (osScope.getOs().equals(task.getOs())) {
                    scopedTasks.add(task);
                }
            }
            return scopedTasks;
        }
        return scopedTasks;
    }

    /**
     * Inserts the task after the last task of the nearest group at or before its own group. For
     * example, with [untagged, linux, windows], adding a Mac task finds no Mac task, finds Linux
     * at 1, and inserts at 2, ahead of the Windows task.
     */
    public void addTask(DeliveryPackageWorkspaceTask task, OSScope osScope) {
        int index = -1;

        // The Windows case leaves index at -1, which the final step treats as an append.
        switch (osScope) {
        case WINDOWS:
            // add at the very end
            break;
        case MAC: {
            // macs are before windows only
            index = findLastIndex(OSScope.MAC);
            if (index < 0) {
                // find the index of Linux, if we have one 
                index = findLastIndex(OSScope.LINUX);
                if (index < 0) {
                    // find the index of ALL, if we have one
                    index = findLastIndex(OSScope.ALL);
                    if (index < 0) {
                        // assume first
                        index = 0;
                    } else {
                        // after All
                        index += 1;
                    }
                } else {
                    // after Linux
                    index += 1;
                }
            } else {
                // after Mac
                index += 1;
            }
            break;
        }
        case LINUX: {
            // find the index of Linux, if we have one and then index+1
            index = findLastIndex(OSScope.LINUX);
            if (index < 0) {
                // find the index of ALL, if we have one and then index+1
                index = findLastIndex(OSScope.ALL);
                if (index < 0) {
                    // just use 0
                    index = 0;
                } else {
                    index += 1;
                }
            } else {
                // after linux
                index += 1;
            }
            break;
        }
        case ALL: {
            // find the index of ALL, if we have one and then index+1
            index = findLastIndex(OSScope.ALL);
            if (index < 0) {
                index = 0;
            } else {
                index += 1;
            }
            break;
        }
        }

        // A negative index means append. The upper-bound check also appends instead of letting
        // add(index, task) throw.
        if (index < 0 || index > tasks.size()) {
            tasks.add(task);
        } else {
            tasks.add(index, task);
        }
    }

    /**
     * Replaces the first element that equals task, keeping its position. It does nothing when the
     * list is null or holds no such element.
     */
    public void replaceTask(DeliveryPackageWorkspaceTask task,
            DeliveryPackageWorkspaceTask newTask) {
        if (tasks == null) {
            return;
        }
        int taskIndex = tasks.indexOf(task);
        if (taskIndex < 0) {
            return;
        }
        tasks.set(taskIndex, newTask);
    }

    /**
     * Returns the position of the last match, or -1 if there is none. For ALL, a match is a task
     * whose OS is null or empty; for any other scope, the OS string must match exactly.
     */
    private int findLastIndex(OSScope os) {
        int index = -1;
        for (int i = 0; i < tasks.size(); i++) {
            DeliveryPackageWorkspaceTask task = tasks.get(i);
            if (OSScope.ALL == os) {
                if (task.getOs() == null || task.getOs().length() == 0) {
                    index = i;
                }
            } else if (os.getOs().equals(task.getOs())) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Hash and equality depend only on the task list, which is compared element by element in
     * order.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((tasks == null) ? 0 : tasks.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeliveryPackageWorkspaceTasks other = (DeliveryPackageWorkspaceTasks) obj;
        if (tasks == null) {
            if (other.tasks != null)
                return false;
        } else if (!tasks.equals(other.tasks))
            return false;
        return true;
    }
}
