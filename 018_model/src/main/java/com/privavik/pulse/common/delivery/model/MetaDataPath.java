package com.privavik.pulse.common.delivery.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RUNTIME retention keeps these values readable through reflection while the program runs; with
 * the default CLASS retention getAnnotation would return null. Annotation members cannot default
 * to null, so ownedType falls back to ModelObject.class itself. singleFile and exactNesting
 * default to false, while base, nesting and name have no defaults and must always be given.
 */
@Retention(value = RetentionPolicy.RUNTIME) 
public @interface MetaDataPath {
    /**
     * The base path (path name relative to the meta-data VC root) where to find
     * all instances of the corresponding model object.
     */
    String base();

    /**
     * The nesting level of the items beneath the {@link #base()} path if this
     * type is contained in a directory structure. 0 means directly under the
     * base, greater numbers mean more levels of sub-directories. Value for
     * singleFile models Will be ignored.
     */
    int nesting();

    /**
     * The name of the file representing the model (for file-as-model types with
     * {@link #singleFile()} set to true) or the name of the metadata file within
     * the object directory of a folder-as-model type. Will be ignored for
     * directory structures.
     */
    String name();

    /**
     * If set to true, the instances of the corresponding type exist as
     * individual files beneath the {@link #base()} path, but not necessarily
     * directly, depending on the type of structure. Otherwise, only one instance
     * of the type exists and it exist as an object directory found at
     * {@link #base()} path.
     */
    boolean singleFile() default false;

    /**
     * For models that contain internal data structures that contain models
     * themselves, which are present in the object directly or within the file
     * that represents this model, specify an alternate type to load for this
     * contained structure.
     */
    public Class<? extends ModelObject> ownedType() default ModelObject.class;
    
    /**
     *  Used for models that have a very specific nesting that may not be common to others.
     *  If set to true, the nesting level of the model will only be loaded if it directly matches the nesting number.
     *  Otherwise, any models nested lower than this will be loaded.
     */
    boolean exactNesting() default false;
}
