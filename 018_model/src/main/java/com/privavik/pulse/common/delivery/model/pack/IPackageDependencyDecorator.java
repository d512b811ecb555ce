/*
 * Declares one method returning an untyped value for implementers to supply.
 */
package com.privavik.pulse.common.delivery.model.pack;

public interface IPackageDependencyDecorator {
	Object getValue();
}
