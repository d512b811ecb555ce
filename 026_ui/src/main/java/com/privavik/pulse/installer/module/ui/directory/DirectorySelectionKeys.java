/*
 * Declares the configuration keys that the directory pages read for their labels, validation
 * messages, switches and decoration images. Each constant is bound to a configuration name through
 * @KeyMeta. TextKey constants hold messages, BooleanKey constants turn behaviour on or off, and
 * ImageKey constants name images. DirectorySelectionPage reads them in its constructor and its
 * validate chain, and the profile page reuses the browse message and several general messages.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Declaration of user-supplied configuration keys used by
 * {@link DirectorySelectionModule}
 */
public interface DirectorySelectionKeys extends ConsumedKeySet {

  @KeyMeta(name = "destination.title")
  public static final TextKey TITLE = new TextKey();

  @KeyMeta(name = "destination.message")
  public static final TextKey MESSAGE = new TextKey();

  @KeyMeta(name = "destination.directory")
  public static final TextKey DIRECTORY = new TextKey();

  @KeyMeta(name = "destination.browse")
  public static final TextKey BROWSE = new TextKey();

  /**
   * Shared by both directory pages as the browse dialog message.
   */
  @KeyMeta(name = "destination.browse.message")
  public static final TextKey BROWSE_MESSAGE = new TextKey();

  @KeyMeta(name = "storage.browse.message")
  public static final TextKey STORAGE_BROWSE_MESSAGE = new TextKey();

  @KeyMeta(name = "destination.error.location.missing")
  public static final TextKey ERROR_LOCATION_MISSING = new TextKey();

  /**
   * Shown on Windows when the path is three characters or fewer, which validate takes as a drive
   * root.
   */
  @KeyMeta(name = "destination.error.location.root")
  public static final TextKey ERROR_LOCATION_ROOT = new TextKey();

  @KeyMeta(name = "destination.error.location.is.file")
  public static final TextKey ERROR_LOCATION_IS_FILE = new TextKey();

  @KeyMeta(name = "destination.error.location.not.absolute")
  public static final TextKey ERROR_LOCATION_NOT_ABSOLUTE = new TextKey();

  /**
   * Used both when the folder cannot be created and when an earlier check recorded it as invalid.
   */
  @KeyMeta(name = "destination.error.location.not.valid")
  public static final TextKey ERROR_LOCATION_NOT_VALID = new TextKey();

  @KeyMeta(name = "destination.error.location.known.restricted")
  public static final TextKey ERROR_LOCATION_KNOWN_RESTRICTED = new TextKey();

  @KeyMeta(name = "destination.error.location.incompatible")
  public static final TextKey ERROR_LOCATION_INCOMPATIBLE = new TextKey();

  @KeyMeta(name = "destination.error.location.invalid.characters")
  public static final TextKey ERROR_LOCATION_INVALID_CHARACTERS = new TextKey();

  @KeyMeta(name = "destination.warning.location.typically.restricted")
  public static final TextKey WARNING_LOCATION_TYPICALLY_RESTRICTED = new TextKey();

  /**
   * A warning only, shown when the chosen directory already exists and has content; it does not
   * block the page.
   */
  @KeyMeta(name = "destination.warning.location.not.empty")
  public static final TextKey WARNING_LOCATION_NOT_EMPTY = new TextKey();

  /**
   * Optional key, so it can be absent. DirectorySelectionPage checks for null before it reads the
   * value, and only true enables the dots warning.
   */
  @KeyMeta(name = "destination.warning.location.contains.dots.enabled", required = false)
  public static final BooleanKey WARNING_LOCATION_CONTAINS_DOTS_ENABLED = new BooleanKey();

  @KeyMeta(name = "destination.warning.location.contains.dots", required = false)
  public static final TextKey WARNING_LOCATION_CONTAINS_DOTS = new TextKey();

  /**
   * Reported when the absolute path contains '#', '!', '?' or '"'.
   */
  @KeyMeta(name = "destination.error.location.chars.not.valid")
  public static final TextKey ERROR_LOCATION_CHARS_NOT_VALID = new TextKey();

  /**
   * When true, a typically restricted location becomes a blocking error instead of
   * WARNING_LOCATION_TYPICALLY_RESTRICTED.
   */
  @KeyMeta(name = "destination.restricted.location.fatal.error")
  public static final BooleanKey RESTRICTED_LOCATION_FATAL_ERROR = new BooleanKey();

  @KeyMeta(name = "destination.error.location.contains.i18n.chars")
  public static final TextKey ERROR_LOCATION_CONTAINS_I18N_CHARS = new TextKey();

  /**
   * When true, a location flagged by the i18n check blocks the page with
   * ERROR_LOCATION_CONTAINS_I18N_CHARS.
   */
  @KeyMeta(name = "destination.i18n.location.fatal.error")
  public static final BooleanKey I18N_LOCATION_FATAL_ERROR = new BooleanKey();

  @KeyMeta(name = "destination.error.location.already.in.use")
  public static final TextKey ERROR_LOCATION_ALREADY_IN_USE = new TextKey();

  @KeyMeta(name = "destination.not.empty.directory.dialog.title")
  public static final TextKey NON_EMPTY_DIRECTORY_DIALOG_TITLE = new TextKey();

  @KeyMeta(name = "destination.not.empty.directory.dialog.message")
  public static final TextKey NON_EMPTY_DIRECTORY_DIALOG_MESSAGE = new TextKey();

  @KeyMeta(name = "destination.error.image")
  public static final ImageKey DIRECTORY_ERROR_IMAGE = new ImageKey();

  @KeyMeta(name = "destination.warning.image")
  public static final ImageKey DIRECTORY_WARNING_IMAGE = new ImageKey();

}
