/*
 * Declares no methods, so any object can serve as a scope passed to scopedContext when deriving a
 * new context provider.
 */
package com.privavik.pulse.installer.context;

public interface IContextScope {

}
