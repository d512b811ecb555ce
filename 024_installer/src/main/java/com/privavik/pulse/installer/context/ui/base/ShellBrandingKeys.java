/*
 * Declares the configuration keys that shell branding reads, each paired by KeyMeta with a
 * property name and a required flag. They cover the window title, background and logo images, four
 * window icon sizes and layout rectangles. They also cover indents, colour and alpha settings for
 * buttons, content and steps, the state images of checkboxes and radio buttons, flat-layout flags
 * and glyph definition lists. Keys marked required = false are optional; the rest set required =
 * true or leave it at the annotation's default.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.RectangleKey;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ShellBrandingKeys extends ConsumedKeySet
{
	/**
	 * The field identifies the key in code, while KeyMeta supplies the property name and whether a
	 * value must be present.
	 */
	@KeyMeta( name = "shell.window.title" )
	TextKey TITLE = new TextKey( );
	
	@KeyMeta( name = "shell.background" )
	ImageKey BACKGROUND = new ImageKey( );
	
	/**
	 * SHELL_LOGO is the only image key in this set marked required = false.
	 */
	@KeyMeta( name = "shell.logo", required = false )
	ImageKey SHELL_LOGO = new ImageKey( );
	
	/**
	 * The four icon keys parallel the getWindowIcon16 to getWindowIcon128 getters of
	 * IShellBrandingContext.
	 */
	@KeyMeta( name = "shell.window.icon.16" )
	ImageKey SHELL_ICON_16 = new ImageKey( );
	
	@KeyMeta( name = "shell.window.icon.32" )
	ImageKey SHELL_ICON_32 = new ImageKey( );
	
	@KeyMeta( name = "shell.window.icon.64" )
	ImageKey SHELL_ICON_64 = new ImageKey( );
	
	@KeyMeta( name = "shell.window.icon.128" )
	ImageKey SHELL_ICON_128 = new ImageKey( );
	
	/**
	 * The rectangle keys hold bounds for the shell areas that IShellBrandingContext exposes
	 * through its get...Bounds methods.
	 */
	@KeyMeta( name = "shell.buttons.bounds" )
	RectangleKey BUTTONS_BOUNDS = new RectangleKey( );
	
	@KeyMeta( name = "shell.content.bounds" )
	RectangleKey CONTENT_BOUNDS = new RectangleKey( );
	
	/**
	 * Colours are held as text keys, not as a dedicated colour key type, and all of them are
	 * optional.
	 */
	@KeyMeta( name = "shell.content.background.color", required = false )
	TextKey CONTENT_BACKGROUND_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.content.foreground.color", required = false )
	TextKey CONTENT_FOREGROUND_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.steps.bounds" )
	RectangleKey STEPS_BOUNDS = new RectangleKey( );
	
	@KeyMeta( name = "shell.background.bounds" )
	RectangleKey BACKGROUND_BOUNDS = new RectangleKey( );
	
	@KeyMeta( name = "shell.working.indicator.bounds" )
	RectangleKey WORKING_INDICATOR_BOUNDS = new RectangleKey( );
	
	/**
	 * The two indents are plain integer keys and both are required by default.
	 */
	@KeyMeta( name = "shell.common.indent" )
	IntegerKey COMMON_INDENT = new IntegerKey( );
	
	@KeyMeta( name = "shell.title.indent" )
	IntegerKey TITLE_INDENT = new IntegerKey( );
	
	@KeyMeta( name = "shell.buttons.background.color", required = false )
	TextKey BUTTONS_BACKGROUND_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.buttons.foreground.color", required = false )
	TextKey BUTTONS_FOREGROUND_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.steps.shadow.color", required = false )
	TextKey STEPS_SHADOW_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.steps.foreground.color", required = false )
	TextKey STEPS_FOREGROUND_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.steps.background.color", required = false )
	TextKey STEPS_BACKGROUND_COLOR = new TextKey( );
	
	@KeyMeta( name = "shell.steps.active.background.color", required = false )
	TextKey STEPS_ACTIVE_BACKGROUND_COLOR = new TextKey( );
	
	/**
	 * These integer keys carry alpha values for the step rendering and are all optional.
	 */
	@KeyMeta( name = "shell.steps.active.background.alpha", required = false )
	IntegerKey STEPS_ACTIVE_BACKGROUND_ALPHA = new IntegerKey( );
	
	@KeyMeta( name = "shell.steps.shadow.has.run.alpha", required = false )
	IntegerKey STEPS_SHADOW_HAS_RUN_ALPHA = new IntegerKey( );
	
	@KeyMeta( name = "shell.steps.to.run.alpha", required = false )
	IntegerKey STEPS_SHADOW_TO_RUN_ALPHA = new IntegerKey( );
	
	@KeyMeta( name = "shell.steps.foreground.has.run.alpha", required = false )
	IntegerKey STEPS_FOREGROUND_HAS_RUN_ALPHA = new IntegerKey( );
	
	@KeyMeta( name = "shell.steps.to.run.alpha", required = false )
	IntegerKey STEPS_FOREGROUND_TO_RUN_ALPHA = new IntegerKey( );
	
	/**
	 * There are eight checkbox and radio-button images, one for each pairing of checked or
	 * selected state with focus or inactive, and every one is required.
	 */
	@KeyMeta( name = "shell.checkbox.checked.focus", required = true )
	ImageKey CHECKBOX_CHECKED_FOCUS = new ImageKey( );
	
	@KeyMeta( name = "shell.checkbox.checked.inactive", required = true )
	ImageKey CHECKBOX_CHECKED_INACTIVE = new ImageKey( );
	
	@KeyMeta( name = "shell.checkbox.unchecked.focus", required = true )
	ImageKey CHECKBOX_UNCHECKED_FOCUS = new ImageKey( );
	
	@KeyMeta( name = "shell.checkbox.unchecked.inactive", required = true )
	ImageKey CHECKBOX_UNCHECKED_INACTIVE = new ImageKey( );
	
	@KeyMeta( name = "shell.radiobutton.selected.focus", required = true )
	ImageKey RADIOBUTTON_SELECTED_FOCUS = new ImageKey( );
	
	@KeyMeta( name = "shell.radiobutton.selected.inactive", required = true )
	ImageKey RADIOBUTTON_SELECTED_INACTIVE = new ImageKey( );
	
	@KeyMeta( name = "shell.radiobutton.unselected.focus", required = true )
	ImageKey RADIOBUTTON_UNSELECTED_FOCUS = new ImageKey( );
	
	@KeyMeta( name = "shell.radiobutton.unselected.inactive", required = true )
	ImageKey RADIOBUTTON_UNSELECTED_INACTIVE = new ImageKey( );

	/**
	 * Optional booleans for the flat layout of the installer and of its title.
	 */
	@KeyMeta( name = "shell.flat.installer", required = false )
    BooleanKey FLAT_INSTALLER = new BooleanKey( );
	
	@KeyMeta( name = "shell.flat.installer.title", required = false )
	BooleanKey FLAT_TITLE = new BooleanKey( );
	
    // list of glyph definitions for applications
	@KeyMeta( name = "font.icons.definitions", required = false )
	TextKey COMMON_ICON_DEFINITIONS = new TextKey();
    // list of global glyph definitions for pulse components
	@KeyMeta( name = "global.font.icons.definitions", required = true )
    TextKey GLOBAL_COMMON_ICON_DEFINITIONS = new TextKey();
}
