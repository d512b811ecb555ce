package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.ImageSetKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.annotation.PathKey;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.annotation.RectangleKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MApplicability;
import com.privavik.pulse.installer.model.MArtifacts;
import com.privavik.pulse.installer.model.MAvailableProfiles;
import com.privavik.pulse.installer.model.MBlueprintFromCatalog;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MBoolean;
import com.privavik.pulse.installer.model.MBuildSettings;
import com.privavik.pulse.installer.model.MBundleArtifacts;
import com.privavik.pulse.installer.model.MCapabilities;
import com.privavik.pulse.installer.model.MCategory;
import com.privavik.pulse.installer.model.MCategorySoftware;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MCustomizations;
import com.privavik.pulse.installer.model.MDisplayCategory;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MEclipseVersion;
import com.privavik.pulse.installer.model.MFlag;
import com.privavik.pulse.installer.model.MFootprint;
import com.privavik.pulse.installer.model.MFootprintContents;
import com.privavik.pulse.installer.model.MHostedAt;
import com.privavik.pulse.installer.model.MIUDisplayCategories;
import com.privavik.pulse.installer.model.MIcon;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MInclude;
import com.privavik.pulse.installer.model.MIncludeCategory;
import com.privavik.pulse.installer.model.MIncludeOptionalSoftware;
import com.privavik.pulse.installer.model.MInclusion;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallEclipsePlugin;
import com.privavik.pulse.installer.model.MInstallExternalLineup;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerBuild;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerExtensions;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MInstallerUnattended;
import com.privavik.pulse.installer.model.MInteger;
import com.privavik.pulse.installer.model.MJreForInstaller;
import com.privavik.pulse.installer.model.MJreFromInstaller;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MLineup;
import com.privavik.pulse.installer.model.MLinuxPlatform;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MLocale;
import com.privavik.pulse.installer.model.MLocator;
import com.privavik.pulse.installer.model.MMacPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MNativeInstaller;
import com.privavik.pulse.installer.model.MOnActionType;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MPath;
import com.privavik.pulse.installer.model.MPathValued;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.installer.model.MPluginFromInstaller;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;
import com.privavik.pulse.installer.model.MPrimaryShortcut;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MProfileSettings;
import com.privavik.pulse.installer.model.MPulseProfile;
import com.privavik.pulse.installer.model.MRectangle;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MRunInherited;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MShortcut;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.model.MStepInherited;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MSystemJreVersion;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse.installer.model.MUninstallerUnattended;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.MValued;
import com.privavik.pulse.installer.model.MWebInstaller;
import com.privavik.pulse.installer.model.MWindowsPlatform;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.installer.model.parser.ModelParserFactory;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.validation.defaults.InstallerDefaultsFromRuntimeBundle;
import com.privavik.pulse.installer.validation.defaults.InstallerDefaultsServices;
import com.privavik.pulse.installer.validation.internal.Activator;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Validates a model based on the definitions of the runtime at validation time.
 */
@SuppressWarnings("restriction")
public class InstallerModelValidator {
	protected Logger logger = Logger.getLogger(InstallerModelValidator.class
			.getName());

	// The model
	protected IInstallerMeta installerXML;
	/**
	 * Label for the top-level status. validateInstance sets it to the installer file name, and
	 * validateDefinition sets it to the caller's value.
	 */
	protected String sourceName;
	/**
	 * Properties matched against each extension's "filter" attribute in loadExtensions. It holds
	 * osgi.os and osgi.arch and, when known, blueprint.src; resetForContainer adds or removes
	 * container.mode as the active container changes.
	 */
	private Dictionary<String, String> filterDictionary;
	/**
	 * Container class whose processors, modules and context implementations are currently loaded.
	 * resetForContainer compares against it so that switching to the same container again does not
	 * reload the extension maps.
	 */
	private Class<?> currentContainer;

	// The extensions
	protected SortedMap<String, Class<?>> processors;
	/**
	 * Module extension id mapped to its loaded class for the current container. A run's module
	 * attribute is looked up here, and a miss is reported with the available keys.
	 */
	protected SortedMap<String, Class<?>> modules;
	/**
	 * Container extension id mapped to its class. initialize sets it to null and
	 * validateContainerExtensions fills it, so every container lookup depends on that call having
	 * run first.
	 */
	protected SortedMap<String, Class<?>> containers;
	/**
	 * Classes registered under the typedContext extension point. findMatchingContextImpl searches
	 * them for a class assignable to a needed context.
	 */
	protected Set<Class<?>> contextImpls;
	protected Set<Class<?>> configurationConsumers;
	/**
	 * Filled by the flat walk of runs and processors in validate(MRun) and validate(MProcessor).
	 * Its keys only take entries off the unneeded-key warning; they never make a key required.
	 */
	protected Set<Class<?>> extraConfigurationConsumers; // not validated but
															// needed for
															// confirming
															// unneeded
															// configurations
	protected Set<Object> keyScopeConsumers;

	// configuration keys that were actually used
	private Set<String> actuallyUsedConfigurationKeys;
	private Set<String> actuallyUsedPropertyKeys;
	/**
	 * Caller-owned set that receives the id of every sequence reached by validateRootSequence or
	 * validateNestedSequence. When it is null, nothing is recorded.
	 */
	private Set<String> actuallyUsedSequences;

	// allowed actions
	private static final Set<MOnActionType> ALLOWED_RUN_ACTIONS = Collections
			.unmodifiableSet(new HashSet<MOnActionType>(Arrays
					.asList(new MOnActionType[] { MOnActionType.GOTO,
							MOnActionType.BRANCH, MOnActionType.GO_BACK })));
	/**
	 * Used for the on-redirects of processors in the flat walk. It adds RETURN_TO_CALLER to the
	 * run set, so a RETURN_TO_CALLER action is rejected under a run's <on> but accepted under a
	 * processor's.
	 */
	private static final Set<MOnActionType> ALLOWED_PROCESSOR_ACTIONS = Collections
			.unmodifiableSet(new HashSet<MOnActionType>(Arrays
					.asList(new MOnActionType[] { MOnActionType.GOTO,
							MOnActionType.BRANCH,
							MOnActionType.RETURN_TO_CALLER,
							MOnActionType.GO_BACK })));

	// Eclipse targets
	private static final Pattern ECLIPSE_TARGET_VERSION_PATTERN = Pattern
			.compile("\\d+\\.\\d+");
	/**
	 * Targets are compared as OSGi Versions, and "3.5" parses as 3.5.0. So "3.4" fails the minimum
	 * check, while "3.10" passes because the minor part compares numerically (10 > 5) rather than
	 * as text.
	 */
	private static final String EARLIEST_SUPPORTED_ECLIPSE_TARGET_STRING = "3.5";
	private static final Version EARLIEST_SUPPORTED_ECLIPSE_TARGET = Version
			.parseVersion(EARLIEST_SUPPORTED_ECLIPSE_TARGET_STRING);

	/**
	 * Public API to validate an install instance
	 * 
	 * @param installerFile
	 *            the XML file to be validated
	 * @param pulseVersion
	 *            the version reported in the resulting status
	 * @param osString
	 *            the operating system to consider; macosx, win32, or linux
	 * @param requiredConfigurationKeys
	 *            keys that always get reports as required
	 * @param ignoredConfigurationKeys
	 *            keys that are never reported as unused
	 * @param actuallyUsedConfigurationKeys
	 *            A set that is filled with the configuration keys that are
	 *            actually used. May be null
	 * @param actuallyUsedPropertyKeys
	 *            A set that is filled with the property configuration keys that
	 *            are actually used. May be null
	 * @param actuallyUsedSequences
	 *            A set that is filled with the sequence IDs that are actually
	 *            used. May be null
	 * @return an IStatus indicating success or failure
	 * @throws Exception
	 *             caused by exceptions rather than validation errors
	 */
	public synchronized IStatus validateInstance(File installerFile,
			String pulseVersion, String osString, Set<String> requiredConfigurationKeys,
			Set<String> ignoredConfigurationKeys,
			Set<String> actuallyUsedConfigurationKeys,
			Set<String> actuallyUsedPropertyKeys,
			Set<String> actuallyUsedSequences) throws Exception {
		// Must run first. It drops the extension maps and consumer sets of any earlier validation,
		// and it leaves containers null until validateContainerExtensions reloads them.
		initialize();
		// The parsed file is merged into an empty instance after the runtime default sequences and
		// configuration, so the validated model combines both.
		this.installerXML = setupDefaultsForInstance(ModelParserFactory
				.newParser().unmarshalInstance(installerFile));
		this.sourceName = installerFile.getName();

		// These caller-owned sets are added to rather than replaced; passing null turns off
		// tracking for that kind of usage.
		this.actuallyUsedConfigurationKeys = actuallyUsedConfigurationKeys;
		this.actuallyUsedPropertyKeys = actuallyUsedPropertyKeys; 
		this.actuallyUsedSequences = actuallyUsedSequences;

		// Each call gets a fresh dictionary, so no container.mode from an earlier run remains. The
		// architecture is stored as one comma-joined string.
		filterDictionary = new Hashtable<String, String>();
		filterDictionary.put("osgi.os", osString);
		filterDictionary.put("osgi.arch", "x86,x86_64");
		// blueprint.src becomes "blueprint" for a catalog blueprint and "installer" for any other
		// blueprint. An instance without a profile but with an external lineup also gets
		// "installer"; with neither, the key is left out.
		if (((MInstallerInstance) installerXML).getProfile() != null) {
			MInstallBlueprint blueprint = ((MInstallerInstance) installerXML).getProfile()
					.getBlueprint();
			if (blueprint != null) {
				filterDictionary.put("blueprint.src", blueprint
						.hasBlueprintFromCatalog() ? "blueprint" : "installer");
			}
		} else if (((MInstallerInstance) installerXML).getExternalLineup() != null) {
			filterDictionary.put("blueprint.src", "installer");
		}

		// The MessageFormat pattern uses only placeholders {1} and {2}. For example, bindings
		// ("setup.xml", "2.1", "win32") give "Installer Runtime for [2.1] on [win32]", and the
		// source name in slot {0} does not appear.
		MultiStatus consolidatedStatus = multi(
				"Installer Runtime for [{1}] on [{2}]", sourceName,
				pulseVersion, osString);
		// Container extensions must be loaded before validateModel, because target and instance
		// validation look containers up in that map.
		consolidatedStatus.add(validateContainerExtensions());
		validateModel(consolidatedStatus, requiredConfigurationKeys,
				ignoredConfigurationKeys);

		return consolidatedStatus;
	}

	/**
	 * Public API to validate an install definition
	 * 
	 * @param installerDefinition
	 *            the definition to be validated
	 * @param sourceName
	 *            the name of the validated source
	 * @param requiredConfigurationKeys
	 *            keys that always get reports as required
	 * @param ignoredConfigurationKeys
	 *            keys that are never reported as unused
	 * @return an IStatus indicating success or failure
	 */
	public synchronized IStatus validateDefinition(
			MInstallerDefinition installerDefinition, String sourceName,
			Set<String> requiredConfigurationKeys,
			Set<String> ignoredConfigurationKeys) {
		initialize();
		// If merging the defaults fails, the method returns a single error status at once, without
		// building the filter dictionary or loading any extensions.
		try {
			this.installerXML = setupDefaultsForDefinition(installerDefinition);
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.validation", "Unable to prepare defaults for verification", e);
		}
		this.sourceName = sourceName;

		filterDictionary = new Hashtable<String, String>();
		// A definition is checked for all three operating systems at once, so osgi.os holds them
		// as one comma-joined string.
		filterDictionary.put("osgi.os", "macosx,win32,linux");
		filterDictionary.put("osgi.arch", "x86,x86_64");
		// Unlike validateInstance, an external lineup does not set blueprint.src here, so the key
		// is present only when the profile has a blueprint.
		if (installerDefinition.getInstallDefinition().getProfile() != null) {
			MInstallBlueprint blueprint = installerDefinition
					.getInstallDefinition().getProfile().getBlueprint();
			if (blueprint != null) {
				filterDictionary.put("blueprint.src", blueprint
						.hasBlueprintFromCatalog() ? "blueprint" : "installer");
			}
		}

		MultiStatus consolidatedStatus = multi(
				"Installer Definition [{0}]", sourceName);
		consolidatedStatus.add(validateContainerExtensions());
		validateModel(consolidatedStatus, requiredConfigurationKeys,
				ignoredConfigurationKeys);

		return consolidatedStatus;
	}

	/**
	 * Performs the main model validation
	 */
	private void validateModel(MultiStatus consolidatedStatus,
			Set<String> requiredConfigurationKeys,
			Set<String> ignoredConfigurationKeys) {
		// Dispatches on the concrete model type set by the entry point. A model that is neither
		// type adds nothing to the consolidated status.
		if (installerXML instanceof MInstallerDefinition) {
			consolidatedStatus.add(validate(
					(MInstallerDefinition) installerXML,
					requiredConfigurationKeys, ignoredConfigurationKeys));
		} else if (installerXML instanceof MInstallerInstance) {
			consolidatedStatus.add(validate(
					(MInstallerInstance) installerXML, requiredConfigurationKeys, ignoredConfigurationKeys));
		}
	}

	/**
	 * Augment the provided instance with some base definitions
	 */
	private MInstallerInstance setupDefaultsForInstance(
			MInstallerInstance instance) throws Exception {
		// A new defaults provider is created per call, so the defaults come from the runtime
		// bundle as it stands at validation time.
		InstallerDefaultsServices defaults = new InstallerDefaultsFromRuntimeBundle();
		MInstallerInstance clonedInstance = new MInstallerInstance();
		// Gives the copy an empty, non-null include list before anything is merged into it.
		clonedInstance.setIncludes(new ArrayList<MInclude>());
		// Either default part may be missing; a null part is skipped and the caller's model is
		// still merged.
		if (defaults.getSequencesMeta() != null) {
			clonedInstance.mergeWith(defaults.getSequencesMeta());
		}
		if (defaults.getConfigurationMeta() != null) {
			clonedInstance.mergeWith(defaults.getConfigurationMeta());
		}
		clonedInstance.mergeWith(instance);
		return clonedInstance;
	}

	/**
	 * Augment the provided definition with some base definitions
	 */
	private MInstallerDefinition setupDefaultsForDefinition(
			MInstallerDefinition definition) throws Exception {
		InstallerDefaultsServices defaults = new InstallerDefaultsFromRuntimeBundle();
		// Same merge order as for instances: default sequences, then default configuration, then
		// the caller's definition, all into a fresh object.
		MInstallerDefinition clonedDefinition = new MInstallerDefinition();
		clonedDefinition.setIncludes(new ArrayList<MInclude>());
		if (defaults.getSequencesMeta() != null) {
			clonedDefinition.mergeWith(defaults.getSequencesMeta());
		}
		if (defaults.getConfigurationMeta() != null) {
			clonedDefinition.mergeWith(defaults.getConfigurationMeta());
		}
		clonedDefinition.mergeWith(definition);
		return clonedDefinition;
	}

	/**
	 * Clears any validated extension data
	 */
	private void initialize() {
		// filterDictionary is not cleared here; the entry points replace it themselves.
		currentContainer = null;
		// Processors and modules start as empty maps, so a lookup before any container is chosen
		// returns null. The containers map stays null until validateContainerExtensions, and the
		// consumer sets stay null until first use.
		processors = new TreeMap<String, Class<?>>();
		modules = new TreeMap<String, Class<?>>();
		containers = null;
		contextImpls = new HashSet<Class<?>>();
		configurationConsumers = null;
		extraConfigurationConsumers = null;
		keyScopeConsumers = null;
		installerXML = null;
		sourceName = null;
	}

	/**
	 * Validates a parsed model
	 */
	private IStatus validate(MInstallerDefinition xml,
			Set<String> requiredConfigurationKeys,
			Set<String> ignoredConfigurationKeys) {
		// Walks the definition in a fixed order: configuration, parameters, settings, includes,
		// targets, sequences, optional software, display categories and profiles. The
		// configuration-usage check runs last.
		MultiStatus installerDefinition = multi("Installer Definition");

		// validate configuration
		SortedSet<MConfiguration> configurations = xml.getConfiguration();
		if (configurations != null) {
			for (MConfiguration configuration : configurations) {
				installerDefinition.add(validate(configuration));
			}
		}

		// validate parameters
		MParameters parameters = xml.getParameters();
		if (parameters != null) {
			installerDefinition.add(validate(parameters));
		}

		// validate build settings
		MBuildSettings buildSettings = xml.getBuildSettings();
		if (buildSettings != null) {
			installerDefinition.add(validate(buildSettings));
		}

		// validate runtime settings
		MRuntimeSettings runSettings = xml.getRuntimeSettings();
		if (runSettings != null) {
			installerDefinition.add(validate(runSettings));
		}

		// validate includes
		List<MInclude> includes = xml.getIncludes();
		if (includes != null) {
			for (MInclude include : includes) {
				installerDefinition.add(validate(include));
			}
		}

		// validate targets
		if (xml.getTargets() != null && !xml.getTargets().isEmpty()) {
			for (MInstallerTarget target : xml.getTargets()) {
				installerDefinition.add(validate(xml, target));
			}
		} else {
			error(installerDefinition, "You must have at least one <target> declaration");
		}

		// validate sequences
		SortedSet<MSequence> sequences = xml.getSequences();
		// Every declared sequence gets a shallow check here, whether or not a target reaches it.
		// This also records key scopes, plus module and processor classes as extra consumers.
		if (sequences != null) {
			for (MSequence sequence : sequences) {
				installerDefinition.add(validate(sequence));
			}
		}

		// validate optional software
		SortedSet<MOptionalSoftware> optionalSoftware = xml
				.getOptionalSoftware();
		if (optionalSoftware != null) {
			for (MOptionalSoftware software : optionalSoftware) {
				installerDefinition.add(validate(software));
			}
		}

		// validate iu display categories
		MIUDisplayCategories iuDisplayCategories = xml
				.getIuDisplayCategories();
		if (iuDisplayCategories != null) {
			installerDefinition.add(validate(iuDisplayCategories));
		}

		// validate available profiles
		MAvailableProfiles availableProfiles = xml.getAvailableProfiles();
		if (availableProfiles != null) {
			installerDefinition.add(validate(availableProfiles));
		}

		// check for unneeded properties
		IStatus configurationUsage = validateConfigurationUsage(xml,
				configurations, requiredConfigurationKeys,
				ignoredConfigurationKeys);
		installerDefinition.add(configurationUsage);

		return installerDefinition;
	}

	/**
	 * Validates a sequence
	 */
	private IStatus validate(MSequence sequence) {
		String id = sequence.getId();
		// Without an id the sequence is reported by one bare error, and its steps are not
		// examined.
		if (id == null || id.length() == 0) {
			return error("A sequence with no ID detected");
		}

		MultiStatus sequenceStatus = multi("Sequence [{0}]", id);

		// check key scope
		String keyScope = sequence.getKeyScope();
		// Only sequences with a non-empty key scope are recorded. populateAllKeyScopeConsumption
		// later groups them by that scope.
		if (keyScope != null && keyScope.length() > 0) {
			addKeyScopeConsumer(sequence);
		}

		// validate steps
		List<MStep> steps = sequence.getSteps();
		// An empty or null step list is an error here. Each step is still validated independently
		// when present.
		if (steps == null || steps.isEmpty()) {
			error(sequenceStatus,
					"At least one step is required for sequence: {0}", id);
		} else {
			for (MStep step : steps) {
				sequenceStatus.add(validate(step));
			}
		}

		return sequenceStatus;
	}

	/**
	 * Validates a step
	 */
	private IStatus validate(MStep step) {
		// An inherited step that is still present after merging is reported as an unresolved
		// reference, and it has no name or runs to check.
		if (step instanceof MStepInherited) {
			MStepInherited inheritedStep = (MStepInherited) step;
			return error("Inherited step references unknown step ["
					+ inheritedStep.getId() + "]");
		}
		String name = step.getName();
		if (name == null || name.length() == 0) {
			return error("A step with no name detected");
		}
		MultiStatus stepStatus = multi("Step [{0}]", name);
		List<MRun> actions = step.getRuns();
		// A step with a null run list is accepted as is and yields an OK status.
		if (actions == null) {
			return stepStatus;
		}
		for (MRun action : actions) {
			stepStatus.add(validate(action));
		}
		return stepStatus;
	}

	/**
	 * Validates a run-action
	 */
	private IStatus validate(MRun action) {
		// As with inherited steps, an inherited run still in the model is reported as an
		// unresolved step and run reference.
		if (action instanceof MRunInherited) {
			MRunInherited inheritedAction = (MRunInherited) action;
			return error("Inherited run references unknown step ["
					+ inheritedAction.getStepId() + "] run ["
					+ inheritedAction.getRunId() + "]");
		}

		String id = action.getId();
		if (id == null || id.length() == 0) {
			return error("A run with no ID detected");
		}
		MultiStatus actionStatus = multi("Run [{0}]", id);

		// The lookup uses whichever module map the last resetForContainer loaded. A match only
		// becomes an extra consumer, so its keys can excuse unneeded configuration.
		Class<?> moduleClass = action.getModule() == null ? null : modules.get(action.getModule());
		if (moduleClass != null) {
			addExtraConfigurationConsumer(moduleClass);
		}

		// set key scope
		String keyScope = action.getKeyScope();
		if (keyScope != null && keyScope.length() > 0) {
			addKeyScopeConsumer(action);
		}

		// A missing module is reported, but the processors and on-redirects of the run are still
		// checked.
		String moduleId = action.getModule();
		if (moduleId == null || moduleId.length() == 0) {
			error(actionStatus, "No module declared for {0}", id);
		}

		List<MProcessor> processors = action.getProcessors();
		if (processors != null) {
			for (MProcessor processor : processors) {
				actionStatus.add(validate(processor));
			}
		}

		SortedSet<MOnRedirect> onActions = action.getOnRedirects();
		if (onActions != null) {
			for (MOnRedirect onAction : onActions) {
				// Run-level <on> entries are checked against ALLOWED_RUN_ACTIONS; processor-level
				// ones use the wider processor set.
				actionStatus.add(validate(onAction, ALLOWED_RUN_ACTIONS));
			}
		}

		return actionStatus;
	}

	/**
	 * Validates an on-action
	 */
	private IStatus validate(MOnRedirect onAction, Set<MOnActionType> allowedActions) {
		String id = onAction.getId();
		if (id == null || id.length() == 0) {
			return error("An ON with no ID detected");
		}
		MultiStatus onStatus = multi("On [{0}]", id);

		String sequence = onAction.getSequence();
		String action = onAction.getAction();
		// At least one of sequence or action must be non-empty, and both together are accepted.
		// For example, an <on> with only a sequence passes this check.
		boolean sequenceOK = sequence != null && sequence.length() > 0;
		boolean actionsOK = action != null && action.length() > 0;
		if (!(sequenceOK || actionsOK)) {
			error(onStatus,
					"At least one of sequence or action must be declared");
		}
		// The action type is tested only when action text is present. For example,
		// RETURN_TO_CALLER under a run's <on> is an error, but the same value under a processor is
		// allowed.
		if (actionsOK && !allowedActions.contains(onAction.getActionType())) {
			error(onStatus, "Action {0} is not allowed in this context", action);
		}

		List<MProcessor> processors = onAction.getProcessors();
		if (processors != null) {
			for (MProcessor processor : processors) {
				onStatus.add(validate(processor));
			}
		}

		return onStatus;
	}

	/**
	 * Validates a processor
	 */
	private IStatus validate(MProcessor processor) {
		String id = processor.getId();
		if (id == null || id.length() == 0) {
			return error("A processor with no ID detected");
		}
		MultiStatus processorStatus = multi("Processor [{0}]", id);

		// add key scope
		String keyScope = processor.getKeyScope();
		if (keyScope != null && keyScope.length() > 0) {
			addKeyScopeConsumer(processor);
		}

		// Processor ids are resolved against the currently loaded processor map. A found class is
		// only recorded as an extra configuration consumer.
		Class<?> processorClass = this.processors.get(processor.getId());
		if (processorClass != null) {
			addExtraConfigurationConsumer(processorClass);
		}

		SortedSet<MOnRedirect> onActions = processor.getOnRedirects();
		if (onActions != null) {
			for (MOnRedirect onAction : onActions) {
				processorStatus.add(validate(onAction, ALLOWED_PROCESSOR_ACTIONS));
			}
		}

		return processorStatus;
	}

	/**
	 * Validates an include
	 */
	private IStatus validate(MInclude include) {
		MultiStatus includeStatus = multi("Include");
		// An include needs a non-empty src; nothing else about it is checked.
		if (include.getSrc() == null || include.getSrc().length() == 0) {
			error(includeStatus, "src is required for an include element");
		}
		return includeStatus;
	}

	/**
	 * Validates runtime settings
	 */
	private IStatus validate(MRuntimeSettings runSettings) {
		MultiStatus runSettingsStatus = multi("Runtime Settings");

		// Each runtime setting is optional and checked only when present. Any MValued setting
		// reports "Name is required" when its value is empty.
		MValued installDir = runSettings.getInstallDirectory();
		if (installDir != null) {
			runSettingsStatus.add(validate(installDir, "Install Directory"));
		}

		MLocator locator = runSettings.getLocator();
		if (locator != null) {
			runSettingsStatus.add(validate(locator, "Locator"));
		}

		MURL pulse = runSettings.getPulseServer();
		if (pulse != null) {
			runSettingsStatus.add(validate(pulse, "Pulse Server"));
		}

		MValued workspace = runSettings.getShortcutGroup();
		if (workspace != null) {
			runSettingsStatus.add(validate(workspace, "Shortcut Group"));
		}

		workspace = runSettings.getUninstallShortcutGroup();
		if (workspace != null) {
			runSettingsStatus.add(validate(workspace, "Uninstall Shortcut Group"));
		}

		return runSettingsStatus;
	}

	/**
	 * Validates a URL configuration object
	 */
	private IStatus validate(MURL object, String objectName) {
		// The objectName argument becomes the label of this status node.
		MultiStatus objectStatus = multi(objectName);
		String objectValue = object.getUrl();
		if (objectValue == null || objectValue.length() == 0) {
			error(objectStatus, "URL is required");
		}
		return objectStatus;
	}

	/**
	 * Validates a value configuration object
	 */
	private IStatus validate(MValued value, String valueName) {
		MultiStatus valueStatus = multi(valueName);
		String valueString = value.getValue();
		if (valueString == null || valueString.length() == 0) {
			error(valueStatus, "Name is required");
		}
		return valueStatus;
	}

	/**
	 * Validates a path configuration object
	 */
	private IStatus validate(MPathValued object, String objectName) {
		MultiStatus pathStatus = multi(objectName);
		String path = object.getPath();
		if (path == null || path.length() == 0) {
			error(pathStatus, "Path is required");
		}
		return pathStatus;
	}

	/**
	 * Validates the build settings
	 */
	private IStatus validate(MBuildSettings buildSettings) {
		MultiStatus buildStatus = multi("Build Settings");

		// Both build paths are optional; a present one must have a non-empty path.
		MPathValued cacheDir = buildSettings.getCacheDir();
		if (cacheDir != null) {
			buildStatus.add(validate(cacheDir, "Cache Directory"));
		}

		MPathValued resourceRoot = buildSettings.getResourceRoot();
		if (resourceRoot != null) {
			buildStatus.add(validate(resourceRoot, "Resource Root"));
		}

		return buildStatus;
	}

	/**
	 * Validates an installer's parameter block
	 */
	private IStatus validate(MParameters parameters) {
		MultiStatus statusBlock = multi("Parameters");
		// A null parameter list yields an OK status. Each listed parameter needs an id and a
		// non-empty value.
		SortedSet<MParam> parameterList = parameters.getParams();
		if (parameterList != null) {
			for (MParam parameter : parameterList) {
				statusBlock.add(validate(parameter));
			}
		}
		return statusBlock;
	}

	/**
	 * Validates a parameter
	 */
	private IStatus validate(MParam param) {
		String paramName = param.getId();
		if (paramName == null || paramName.length() == 0) {
			return error("A parameter with no ID detected");
		}
		MultiStatus paramStatus = multi("Param [{0}]", paramName);
		String paramValue = param.getValue();
		if (paramValue == null || paramValue.length() == 0) {
			error(paramStatus, "A value is required for [{0}]", paramName);
		}
		return paramStatus;
	}

	/**
	 * Validates a configuration element
	 */
	private IStatus validate(MConfiguration configuration) {
		MultiStatus configurationStatus = multi("Configuration");

		// Each kind of keyed value is checked only for its own required parts. Whether a key is
		// needed, duplicated or mistyped is left to validateConfigurationUsage.
		MApplicability applicability = configuration.getApplicability();
		if (applicability != null) {
			configurationStatus.add(validate(applicability));
		}

		SortedSet<MBoolean> booleans = configuration.getBooleans();
		if (booleans != null) {
			for (MBoolean bool : booleans) {
				configurationStatus.add(validate(bool));
			}
		}

		SortedSet<MImage> images = configuration.getImages();
		if (images != null) {
			for (MImage image : images) {
				configurationStatus.add(validate(image));
			}
		}

		SortedSet<MImages> imageSets = configuration.getImageSets();
		if (imageSets != null) {
			for (MImages imageSet : imageSets) {
				configurationStatus.add(validate(imageSet));
			}
		}

		SortedSet<MInteger> integers = configuration.getIntegers();
		if (integers != null) {
			for (MInteger integer : integers) {
				configurationStatus.add(validate(integer));
			}
		}

		SortedSet<MPath> paths = configuration.getPaths();
		if (paths != null) {
			for (MPath path : paths) {
				configurationStatus.add(validate(path));
			}
		}

		SortedSet<MRectangle> rectangles = configuration.getRectangles();
		if (rectangles != null) {
			for (MRectangle rectangle : rectangles) {
				configurationStatus.add(validate(rectangle));
			}
		}

		SortedSet<MText> texts = configuration.getTexts();
		if (texts != null) {
			for (MText text : texts) {
				configurationStatus.add(validate(text));
			}
		}

		return configurationStatus;
	}

	/**
	 * Validates a text configuration object
	 */
	private IStatus validate(MText text) {
		String key = text.getKey();
		if (key == null || key.length() == 0) {
			return error("A text with no key detected");
		}

		// Text entries are checked only for a key; a missing value is not an error here.
		return multi("Text [{0}]", key);
	}

	/**
	 * Validates a rectangle configuration object
	 */
	private IStatus validate(MRectangle rectangle) {
		String key = rectangle.getKey();
		if (key == null || key.length() == 0) {
			return error("A rectangle with no key detected");
		}

		MultiStatus rectStatus = multi("Rectangle [{0}]", key);
		String value = rectangle.getPoints();
		// A null or empty value is an error. Otherwise the value must split on commas into exactly
		// four integers, x, y, width and height.
		if (value != null && value.length() != 0) {
			// split drops trailing empty fields and does not trim. So "1,2,3," gives three parts
			// (one error), "1,2,3,4," gives four valid parts, and "1, 2,3,4" fails the y parse
			// because of the space.
			String[] parts = value.split(",");
			if (parts.length != 4) {
				error(rectStatus,
						"Value must be comma delimited and have the following x, y, width, height");
			} else {
				// Each part is parsed separately, so "a,b,640,480" yields both an x error and a y
				// error rather than stopping at the first.
				try {
					Integer.parseInt(parts[0]);
				} catch (NumberFormatException e) {
					error(rectStatus,
							"X, y, width, height: x value is not an integer");
				}
				try {
					Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
					error(rectStatus,
							"x, Y, width, height: y value is not an integer");
				}
				try {
					Integer.parseInt(parts[2]);
				} catch (NumberFormatException e) {
					error(rectStatus,
							"x, y, WIDTH, height: width value is not an integer");
				}
				try {
					Integer.parseInt(parts[3]);
				} catch (NumberFormatException e) {
					error(rectStatus,
							"x, y, width, HEIGHT: height value is not an integer");
				}
			}
		} else {
			error(rectStatus, "A value is required for rectangle [{0}]", key);
		}
		return rectStatus;
	}

	/**
	 * Validates a path configuration object
	 */
	private IStatus validate(MPath path) {
		String key = path.getKey();
		if (key == null || key.length() == 0) {
			return error("A path with no key detected");
		}

		MultiStatus pathStatus = multi("Path [{0}]", key);
		String value = path.getPath();
		if (value == null || value.length() == 0) {
			error(pathStatus, "A value is required for path [{0}]", key);
		}
		return pathStatus;
	}

	/**
	 * Validates an integer configuration object
	 */
	private IStatus validate(MInteger integer) {
		String key = integer.getKey();
		if (key == null || key.length() == 0) {
			return error("An integer with no key detected");
		}

		// Integer entries are checked only for a key; whether the value is numeric is not tested
		// here.
		return multi("Integer [{0}]", key);
	}

	/**
	 * Validates an image set configuration object
	 */
	private IStatus validate(MImages images) {
		String key = images.getKey();
		if (key == null || key.length() == 0) {
			return error("An imageset with no key detected");
		}

		return multi("Image Set [{0}]", key);
	}

	/**
	 * Validates an image configuration object
	 */
	private IStatus validate(MImage image) {
		String key = image.getKey();
		if (key == null || key.length() == 0) {
			return error("An image with no key detected");
		}

		MultiStatus imageStatus = multi("Image [{0}]", key);
		String source = image.getSrc();
		if (source == null || source.length() == 0) {
			error(imageStatus, "src is required for image [{0}]", key);
		}
		return imageStatus;
	}

	/**
	 * Validates a boolean configuration object
	 */
	private IStatus validate(MBoolean bool) {
		String key = bool.getKey();
		if (key == null || key.length() == 0) {
			return error("A boolean with no key detected");
		}

		MultiStatus booleanStatus = multi("Boolean [{0}]", key);
		// A boolean entry must carry a value; null means the value was missing or could not be
		// read as a boolean.
		Boolean value = bool.getValue();
		if (value == null) {
			error(booleanStatus, "A value is required for boolean [{0}]", key);
		}
		return booleanStatus;
	}

	/**
	 * Validates a set of applicable rules for the block description
	 */
	private IStatus validate(MApplicability rules) {
		MultiStatus applicabilityStatus = multi("Applicability");
		MFlag global = rules.getGlobal();
		MLocale locale = rules.getLocale();
		// Exactly one of global and locale must be set. Only a locale gets deeper checking, and it
		// must have a language.
		if (global == null && locale == null) {
			error(applicabilityStatus, "One of global or locale is required");
		} else if (global != null && locale != null) {
			error(applicabilityStatus, "Only of global or locale is allowed");
		} else if (locale != null) {
			applicabilityStatus.add(validate(locale));
		}
		return applicabilityStatus;
	}

	/**
	 * Validate a locale configuration object
	 */
	private IStatus validate(MLocale locale) {
		MultiStatus localeStatus = multi("Locale");
		String language = locale.getLanguage();
		if (language == null || language.length() == 0) {
			error(localeStatus, "language is required for locale");
		}
		return localeStatus;
	}

	/**
	 * Validate an installer target
	 */
	public synchronized IStatus validate(MInstallerDefinition xml, MInstallerTarget target) {
		// confirm present container extension
		String id = target.getName();
		// Without a name the target yields one bare error, and neither its container nor its
		// sequences are checked.
		if (id == null || id.length() == 0) {
			return error("A target with no name detected");
		}
		MultiStatus targetStatus = multi("Target [{0}]", target.getName());
		// Relies on containers having been loaded by validateContainerExtensions; an unknown
		// container id is reported with the available ids.
		Class<?> container = containers.get(target.getContainerID());
		if (container == null) {
			error(targetStatus,
					"Container [{0}] not found; available containers are {1}",
					target.getContainerID(), this.containers.keySet());
			// With no usable container, the extensions are cleared and every other check in the
			// else branch is skipped, including output, build and installer choice.
			resetForContainer(null);
		} else {
			// The main container becomes a configuration consumer, so keys from its
			// @ConfigurationConsumer classes count as needed.
			addConfigurationConsumer(container);
			// Loads the container's processors, modules and contexts and sets container.mode
			// before any sequence below is walked.
			resetForContainer(container);

			// now do a deep checking of the sequence
			if (target.getSequenceID() != null) {
				// The main, undo and incomplete-download sequence ids are all required. Each
				// missing or unknown id gets an error listing the available ids, and each found
				// sequence is walked with the current container.
				MSequence masterSequence = xml.getSequenceByID(target
						.getSequenceID());
				if (masterSequence == null) {
					error(targetStatus,
							"Sequence [{0}] not found; available sequences are [{1}]",
							target.getSequenceID(), getAvailableSequenceIDs());
				} else {
					targetStatus.add(validateRootSequence(masterSequence,
							this.currentContainer));
				}
			} else {
				error(targetStatus,
						"A sequence must be specified; available sequences are [{0}]",
						getAvailableSequenceIDs());
			}

			if (target.getUndoSequenceID() != null) {
				MSequence undoSequence = xml.getSequenceByID(target
						.getUndoSequenceID());
				if (undoSequence == null) {
					error(targetStatus,
							"Undo sequence [{0}] not found; available sequences are [{1}]",
							target.getUndoSequenceID(), getAvailableSequenceIDs());
				} else {
					targetStatus.add(validateRootSequence(undoSequence,
							this.currentContainer));
				}
			} else {
				error(targetStatus,
						"An undo sequence must be specified; available sequences are [{0}]",
						getAvailableSequenceIDs());
			}

			if (target.getIncompleteDownloadSequenceID() != null) {
				MSequence incompleteDownloadSequence = xml
						.getSequenceByID(target
								.getIncompleteDownloadSequenceID());
				if (incompleteDownloadSequence == null) {
					error(targetStatus,
							"Incomplete download sequence [{0}] not found; available sequences are [{1}]",
							target.getIncompleteDownloadSequenceID(), getAvailableSequenceIDs());
				} else {
					targetStatus.add(validateRootSequence(
							incompleteDownloadSequence, this.currentContainer));
				}
			} else {
				error(targetStatus,
						"An incomplete download sequence must be specified; available sequences are [{0}]",
						getAvailableSequenceIDs());
			}

			// validate unattended
			if (target.getUnattended() != null) {
				// Unattended sequences are walked with the unattended container's extensions,
				// because resetForContainer switches the maps to that container first.
				MInstallerUnattended unattended = target.getUnattended();
				Class<?> unattendedContainer = containers.get(unattended
						.getContainer());
				if (unattendedContainer == null) {
					error(targetStatus,
							"Unattended container [{0}] not found; available containers are {1}",
							unattended.getContainer(), this.containers.keySet());
					// An unknown unattended container clears the extensions and skips all three
					// unattended sequences.
					resetForContainer(null);
				} else {
					resetForContainer(unattendedContainer);

					// now do a deep checking of the sequence
					if (unattended.getPrimarySequence() != null) {
						MSequence masterSequence = installerXML
								.getSequenceByID(unattended.getPrimarySequence());
						if (masterSequence == null) {
							error(targetStatus,
									"Unattended sequence [{0}] not found; available sequences are [{1}]",
									unattended.getPrimarySequence(), getAvailableSequenceIDs());
						} else {
							targetStatus.add(validateRootSequence(
									masterSequence, unattendedContainer));
						}
					} else {
						error(targetStatus,
								"An unattended sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}

					if (unattended.getUndoSequence() != null) {
						MSequence sequence = installerXML
								.getSequenceByID(unattended.getUndoSequence());
						if (sequence == null) {
							error(targetStatus,
									"Unattended undo sequence [{0}] not found; available sequences are [{1}]",
									unattended.getUndoSequence(), getAvailableSequenceIDs());
						} else {
							targetStatus.add(validateRootSequence(sequence,
									unattendedContainer));
						}
					} else {
						error(targetStatus,
								"An unattended undo sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}

					if (unattended.getIncompleteDownloadSequence() != null) {
						MSequence incompleteDownloadSequence = installerXML
								.getSequenceByID(unattended
										.getIncompleteDownloadSequence());
						if (incompleteDownloadSequence == null) {
							error(targetStatus,
									"Unattended incomplete download sequence [{0}] not found; available sequences are [{1}]",
									unattended.getIncompleteDownloadSequence(), getAvailableSequenceIDs());
						} else {
							targetStatus.add(validateRootSequence(
									incompleteDownloadSequence,
									unattendedContainer));
						}
					} else {
						error(targetStatus,
								"An unattended incomplete download sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}
				}
			}

			// validate the uninstaller if present
			resetForContainer(container);
			if (xml.getInstallDefinition() != null) {
				MUninstaller uninstaller = null;
				if (xml.getInstallDefinition().getProfile() != null) {
					uninstaller = xml.getInstallDefinition().getProfile()
							.getUninstaller();
				}
				// When both a profile and an external lineup exist, the lineup's uninstaller is
				// used, because it is assigned second.
				if (xml.getInstallDefinition().getExternalLineup() != null) {
					uninstaller = xml.getInstallDefinition()
							.getExternalLineup().getUninstaller();
				}
				if (uninstaller != null) {
					String uninstallSequenceID = uninstaller.getSequence();
					// An uninstaller must name a sequence, and the sequence is walked with the
					// main container's extensions.
					if (uninstallSequenceID != null) {
						MSequence uninstallSequence = xml
								.getSequenceByID(uninstallSequenceID);
						if (uninstallSequence == null) {
							error(targetStatus,
									"Sequence [{0}] not found; available sequences are [{1}]",
									uninstallSequenceID, getAvailableSequenceIDs());
						} else {
							targetStatus.add(validateRootSequence(
									uninstallSequence, container));
						}
					} else {
						error(targetStatus,
								"An uninstall sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}
				}
			}

			// validate output
			MPathValued output = target.getOutput();
			if (output != null) {
				targetStatus.add(validate(output, "Output Directory"));
			}

			// validate the build
			MInstallerBuild build = target.getInstallerBuild();
			if (build != null) {
				targetStatus.add(validate(build));
			}

			// confirm native or web installer is chosen
			MNativeInstaller nativeInstaller = target.getNativeInstaller();
			MWebInstaller webInstaller = target.getWebInstaller();
			// Exactly one of native-installer or web-installer must be present. The chosen one is
			// validated only when that choice is valid.
			if (nativeInstaller == null && webInstaller == null) {
				error(targetStatus,
						"One of native-installer or web-installer must be chosen for [{0}]",
						id);
			} else if (nativeInstaller != null && webInstaller != null) {
				error(targetStatus,
						"Either native-installer or web-installer can be chosen for [{0}]",
						id);
			} else {
				if (nativeInstaller != null) {
					targetStatus.add(validate(nativeInstaller));
				}
				if (webInstaller != null) {
					targetStatus.add(validate(webInstaller));
				}
			}
		}
		return targetStatus;
	}

	/**
	 * Validates a web-installer
	 */
	private IStatus validate(MWebInstaller installer) {
		String id = installer.getName();
		if (id == null || id.length() == 0) {
			return error("A web installer with no name detected");
		}
		MultiStatus webInstallerStatus = multi("Web Installer [{0}]",
				installer.getName());

		MPlatforms platforms = installer.getPlatforms();
		// A web installer needs a platforms element, and that element must name at least one
		// operating system.
		if (platforms == null) {
			error(webInstallerStatus,
					"At least one platform must be defined for a web installer [{0}]",
					id);
		} else {
			webInstallerStatus.add(validate(platforms));
		}

		return webInstallerStatus;
	}

	/**
	 * Validates a platforms element
	 */
	private IStatus validate(MPlatforms platforms) {
		MultiStatus platformsStatus = multi("Platforms");

		// At least one platform is required, and every platform present is validated, not just the
		// first.
		if (!platforms.hasLinux() && !platforms.hasMac()
				&& !platforms.hasWindows()) {
			error(platformsStatus,
					"At least one of linux, mac, or windows must be included");
		}

		if (platforms.hasLinux()) {
			platformsStatus.add(validate(platforms.getLinux()));
		}
		if (platforms.hasMac()) {
			platformsStatus.add(validate(platforms.getMac()));
		}
		if (platforms.hasWindows()) {
			platformsStatus.add(validate(platforms.getWindows()));
		}

		return platformsStatus;
	}

	/**
	 * Validates a windows installer platform declaration
	 */
	private IStatus validate(MWindowsPlatform windows) {
		MultiStatus windowsStatus = multi("Windows Platform");

		// Each platform element only optionally carries JRE settings, which are checked by
		// validate(MJreForInstaller).
		MJreForInstaller jre = windows.getJre();
		if (jre != null) {
			windowsStatus.add(validate(jre));
		}

		return windowsStatus;
	}

	/**
	 * Validates a mac installer platform declaration
	 */
	private IStatus validate(MMacPlatform mac) {
		MultiStatus macStatus = multi("Mac Platform");

		MJreForInstaller jre = mac.getJre();
		if (jre != null) {
			macStatus.add(validate(jre));
		}

		return macStatus;
	}

	/**
	 * Validates a linux installer platform declaration
	 */
	private IStatus validate(MLinuxPlatform linux) {
		MultiStatus linuxStatus = multi("Linux Platform");

		MJreForInstaller jre = linux.getJre();
		if (jre != null) {
			linuxStatus.add(validate(jre));
		}

		return linuxStatus;
	}

	/**
	 * Validates a JVM location setup
	 */
	private IStatus validate(MJreForInstaller jre) {
		MultiStatus jreStatus = multi("JRE Location");

		// A bundled JRE path and arch must be given together. Path without arch gives one pairing
		// error; both given with an empty path gives "cannot be an empty string".
		String path = jre.getBundledJrePath();
		boolean arch = jre.isBundledJreArchSet();
		boolean pathSet = path != null;
		if (pathSet || arch) {
			if (!pathSet || !arch) {
				error(jreStatus,
						"bundled-jre-path and bundled-jre-arch has to either both be specified, or both omitted");
			} else {
				if (path != null && path.length() == 0) {
					error(jreStatus,
							"bundled-jre-path cannot be an empty string");
				}
				// When the arch is set but getJreArch returns null, the attribute held a value
				// outside the recognized set.
				if (jre.getJreArch() == null) {
					error(jreStatus,
							"Unknown bundled-jre-arch value detected; valid values are [x86, x86_64]");
				}
			}
		}

		
		// The minimum system JRE version is checked only when set. A null from the safe getter
		// means the text matched none of the MSystemJreVersion values, which are listed in the
		// error.
		if (jre.isMinimumSystemJreVersionSet()) {
			MSystemJreVersion version = jre.getMinimumSystemJreVersionSafe();
			if (version == null) {
				error(jreStatus, "Unknown minimum-system-jre-version value detected; valid values are " + Arrays.toString(MSystemJreVersion.values()));
			}
		}
		
		return jreStatus;
	}

	/**
	 * Validates the use of a native installer
	 */
	private IStatus validate(MNativeInstaller nativeInstaller) {
		String id = nativeInstaller.getName();
		if (id == null || id.length() == 0) {
			return error("A native installer with no name detected");
		}
		MultiStatus nativeInstallerStatus = multi("Native Installer [{0}]",
				nativeInstaller.getName());

		MPlatforms platforms = nativeInstaller.getPlatforms();
		// Same rules as the web installer, plus optional bundle artifacts whose update sites are
		// each checked.
		if (platforms == null) {
			error(nativeInstallerStatus,
					"At least one platform must be defined for a native installer [{0}]",
					id);
		} else {
			nativeInstallerStatus.add(validate(platforms));
		}

		MBundleArtifacts bundleArtifacts = nativeInstaller
				.getBundleArtifacts();
		if (bundleArtifacts != null) {
			nativeInstallerStatus.add(validate(bundleArtifacts));
		}

		return nativeInstallerStatus;
	}

	/**
	 * Validates the use of bundle artifacts
	 */
	private IStatus validate(MBundleArtifacts bundleArtifacts) {
		MultiStatus artifactsStatus = multi("Bundle Artifacts");

		ArrayList<MUpdateSite> updateSites = bundleArtifacts.getUpdateSite();
		if (updateSites != null) {
			for (MUpdateSite updateSite : updateSites) {
				artifactsStatus.add(validate(updateSite));
			}
		}

		return artifactsStatus;
	}

	/**
	 * Validates an update site declaration
	 */
	private IStatus validate(MUpdateSite updateSite) {
		MultiStatus updateSiteStatus = multi("Update Site");
		// An update site needs exactly one of a directory or a URL; zero and two each give their
		// own error.
		if (!updateSite.isDirectory() && !updateSite.isRemote()) {
			error(updateSiteStatus,
					"The update site must have either a directory or a URL");
		}
		if (updateSite.isDirectory() && updateSite.isRemote()) {
			error(updateSiteStatus,
					"The update site cannot have both a directory and a URL");
		}
		return updateSiteStatus;
	}

	/**
	 * Validates an installer build
	 */
	private IStatus validate(MInstallerBuild build) {
		MultiStatus buildStatus = multi("Installer Build");

		// Capabilities must be present, but validate(MCapabilities) returns an OK status with no
		// children, so only their presence is checked.
		MCapabilities capabilities = build.getCapabilities();
		if (capabilities == null) {
			error(buildStatus, "Capabilities are required");
		} else {
			buildStatus.add(validate(capabilities));
		}

		MInstallerExtensions installerExtensions = build
				.getExtensions();
		if (installerExtensions != null) {
			buildStatus.add(validate(installerExtensions));
		}

		MInclusion inclusion = build.getInclusion();
		if (inclusion != null) {
			buildStatus.add(validate(inclusion));
		}

		return buildStatus;
	}

	/**
	 * Validates an installer's inclusion element
	 */
	private IStatus validate(MInclusion inclusion) {
		return multi("Inclusion");
	}

	/**
	 * Validates a installer's extension block
	 */
	private IStatus validate(MInstallerExtensions installerExtensions) {
		MultiStatus extensionStatus = multi("Installer Extensions");

		SortedSet<MUpdateSite> updatesites = installerExtensions
				.getUpdatesites();
		if (updatesites != null) {
			for (MUpdateSite updatesite : updatesites) {
				extensionStatus.add(validate(updatesite));
			}
		}

		SortedSet<MRequirement> requirements = installerExtensions
				.getRequirements();
		if (requirements != null) {
			for (MRequirement requirement : requirements) {
				extensionStatus.add(validate(requirement));
			}
		}

		return extensionStatus;
	}

	/**
	 * Validates a requirement
	 */
	private IStatus validate(MRequirement requirement) {
		String name = requirement.getName();
		if (name == null || name.length() == 0) {
			return error("A requirement with no name detected");
		}
		MultiStatus requirementStatus = multi("Requirement [{0}]", name);
		String namespace = requirement.getNamespace();
		if (namespace == null || namespace.length() == 0) {
			error(requirementStatus, "Namespace is required for [{0}]", name);
		}
		// A null range is allowed. Any non-null range is parsed as an OSGi VersionRange, and any
		// exception from parsing becomes an error naming the requirement.
		String osgiRange = requirement.getRange();
		if (osgiRange != null) {
			try {
				new VersionRange(osgiRange);
			} catch (Exception e) {
				error(requirementStatus, "Could not parse range for [{0}]",
						name);
			}
		}
		return requirementStatus;
	}

	/**
	 * Validates a build's capabilities
	 */
	private IStatus validate(MCapabilities capabilities) {
		return multi("Capabilities");
	}

	/**
	 * Validates a installer instance
	 */
	public synchronized IStatus validate(MInstallerInstance xml, Set<String> requiredKeys, Set<String> ignoredKeys) {
		// Checks an instance the way a definition's target is checked, but the container and
		// sequence ids sit on the instance itself. All sequences are walked, and configuration
		// usage is checked last.
		MultiStatus consolidatedStatus = multi("Instance Definition");

		// validate configurations
		SortedSet<MConfiguration> configurations = xml.getConfiguration();
		if (configurations != null) {
			for (MConfiguration configuration : configurations) {
				consolidatedStatus.add(validate(configuration));
			}
		}

		// validate eclipse plugin
		MInstallEclipsePlugin eclipsePlugin = xml.getEclipsePlugin();
		if (eclipsePlugin != null) {
			consolidatedStatus.add(validate(eclipsePlugin));
		}

		// validate profile
		MInstallProfile profile = xml.getProfile();
		if (profile != null) {
			consolidatedStatus.add(validate(profile));
		}

		// validate external lineup
		MInstallExternalLineup externalLineup = xml.getExternalLineup();
		if (externalLineup != null) {
			consolidatedStatus.add(validate(externalLineup));
		}

		// validate runtime settings
		MRuntimeSettings runtimeSettings = xml.getRuntimeSettings();
		if (runtimeSettings != null) {
			consolidatedStatus.add(validate(runtimeSettings));
		}

		// validate includes
		List<MInclude> includes = xml.getIncludes();
		if (includes != null) {
			for (MInclude include : includes) {
				consolidatedStatus.add(validate(include));
			}
		}

		// confirm present container extension
		Class<?> container = xml.getContainer() == null ? null : containers.get(xml.getContainer());
		if (container == null) {
			error(consolidatedStatus,
					"Container [{0}] not found; available containers are {1}",
					xml.getContainer(), this.containers.keySet());
			resetForContainer(null);
		} else {
			resetForContainer(container);

			// now do a deep checking of the sequence
			if (xml.getPrimarySequence() != null) {
				// Sequence ids are resolved against installerXML, the merged copy built by
				// validateInstance, so default sequences can be referenced.
				MSequence masterSequence = installerXML
						.getSequenceByID(xml.getPrimarySequence());
				if (masterSequence == null) {
					error(consolidatedStatus,
							"Sequence [{0}] not found; available sequences are [{1}]",
							xml.getPrimarySequence(), getAvailableSequenceIDs());
				} else {
					consolidatedStatus.add(validateRootSequence(
							masterSequence, this.currentContainer));
				}
			} else {
				error(consolidatedStatus,
						"A sequence must be specified; available sequences are [{0}]",
						getAvailableSequenceIDs());
			}

			if (xml.getUndoSequence() != null) {
				MSequence undoSequence = installerXML.getSequenceByID(xml
						.getUndoSequence());
				if (undoSequence == null) {
					error(consolidatedStatus,
							"Undo sequence [{0}] not found; available sequences are [{1}]",
							xml.getUndoSequence(), getAvailableSequenceIDs());
				} else {
					consolidatedStatus.add(validateRootSequence(undoSequence,
							this.currentContainer));
				}
			} else {
				error(consolidatedStatus,
						"An undo sequence must be specified; available sequences are [{0}]",
						getAvailableSequenceIDs());
			}

			if (xml.getIncompleteDownloadSequence() != null) {
				MSequence incompleteDownloadSequence = installerXML
						.getSequenceByID(xml.getIncompleteDownloadSequence());
				if (incompleteDownloadSequence == null) {
					error(consolidatedStatus,
							"Incomplete download sequence [{0}] not found; available sequences are [{1}]",
							xml.getIncompleteDownloadSequence(), getAvailableSequenceIDs());
				} else {
					consolidatedStatus.add(validateRootSequence(
							incompleteDownloadSequence, this.currentContainer));
				}
			} else {
				error(consolidatedStatus,
						"An incomplete download sequence must be specified; available sequences are [{0}]",
						getAvailableSequenceIDs());
			}

			// validate unattended
			if (xml.getUnattended() != null) {
				// As in target validation, unattended sequences are walked with the unattended
				// container's extensions.
				MInstallerUnattended unattended = xml.getUnattended();
				Class<?> unattendedContainer = containers.get(unattended
						.getContainer());
				if (unattendedContainer == null) {
					error(consolidatedStatus,
							"Unattended container [{0}] not found; available containers are {1}",
							unattended.getContainer(), this.containers.keySet());
					resetForContainer(null);
				} else {
					resetForContainer(unattendedContainer);

					// now do a deep checking of the sequence
					if (unattended.getPrimarySequence() != null) {
						MSequence masterSequence = installerXML
								.getSequenceByID(unattended.getPrimarySequence());
						if (masterSequence == null) {
							error(consolidatedStatus,
									"Unattended sequence [{0}] not found; available sequences are [{1}]",
									unattended.getPrimarySequence(), getAvailableSequenceIDs());
						} else {
							consolidatedStatus.add(validateRootSequence(
									masterSequence, unattendedContainer));
						}
					} else {
						error(consolidatedStatus,
								"An unattended sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}

					if (unattended.getUndoSequence() != null) {
						MSequence undoSequence = installerXML
								.getSequenceByID(unattended.getUndoSequence());
						if (undoSequence == null) {
							error(consolidatedStatus,
									"Unattended undo sequence [{0}] not found; available sequences are [{1}]",
									unattended.getUndoSequence(), getAvailableSequenceIDs());
						} else {
							consolidatedStatus.add(validateRootSequence(
									undoSequence, unattendedContainer));
						}
					} else {
						error(consolidatedStatus,
								"An unattended undo sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}
					if (unattended.getIncompleteDownloadSequence() != null) {
						MSequence incompleteDownloadSequence = installerXML
								.getSequenceByID(unattended.getIncompleteDownloadSequence());
						if (incompleteDownloadSequence == null) {
							error(consolidatedStatus,
									"Unattended incomplete download sequence [{0}] not found; available sequences are [{1}]",
											unattended.getIncompleteDownloadSequence(), getAvailableSequenceIDs());
						} else {
							consolidatedStatus.add(validateRootSequence(
									incompleteDownloadSequence, unattendedContainer));
						}
					} else {
						error(consolidatedStatus,
								"An unattended incomplete download sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}
				}
			}

			// validate the uninstaller if present
			resetForContainer(container);
			MUninstaller uninstaller = xml.getUninstaller();
			if (uninstaller != null) {
				String uninstallSequenceID = uninstaller.getSequence();
				if (uninstallSequenceID != null) {
					MSequence uninstallSequence = xml
							.getSequenceByID(uninstallSequenceID);
					if (uninstallSequence == null) {
						error(consolidatedStatus,
								"Uninstall sequence [{0}] not found; available sequences are [{1}]",
								uninstallSequenceID, getAvailableSequenceIDs());
					} else {
						consolidatedStatus.add(validateRootSequence(
								uninstallSequence, container));
					}
				} else {
					error(consolidatedStatus,
							"An uninstall sequence must be specified; available sequences are [{0}]",
							getAvailableSequenceIDs());
				}

				// validate the unattended uninstaller if present
				MUninstallerUnattended unattendedUninstaller = uninstaller
						.getUnattended();
				// The unattended uninstall sequence uses the unattended container when the
				// instance's unattended container resolves, and the main container otherwise.
				if (unattendedUninstaller != null) {
					Class<?> uninstallContainer = container; // assume the main
																// container
					if (xml.getUnattended() != null) {
						// see if the main container is also unattended in which
						// case the main container more likely will work
						Class<?> unattendedContainer = containers.get(xml
								.getUnattended().getContainer());
						if (unattendedContainer != null) {
							// the container looks valid which we already
							// exercised in the main unattended instruction
							uninstallContainer = unattendedContainer;
							// Only resetForContainer changes the loaded maps; the
							// uninstallContainer variable is also what validateRootSequence
							// receives.
							resetForContainer(uninstallContainer);
						}
					}

					String unattendedSequenceID = unattendedUninstaller
							.getPrimarySequence();
					if (unattendedSequenceID != null) {
						MSequence unattendedSequence = xml
								.getSequenceByID(unattendedSequenceID);
						if (unattendedSequence == null) {
							error(consolidatedStatus,
									"Unattended uninstall sequence [{0}] not found; available sequences are [{1}]",
									unattendedSequenceID, getAvailableSequenceIDs());
						} else {
							consolidatedStatus.add(validateRootSequence(
									unattendedSequence, uninstallContainer));
						}
					} else {
						error(consolidatedStatus,
								"An unattended uninstall sequence must be specified; available sequences are [{0}]",
								getAvailableSequenceIDs());
					}
				} else if (xml.getUnattended() != null) {
					warning(consolidatedStatus,
							"An unattended uninstall configuration should be specified when enabling an uninstaller for a target that supports unattended installation",
							getAvailableSequenceIDs());
				}
			}

			// now do deep checking of all other sequences
			resetForContainer(container);
			SortedSet<MSequence> sequences = xml.getSequences();
			if (sequences != null) {
				for (MSequence sequence : sequences) {
					consolidatedStatus.add(validate(sequence));
				}
			}

			// validate optional software
			MOptionalSoftware optionalSoftware = xml.getOptionalSoftware();
			if (optionalSoftware != null) {
				consolidatedStatus.add(validate(optionalSoftware));
			}

			// validate iu display categories
			MIUDisplayCategories iuDisplayCategories = xml.getIuDisplayCategories();
			if (iuDisplayCategories != null) {
				consolidatedStatus.add(validate(iuDisplayCategories));
			}

			// validate available profiles
			MAvailableProfiles availableProfiles = xml.getAvailableProfiles();
			if (availableProfiles != null) {
				consolidatedStatus.add(validate(availableProfiles));
			}

			// check for unneeded properties
			IStatus configurationUsage = validateConfigurationUsage(xml,
					configurations, requiredKeys, ignoredKeys);
			consolidatedStatus.add(configurationUsage);
		}

		return consolidatedStatus;
	}

	/**
	 * Validates eclipse plugin
	 */
	private IStatus validate(MInstallEclipsePlugin eclipsePlugin) {
		MultiStatus eclipsePluginStatus = multi("Eclipse Plugin");

		SortedSet<MEclipseTarget> eclipseTargets = eclipsePlugin.getEclipseTargets();
		// At least one Eclipse target is required; an empty set counts as missing.
		if (eclipseTargets != null && !eclipseTargets.isEmpty()) {
			for (MEclipseTarget eclipseTarget : eclipseTargets) {
				eclipsePluginStatus.add(validate(eclipseTarget));
			}
		} else {
			error(eclipsePluginStatus, "At least 1 Eclipse Target must be defined");
		}

		MSupportedPlatforms supportedPlatforms = eclipsePlugin.getSupportedPlatforms();
		if (supportedPlatforms != null) {
			eclipsePluginStatus.add(validate(supportedPlatforms));
		}

		return eclipsePluginStatus;
	}
	
	/**
	 * Validates eclipse target
	 */
	private IStatus validate(MEclipseTarget eclipseTarget) {
		// The label is built before the null check, so a missing version shows as "Eclipse Target:
		// null".
		MultiStatus eclipseTargetStatus = multi("Eclipse Target: " + eclipseTarget.getVersion());
		
		String version = eclipseTarget.getVersion();
		if (version == null || version.length() == 0) {
			error(eclipseTargetStatus, "Version is required");
		} else {
			// The pattern requires exactly major.minor. "3.5.1" and "3" fail the format check,
			// while "3.4" passes the format but fails the minimum-version check.
			if (ECLIPSE_TARGET_VERSION_PATTERN.matcher(version).matches()) {
				Version vrs = null;
				try {
					vrs = Version.parseVersion(version);
				} catch (Exception e) {
					error(eclipseTargetStatus, "Version is not properly formatted");
				}
				if (vrs != null) {
					if (EARLIEST_SUPPORTED_ECLIPSE_TARGET.compareTo(vrs) > 0) {
						error(eclipseTargetStatus, "Version must be " + EARLIEST_SUPPORTED_ECLIPSE_TARGET_STRING + " or greater");
					}
				}
			} else {
				error(eclipseTargetStatus, "Version must be in the form of \"major.minor\"");
			}
		}
		
		MPluginFromInstaller pluginFromInstaller = eclipseTarget.getPluginFromInstaller();
		// Every Eclipse target needs a plugin-from-installer, which in turn needs at least one
		// software entry.
		if (pluginFromInstaller == null) {
			error(eclipseTargetStatus, "Plugin From Installer is required");
		} else {
			eclipseTargetStatus.add(validate(pluginFromInstaller));
		}
		
		return eclipseTargetStatus;
	}

	/**
	 * Validates plugin-from-installer
	 */
	private IStatus validate(MPluginFromInstaller pluginFromInstaller) {
		MultiStatus pluginFromInstallerStatus = multi("Plugin From Installer");

		SortedSet<MSoftware> software = pluginFromInstaller.getSoftware();
		if (software == null || software.isEmpty()) {
			error(pluginFromInstallerStatus, "At least 1 Software must be defined");
		} else {
			for (MSoftware sw : software) {
				pluginFromInstallerStatus.add(validate(sw));
			}
		}

		return pluginFromInstallerStatus;
	}

	/**
	 * Validates a profile
	 */
	private IStatus validate(MInstallProfile profile) {
		MultiStatus profileStatus = multi("Profile");

		// Each part of a profile is optional and validated only when present.
		MInstallBlueprint blueprint = profile.getBlueprint();
		if (blueprint != null) {
			profileStatus.add(validate(blueprint));
		}

		MProfileSettings profileSettings = profile.getProfileSettings();
		if (profileSettings != null) {
			profileStatus.add(validate(profileSettings));
		}

		MSupportedPlatforms supportedPlatforms = profile.getSupportedPlatforms();
		if (supportedPlatforms != null) {
			profileStatus.add(validate(supportedPlatforms));
		}

		MUninstaller uninstaller = profile.getUninstaller();
		if (uninstaller != null) {
			profileStatus.add(validate(uninstaller));
		}

		MJreFromInstaller jre = profile.getJreFromInstaller();
		if (jre != null) {
			profileStatus.add(validate(jre));
		}

		return profileStatus;
	}
	/**
	 * Validates an external lineup
	 */
	private IStatus validate(MInstallExternalLineup externalLineup) {
		MultiStatus externalLineupStatus = multi("External Lineup");

		// An external lineup only carries an optional uninstaller to check.
		MUninstaller uninstaller = externalLineup.getUninstaller();
		if (uninstaller != null) {
			externalLineupStatus.add(validate(uninstaller));
		}

		return externalLineupStatus;
	}

	/**
	 * Validates the usage mode of a JRE from installer
	 */
	private IStatus validate(MJreFromInstaller jre) {
		MultiStatus jreStatus = multi("JRE");

		// A null usage mode means the attribute matched neither "always" nor "if-needed".
		if (jre.getUsageMode() == null) {
			error(jreStatus,
					"Unknown JRE from installer usage value detected; valid values are [always, if-needed]");
		}

		return jreStatus;
	}

	/**
	 * Validate an uninstaller
	 */
	private IStatus validate(MUninstaller uninstaller) {
		// Without a name the uninstaller yields one bare error, and its shortcut is not checked.
		String name = uninstaller.getName();
		if (name == null || name.length() == 0) {
			return error("A uninstaller with no name detected");
		}
		MultiStatus uninstallerStatus = multi("Uninstaller [{0}]",
				uninstaller.getName());

		MShortcut shortcut = uninstaller.getShortcut();
		if (shortcut != null) {
			uninstallerStatus.add(validate(shortcut));
		}

		return uninstallerStatus;
	}

	/**
	 * Validates a primary shortcut
	 */
	private IStatus validate(MPrimaryShortcut shortcut) {
		MultiStatus shortcutStatus = multi("Primary Shortcut");

		SortedSet<MIcon> icons = shortcut.getIcons();
		if (icons != null) {
			// More than three icons gives one error, and in that case no icon is checked
			// individually. Three or fewer are each checked for os and src.
			if (icons.size() > 3) {
				error(shortcutStatus,
						"You cannot have more that 3 icons for a primary shortcut (windows, mac, linux)");
			} else {
				for (MIcon icon : icons) {
					shortcutStatus.add(validate(icon));
				}
			}
		}

		return shortcutStatus;
	}

	/**
	 * Validate a shortcut
	 */
	private IStatus validate(MShortcut shortcut) {
		String name = shortcut.getName();
		if (name == null || name.length() == 0) {
			return error("A shortcut with no name detected");
		}
		MultiStatus shortcutStatus = multi("Shortcut [{0}]", name);
		SortedSet<MIcon> icons = shortcut.getIcons();
		if (icons != null) {
			// Same icon limit as the primary shortcut; the error message names the shortcut.
			if (icons.size() > 3) {
				error(shortcutStatus,
						"You cannot have more that 3 icons for [{0}] (windows, mac, linux)", name);
			} else {
				for (MIcon icon : icons) {
					shortcutStatus.add(validate(icon));
				}
			}
		}

		return shortcutStatus;
	}

	/**
	 * Validates a icon
	 */
	private IStatus validate(MIcon icon) {
		MultiStatus iconStatus = multi("Icon");

		String os = icon.getOs();
		if (os == null || os.length() == 0) {
			error(iconStatus, "os is required");
		}
		String src = icon.getSrc();
		if (src == null || src.length() == 0) {
			error(iconStatus, "src is required");
		}

		return iconStatus;
	}

	/**
	 * Validates a support platforms
	 */
	private IStatus validate(MSupportedPlatforms platforms) {
		MultiStatus platformsStatus = multi("Support Platforms");

		// Each supported platform is validated separately: every platform needs an arch, and mac
		// also needs a ws.
		SortedSet<MLinuxSupportedPlatform> linux = platforms
				.getLinuxPlatforms();
		if (linux != null) {
			for (MLinuxSupportedPlatform platform : linux) {
				platformsStatus.add(validate(platform));
			}
		}

		SortedSet<MMacSupportedPlatform> mac = platforms.getMacPlatforms();
		if (mac != null) {
			for (MMacSupportedPlatform platform : mac) {
				platformsStatus.add(validate(platform));
			}
		}

		SortedSet<MWindowsSupportedPlatform> windows = platforms
				.getWindowsPlatforms();
		if (windows != null) {
			for (MWindowsSupportedPlatform platform : windows) {
				platformsStatus.add(validate(platform));
			}
		}

		return platformsStatus;
	}

	/**
	 * Validates a windows platform
	 */
	private IStatus validate(MWindowsSupportedPlatform windows) {
		MultiStatus windowsPlatformStatus = multi("Windows Platform");

		if (windows.getArch() == null) {
			error(windowsPlatformStatus, "Arch is required");
		}

		return windowsPlatformStatus;
	}

	/**
	 * Validates a mac platform
	 */
	private IStatus validate(MMacSupportedPlatform mac) {
		MultiStatus macPlatformStatus = multi("Mac Platform");

		if (mac.getArch() == null) {
			error(macPlatformStatus, "Arch is required");
		}

		if (mac.getWs() == null) {
			error(macPlatformStatus, "WS is required");
		}

		return macPlatformStatus;
	}

	/**
	 * Validates a linux platform
	 */
	private IStatus validate(MLinuxSupportedPlatform linux) {
		MultiStatus linuxPlatformStatus = multi("Linux Platform");

		if (linux.getArch() == null) {
			error(linuxPlatformStatus, "Arch is required");
		}

		return linuxPlatformStatus;
	}

	/**
	 * Validates a profile settings
	 */
	private IStatus validate(MProfileSettings profileSettings) {
		MultiStatus profileSettingsStatus = multi("Profile Settings");

		MValued workspace = profileSettings.getWorkspace();
		if (workspace != null) {
			profileSettingsStatus.add(validate(workspace, "Workspace"));
		}

		return profileSettingsStatus;
	}

	/**
	 * Validates a install Blueprint
	 */
	private IStatus validate(MInstallBlueprint blueprint) {
		MultiStatus blueprintStatus = multi("Install Blueprint");

		MBlueprintFromCatalog fromCatalog = blueprint
				.getBlueprintFromCatalog();
		MBlueprintFromInstaller blueprintFromInstaller = blueprint
				.getBlueprintFromInstaller();
		// Exactly one of blueprint-from-catalog and blueprint-from-installer is allowed, and only
		// the present one is validated further.
		if (fromCatalog == null && blueprintFromInstaller == null) {
			error(blueprintStatus,
					"1 of blueprint-from-catalog or blueprint-from-installer are required");
		} else if (fromCatalog != null && blueprintFromInstaller != null) {
			error(blueprintStatus,
					"Only 1 of blueprint-from-catalog or blueprint-from-installer can be present");
		} else {
			if (fromCatalog != null) {
				blueprintStatus.add(validate(fromCatalog));
			}
			if (blueprintFromInstaller != null) {
				blueprintStatus.add(validate(blueprintFromInstaller));
			}
		}

		return blueprintStatus;
	}

	/**
	 * Validate blueprint from installer
	 */
	private IStatus validate(MBlueprintFromInstaller blueprint) {
		MultiStatus blueprintStatus = multi("Blueprint from Installer");

		// A missing guid is only a warning, while a missing title is an error.
		String guid = blueprint.getGuid();
		if (guid == null || guid.length() == 0) {
			warning(blueprintStatus, "You should define a unique identifier");
		}
		String title = blueprint.getTitle();
		if (title == null || title.length() == 0) {
			error(blueprintStatus, "Title is required");
		}

		MLineup lineup = blueprint.getLineup();
		if (lineup != null) {
			blueprintStatus.add(validate(lineup));
		}

		MHostedAt hostedAt = blueprint.getHostedAt();
		if (hostedAt != null) {
			blueprintStatus.add(validate(hostedAt));
		}

		MPrimaryShortcut primaryShortcut = blueprint.getPrimaryShortcut();
		if (primaryShortcut != null) {
			blueprintStatus.add(validate(primaryShortcut));
		}

		SortedSet<MShortcut> shortcuts = blueprint.getShortcuts();
		if (shortcuts != null) {
			for (MShortcut shortcut : shortcuts) {
				blueprintStatus.add(validate(shortcut));
			}
		}

		SortedSet<MSoftware> software = blueprint.getSoftware();
		if (software != null) {
			for (MSoftware sw : software) {
				blueprintStatus.add(validate(sw));
			}
		}

		MFootprint footprint = blueprint.getFootprint();
		if (footprint != null) {
			blueprintStatus.add(validate(footprint));
		}

		return blueprintStatus;
	}

	/**
	 * Validate footprint
	 */
	private IStatus validate(MFootprint footprint) {
		MultiStatus footprintStatus = multi("Footprint");

		SortedSet<MFootprintContents> contents = footprint.getContents();
		if (contents != null) {
			for (MFootprintContents content : contents) {
				footprintStatus.add(validate(content));
			}
		}

		return footprintStatus;
	}

	/**
	 * Validate contents
	 */
	private IStatus validate(MFootprintContents contents) {
		MultiStatus contentsStatus = multi("Contents");

		String id = contents.getId();
		if (id == null || id.length() == 0) {
			// Each missing field adds its own error child, so an entry lacking both id and src
			// reports two errors.
			contentsStatus.add(error("Id is required"));
		}

		String src = contents.getSrc();
		if (src == null || src.length() == 0) {
			contentsStatus.add(error("Src is required"));
		}

		return contentsStatus;
	}

	/**
	 * Validate software
	 */
	private IStatus validate(MSoftware software) {
		MultiStatus softwareStatus = multi("Software");

		SortedSet<MRequirement> requirements = software
				.getRequirements();
		if (requirements != null) {
			for (MRequirement requirement : requirements) {
				softwareStatus.add(validate(requirement));
			}
		}

		SortedSet<MUpdateSite> updateSites = software.getUpdateSites();
		if (updateSites != null) {
			for (MUpdateSite updateSite : updateSites) {
				softwareStatus.add(validate(updateSite));
			}
		}

		return softwareStatus;
	}

	/**
	 * Validate lineup
	 */
	private IStatus validate(MLineup lineup) {
		MultiStatus lineupStatus = multi("Lineup");

		SortedSet<MArtifacts> artifacts = lineup.getArtifacts();
		if (artifacts != null) {
			for (MArtifacts artifact : artifacts) {
				lineupStatus.add(validate(artifact));
			}
		}

		MPathValued productFile = lineup.getProductFile();
		if (productFile != null) {
			lineupStatus.add(validate(productFile, "Product File"));
		}

		return lineupStatus;
	}

	/**
	 * Validates a hosted at
	 */
	private IStatus validate(MHostedAt hostedAt) {
		MultiStatus hostedAtStatus = multi("Hosted At");

		SortedSet<MUpdateSite> updateSites = hostedAt.getUpdateSites();
		// A hosted-at element needs at least one update site, and each site must have exactly one
		// of a directory or a URL.
		if (updateSites == null || updateSites.isEmpty()) {
			error(hostedAtStatus, "You must have at least 1 update site");
		} else {
			for (MUpdateSite ms : updateSites) {
				hostedAtStatus.add(validate(ms));
			}
		}

		return hostedAtStatus;
	}

	/**
	 * Validate an artifact
	 */
	private IStatus validate(MArtifacts artifacts) {
		MultiStatus artifactsStatus = multi("Artifact");

		String src = artifacts.getSrc();
		if (src == null || src.length() == 0) {
			error(artifactsStatus, "Src is required");
		}

		return artifactsStatus;
	}

	/**
	 * Validates a blueprint from catalog
	 */
	private IStatus validate(MBlueprintFromCatalog catalog) {
		// Without an id the catalog blueprint yields one bare error, and its shortcuts and
		// software are not checked.
		String id = catalog.getId();
		if (id == null || id.length() == 0) {
			return error("A blueprint from catalog with no id detected");
		}
		MultiStatus blueprintCatalogStatus = multi(
				"Blueprint from Catalog [{0}]", id);

		MPathValued productFile = catalog.getProductFile();
		if (productFile != null) {
			blueprintCatalogStatus.add(validate(productFile, "Product File"));
		}

		MPrimaryShortcut primaryShortcut = catalog.getPrimaryShortcut();
		if (primaryShortcut != null) {
			blueprintCatalogStatus.add(validate(primaryShortcut));
		}

		SortedSet<MShortcut> shortcuts = catalog.getShortcuts();
		if (shortcuts != null) {
			for (MShortcut shortcut : shortcuts) {
				blueprintCatalogStatus.add(validate(shortcut));
			}
		}

		SortedSet<MSoftware> software = catalog.getSoftware();
		if (software != null) {
			for (MSoftware sw : software) {
				blueprintCatalogStatus.add(validate(sw));
			}
		}

		MIncludeOptionalSoftware includeOptionalSoftware = catalog
				.getIncludeOptionalSoftware();
		if (includeOptionalSoftware != null) {
			blueprintCatalogStatus.add(validate(includeOptionalSoftware));
		}

		return blueprintCatalogStatus;
	}

	/**
	 * Validate include optional software
	 */
	private IStatus validate(MIncludeOptionalSoftware optionalSoftware) {
		MultiStatus optionalSoftwareStatus = multi("Include Optional Software");

		String id = optionalSoftware.getId();
		if (id == null || id.length() == 0) {
			error(optionalSoftwareStatus, "ID is required");
		}

		return optionalSoftwareStatus;
	}

	/**
	 * Validate optional software
	 */
	private IStatus validate(MOptionalSoftware optionalSoftware) {
		MultiStatus optionalSoftwareStatus = multi("Optional Software: "
				+ optionalSoftware.getId());

		String id = optionalSoftware.getId();
		if (id == null || id.length() == 0) {
			error(optionalSoftwareStatus, "ID is required");
		}

		String defaultPreset = optionalSoftware.getDefaultPreset();
		// A default preset, when given, must equal the id of one of this block's presets. A null
		// default is allowed.
		if (defaultPreset != null
				&& optionalSoftware.getPresetByID(defaultPreset) == null) {
			error(optionalSoftwareStatus, "Default preset ["
					+ defaultPreset
					+ "] does not match with any defined preset");
		}

		List<MPreset> presets = optionalSoftware.getPresets();
		if (presets != null) {
			for (MPreset preset : presets) {
				// The owning optional-software block is passed down, so include-category ids in
				// customizations can be resolved against its categories.
				optionalSoftwareStatus.add(validate(preset, optionalSoftware));
			}
		}

		List<MCategory> categories = optionalSoftware.getCategories();
		if (categories != null) {
			for (MCategory category : categories) {
				optionalSoftwareStatus.add(validate(category));
			}
		}

		return optionalSoftwareStatus;
	}

	/**
	 * Validate iu display categories
	 */
	private IStatus validate(MIUDisplayCategories iuDisplayCategories) {
		MultiStatus iuDisplayCategoriesStatus = multi("IU Display Categories");

		Set<MDisplayCategory> displayCategories = iuDisplayCategories.getDisplayCategories();
		// An empty display-category set is an error, the same as a missing one.
		if (displayCategories == null || displayCategories.isEmpty()) {
			error(iuDisplayCategoriesStatus, "Display Categories is required");
		} else {
			for (MDisplayCategory dc: displayCategories) {
				iuDisplayCategoriesStatus.add(validate(dc));
			}
		}

		return iuDisplayCategoriesStatus;
	}
	
	/**
	 * Validate DisplayCategory
	 */
	private IStatus validate(MDisplayCategory displayCategory) {
		MultiStatus displayCategoryStatus = multi("Display Category: " + displayCategory.getId());

		// id, pattern, title, image and visibility threshold are all required, and each missing
		// one is reported separately.
		String id = displayCategory.getId();
		if (id == null || id.length() == 0) {
			error(displayCategoryStatus, "ID is required");
		}

		String pattern = displayCategory.getPattern();
		if (pattern == null || pattern.length() == 0) {
			error(displayCategoryStatus, "Pattern is required");
		}

		String title = displayCategory.getTitle();
		if (title == null || title.length() == 0) {
			error(displayCategoryStatus, "Title is required");
		}

		String image = displayCategory.getImage();
		if (image == null || image.length() == 0) {
			error(displayCategoryStatus, "Image is required");
		}

		String visibilityThreshold = displayCategory.getVisibilityThreshold();
		if (visibilityThreshold == null || visibilityThreshold.length() == 0) {
			error(displayCategoryStatus, "Visibility Threshold is required");
		}

		return displayCategoryStatus;
	}

	/**
	 * Validate availableProfiles
	 */
	private IStatus validate(MAvailableProfiles availableProfiles) {
		MultiStatus availableProfilesStatus = multi("Available Profiles");

		Set<MEclipseVersion> availableEclipseVersions = availableProfiles.getEclipseVersions();
		// At least one Eclipse version is required, and each version needs at least one profile
		// with id, image, title and description.
		if (availableEclipseVersions == null || availableEclipseVersions.isEmpty()) {
			error(availableProfilesStatus, "Eclipse Versions is required");
		} else {
			for (MEclipseVersion eclipseVersion: availableEclipseVersions) {
				availableProfilesStatus.add(validate(eclipseVersion));
			}
		}

		return availableProfilesStatus;
	}
	
	/**
	 * Validate Eclipse Version
	 */
	private IStatus validate(MEclipseVersion eclipseVersion) {
		MultiStatus eclipseVersionStatus = multi("Eclipse Version: " + eclipseVersion.getId());

		String id = eclipseVersion.getId();
		if (id == null || id.length() == 0) {
			error(eclipseVersionStatus, "ID is required");
		}

		Set<MPulseProfile> pulseProfiles = eclipseVersion.getPulseProfiles();
		if (pulseProfiles == null || pulseProfiles.isEmpty()) {
			error(eclipseVersionStatus, "Pulse Profile is required");
		} else {
			for (MPulseProfile pulseProfile: pulseProfiles) {
				eclipseVersionStatus.add(validate(pulseProfile));
			}
		}

		return eclipseVersionStatus;
	}

	/**
	 * Validate Pulse Profile
	 */
	private IStatus validate(MPulseProfile pulseProfile) {
		MultiStatus pulseProfileStatus = multi("Pulse Profile: " + pulseProfile.getId());

		String id = pulseProfile.getId();
		if (id == null || id.length() == 0) {
			error(pulseProfileStatus, "ID is required");
		}

		String image = pulseProfile.getImage();
		if (image == null || image.length() == 0) {
			error(pulseProfileStatus, "Image is required");
		}

		String title = pulseProfile.getTitle();
		if (title == null || title.length() == 0) {
			error(pulseProfileStatus, "Title is required");
		}

		String description = pulseProfile.getDescription();
		if (description == null || description.length() == 0) {
			error(pulseProfileStatus, "Description is required");
		}

		return pulseProfileStatus;
	}
	
	/**
	 * Validate optional software preset
	 */
	private IStatus validate(MPreset preset, MOptionalSoftware optionalSoftware) {
		// The label concatenates the id, so a preset without an id shows as "Preset: null".
		MultiStatus presetStatus = multi("Preset: " + preset.getId());

		String id = preset.getId();
		if (id == null || id.length() == 0) {
			error(presetStatus, "ID is required");
		}

		String title = preset.getTitle();
		if (title == null || title.length() == 0) {
			error(presetStatus, "Title is required");
		}

		String description = preset.getDescription();
		if (description == null || description.length() == 0) {
			error(presetStatus, "Description is required");
		}

		String icon = preset.getIcon();
		if (icon == null || icon.length() == 0) {
			error(presetStatus, "Icon is required");
		}

		SortedSet<MPresetSoftware> software = preset.getSoftware();
		if (software != null) {
			for (MPresetSoftware sw : software) {
				presetStatus.add(validate(sw));
			}
		}

		MCustomizations customizations = preset.getCustomizations();
		if (customizations != null) {
			presetStatus.add(validate(customizations, optionalSoftware));
		}

		return presetStatus;
	}

	/**
	 * Validate software
	 */
	private IStatus validate(MPresetSoftware software) {
		MultiStatus softwareStatus = multi("Preset Software: " + software.getId());

		String id = software.getId();
		if (id == null || id.length() == 0) {
			error(softwareStatus, "ID is required");
		}

		return softwareStatus;
	}

	/**
	 * Validate customizations
	 */
	private IStatus validate(MCustomizations customizations, MOptionalSoftware optionalSoftware) {
		MultiStatus customizationsStatus = multi("Customizations");

		SortedSet<MIncludeCategory> includeCategories = customizations.getIncludeCategories();
		if (includeCategories != null) {
			for (MIncludeCategory includeCategory : includeCategories) {
				customizationsStatus.add(validate(includeCategory, optionalSoftware));
			}
		}

		return customizationsStatus;
	}

	/**
	 * Validate includeCategory
	 */
	private IStatus validate(MIncludeCategory includeCategory, MOptionalSoftware optionalSoftware) {
		MultiStatus includeCategoryStatus = multi("Include Category Software: " + includeCategory.getId());

		String id = includeCategory.getId();
		if (id == null || id.length() == 0) {
			error(includeCategoryStatus, "ID is required");
		}

		// The include-category id must name a category declared in the same optional-software
		// block.
		if (optionalSoftware.getCategoryByID(id) == null) {
			error(includeCategoryStatus, "Include category [" + id
					+ "] does not match with any defined category");
		}

		return includeCategoryStatus;
	}

	/**
	 * Validate optional software category
	 */
	private IStatus validate(MCategory category) {
		// A category needs id, title, description and icon, and each of its software entries needs
		// an id.
		MultiStatus categoryStatus = multi("Category: " + category.getId());

		String id = category.getId();
		if (id == null || id.length() == 0) {
			error(categoryStatus, "ID is required");
		}

		String title = category.getTitle();
		if (title == null || title.length() == 0) {
			error(categoryStatus, "Title is required");
		}

		String description = category.getDescription();
		if (description == null || description.length() == 0) {
			error(categoryStatus, "Description is required");
		}

		String icon = category.getIcon();
		if (icon == null || icon.length() == 0) {
			error(categoryStatus, "Icon is required");
		}

		SortedSet<MCategorySoftware> software = category.getSoftware();
		if (software != null) {
			for (MCategorySoftware sw : software) {
				categoryStatus.add(validate(sw));
			}
		}

		return categoryStatus;
	}

	/**
	 * Validate software
	 */
	private IStatus validate(MCategorySoftware software) {
		MultiStatus softwareStatus = multi("Category Software: " + software.getId());

		String id = software.getId();
		if (id == null || id.length() == 0) {
			error(softwareStatus, "ID is required");
		}

		return softwareStatus;
	}

	/**
	 * Retrieves the installer container extensions that are registered
	 */
	private IStatus validateContainerExtensions() {
		// Runs before any container is chosen, so the fresh filter dictionary has no
		// container.mode entry yet.
		MultiStatus validationStatus = multi("Registered Container Extensions");
		containers = loadExtensions(validationStatus,
				"com.privavik.pulse.installer.common.container",
				filterDictionary);
		return validationStatus;
	}

	/**
	 * Reset the extensions after determining the container and its extensions
	 */
	private void resetForContainer(Class<?> containerClass) {
		// Asking for no container when none is active does nothing. Otherwise the mode is dropped
		// and the extension maps are emptied.
		if (containerClass == null) {
			if (currentContainer == null) {
				return;
			}
			currentContainer = null;
			filterDictionary.remove("container.mode");
		} else {
			// Asking for the container already active returns early and keeps the loaded maps
			// unchanged.
			if (containerClass.equals(currentContainer)) {
				return;
			}
			currentContainer = containerClass;
			MultiStatus containerStatus = multi("Loading Extensions for "
					+ currentContainer.getSimpleName());
			// If instantiation fails, the container.mode entry keeps the value it had before this
			// call.
			String priorMode = filterDictionary.get("container.mode");
			try {
				// The container is created with its no-argument constructor only to read its mode.
				// The mode becomes the container.mode filter property that selects processor and
				// module extensions.
				IContainer container = (IContainer) currentContainer
						.newInstance();
				filterDictionary.put("container.mode", container.getMode());
			} catch (Exception e) {
				error(containerStatus, "Could not create Container [{0}]",
						currentContainer.getSimpleName());
				if (priorMode != null) {
					filterDictionary.put("container.mode", priorMode);
				}
			}
		}
		// Reloads the processors, modules and context implementations using the updated filter
		// dictionary.
		validateExtensions(currentContainer);
	}

	/**
	 * Validates the extensions associated with a container
	 */
	private IStatus validateExtensions(Class<?> container) {
		// With no container, the maps are replaced by empty ones, so every later module or
		// processor lookup reports "not found".
		if (container == null) {
			MultiStatus validationStatus = multi("Clearing Extensions");
			this.processors = new TreeMap<String, Class<?>>();
			this.modules = new TreeMap<String, Class<?>>();
			this.contextImpls = new HashSet<Class<?>>();
			return validationStatus;
		}
		MultiStatus validationStatus = multi("Registered Extensions for "
				+ container.getSimpleName());
		this.processors = loadExtensions(validationStatus,
				"com.privavik.pulse.installer.common.processor",
				filterDictionary);
		this.modules = loadExtensions(validationStatus,
				"com.privavik.pulse.installer.common.module",
				filterDictionary);
		// Context implementors are loaded without any filter, so every typedContext registration
		// is a candidate regardless of OS or mode.
		this.contextImpls = loadImplementors(validationStatus,
				"com.privavik.pulse.installer.common.typedContext");
		return validationStatus;
	}

	/**
	 * Validates the configuration keys needed against those offered
	 */
	private IStatus validateConfigurationUsage(IInstallerMeta xml,
			SortedSet<MConfiguration> configurations, Set<String> requiredKeys,
			Set<String> ignoredKeys) {
		MultiStatus configurationUsage = multi("Configuration Usage");

		// gather all configuration keys
		SortedMap<String, Field> keyedFieldReferences = populateConfigurationConsumerKeys(
				this.configurationConsumers, configurationUsage);
		// If reading annotations produced an error, the method stops here, and the status holds
		// only those errors.
		if (configurationUsage.matches(IStatus.ERROR)) {
			return configurationUsage;
		}

		// always place required keys into the set of actually used keys for UI
		// purposes
		if (this.actuallyUsedConfigurationKeys != null) {
			// For reporting, the used-key set receives every consumer key plus all required and
			// ignored keys, whether or not any configuration defines them.
			this.actuallyUsedConfigurationKeys.addAll(keyedFieldReferences
					.keySet());
			this.actuallyUsedConfigurationKeys.addAll(requiredKeys);
			this.actuallyUsedConfigurationKeys.addAll(ignoredKeys);
		}

		// fill-in the set of actually used property keys
		if (this.actuallyUsedPropertyKeys != null) {
			// Property keys come only from @PropertyConsumer annotations on the same consumer
			// classes.
			populatePropertyConsumers(this.configurationConsumers, this.actuallyUsedPropertyKeys, configurationUsage);
		}
		
		// gather all keyScope references
		SortedMap<String, KeyScopeConsumption> keyScopeConsumption = populateAllKeyScopeConsumption(configurationUsage);

		// process each configuration entity collecting specific sets of
		// configuration
		MConfiguration defaultConfiguration = null;
		Map<String, MConfiguration> localeConfigurations = new HashMap<String, MConfiguration>();
		Map<MConfiguration, SortedMap<String, Set<MKeyedValue>>> unscopedValues = new HashMap<MConfiguration, SortedMap<String, Set<MKeyedValue>>>();
		// First pass builds indexes: the last global configuration becomes the default, and locale
		// configurations are keyed by locale string, so a repeated locale replaces the earlier
		// one. Configurations without applicability are skipped here.
		for (MConfiguration configuration : configurations) {
			MApplicability applicability = configuration.getApplicability();
			if (applicability == null) {
				continue;
			}
			if (applicability.isGlobal()) {
				defaultConfiguration = configuration;
			} else if (applicability.isLocale()) {
				localeConfigurations.put(
						applicability.getLocale().getLocaleString(),
						configuration);
			}
			unscopedValues.put(configuration,
					configuration.getAllUnscopedKeyedValues());
		}

		// iterate over all possible configurations
		for (MConfiguration configuration : configurations) {
			// Each configuration gets its own child status, labelled "Global", "Locale [x]" or
			// "Unknown Configuration".
			String configDescription = "Unknown Configuration";
			if (configuration.isGlobal()) {
				configDescription = "Global";
			} else if (configuration.isLocale()) {
				configDescription = "Locale ["
						+ configuration.getLocaleString() + "]";
			}
			MultiStatus localeConfiguration = multi(configDescription);
			configurationUsage.add(localeConfiguration);

			// gather all the values
			SortedMap<String, Set<MKeyedValue>> localeValues = unscopedValues
					.get(configuration);
			// Configurations skipped in the first pass have no cached values, so theirs are
			// computed here.
			if (localeValues == null) {
				localeValues = configuration.getAllUnscopedKeyedValues();
			}
			
			// gather all the unspecialized keys specifically populated by configurations
			SortedSet<String> unneededConfigurationKeys = new TreeSet<String>();
			// Candidate unneeded keys are those with at least one value from a non-default
			// provider. Keys that only the runtime defaults supply are never reported as unneeded.
			for (Map.Entry<String, Set<MKeyedValue>> entry : localeValues.entrySet()) {
				boolean isNeeded = false;
				for (MKeyedValue keydValue : entry.getValue()) {
					if (!keydValue.getProvider().isDefault()) {
						isNeeded = true;
						break;
					}
				}
				if (isNeeded) {
					unneededConfigurationKeys.add(entry.getKey());
				}
			}
			
			// ensure all needed unspecialized keyed values were gathered
			for (String key : keyedFieldReferences.keySet()) {
				Field field = keyedFieldReferences.get(key);
				Class<?> keyClass = field.getType();
				// getAnnotation cannot return null here, because populateConfigurationConsumerKeys
				// stores only fields that carry @KeyMeta.
				boolean required = (field.getAnnotation(KeyMeta.class))
						.required();

				// gather all configuration values for the locale and default
				// global locale
				Set<MKeyedValue> list = localeValues.get(key);
				int valuesFound = list == null ? 0 : list.size();

				if (valuesFound == 0 && required) {
					// A required key missing from the global configuration is an error if no
					// locale defines it. For example, if only "de" and "fr" define it, this is a
					// warning listing "de, fr" instead.
					if (configuration.isGlobal()) {
						Set<String> localesDeclared = getLocaleStringsForKey(
								key, localeConfigurations);
						if (localesDeclared.isEmpty()) {
							error(localeConfiguration,
									"[{0}] is required", key);
						} else {
							warning(localeConfiguration,
									"[{0}] is not defined globally but is in the following locales [{1}]",
									key, getString(localesDeclared));
						}
					} else if (configuration.isLocale()) {
						// In a locale configuration a missing key is an error only when the global
						// configuration also lacks it. A text key that exists only globally gives
						// a warning, since it is not translated for that locale.
						Set<MKeyedValue> defaults = defaultConfiguration
								.getUnscopedKeyedValues(key);
						if (defaults.isEmpty()) {
							error(localeConfiguration, "[{0}] is required",
									key);
						} else if (TextKey.class
								.isAssignableFrom(keyClass)) {
							warning(localeConfiguration,
									"[{0}] is defined globally but not for [{1}]",
									key, configuration.getLocaleString());
						}
					}
				}

				// With a single value, its element type must equal the field's key type. For
				// example, a TextKey field configured through <boolean> reports "defined as
				// [boolean] but must be [text]".
				if (valuesFound == 1) {
					MKeyedValue listed = list.iterator().next();
					if (!keyClass.equals(listed.getAnnotationClass())) {
						error(localeConfiguration,
								"[{0}] is defined as [{1}] but must be [{2}]",
								key,
								getElementForKeyClass(listed
										.getAnnotationClass()),
								getElementForKeyClass(keyClass));
					}
				}

				// Several values for one key in one configuration are an error, and the message
				// includes the count.
				if (valuesFound > 1) {
					error(localeConfiguration,
							"[{0}] is defined {1} times", key, valuesFound);
				}
				
				// Every consumer key leaves the unneeded candidates, even when it was missing or
				// mistyped above.
				unneededConfigurationKeys.remove(key);
			}

			// ensure all the required key values were gathered
			for (String requiredKey : requiredKeys) {
				Set<MKeyedValue> list = localeValues.get(requiredKey);
				int valuesFound = list == null ? 0 : list.size();

				if (valuesFound == 0) {
					if (configuration.isGlobal()) {
						Set<String> localesDeclared = getLocaleStringsForKey(
								requiredKey, localeConfigurations);
						if (localesDeclared.isEmpty()) {
							error(localeConfiguration,
									"[{0}] is required", requiredKey);
						} else {
							warning(localeConfiguration,
									"[{0}] is not defined globally but is in the following locales [{1}]",
									requiredKey, getString(localesDeclared));
						}
					} else if (configuration.isLocale()) {
						Set<MKeyedValue> defaults = defaultConfiguration
								.getUnscopedKeyedValues(requiredKey);
						if (defaults.isEmpty()) {
							error(localeConfiguration, "[{0}] is required",
									requiredKey);
						}
					}
				}

				if (valuesFound > 1) {
					error(localeConfiguration,
							"[{0}] is defined {1} times", requiredKey,
							valuesFound);
				}

				unneededConfigurationKeys.remove(requiredKey);
			}

			// ignore any identified "ignore" keys
			unneededConfigurationKeys.removeAll(ignoredKeys);

			// ensure any keys needed by the container are included in unneeded
			// set
			Set<String> runtimeKeys = new TreeSet<String>();
			// Step names can be runtime key references too, so every step of every sequence is
			// scanned.
			for (MSequence sequence : xml.getSequences()) {
				for (MStep step : sequence.getSteps()) {
					addKeyIfNeeded(runtimeKeys, step.getName());
				}
			}
			MRuntimeSettings runtimeSettings = null;
			MInstallProfile installProfile = null;
			MInstallExternalLineup externalLineup = null;
			Set<MOptionalSoftware> optionalSoftware = new HashSet<MOptionalSoftware>();
			MIUDisplayCategories iuDisplayCategories = null;
			MAvailableProfiles availableProfiles = null;
			// Definitions keep the profile and external lineup under getInstallDefinition and can
			// hold several optional-software blocks, while an instance holds at most one.
			if (xml instanceof MInstallerDefinition) {
				MInstallerDefinition defn = (MInstallerDefinition) xml;
				runtimeSettings = defn.getRuntimeSettings();
				installProfile = defn.getInstallDefinition().getProfile();
				optionalSoftware.addAll(defn.getOptionalSoftware());
				iuDisplayCategories = defn.getIuDisplayCategories();
				externalLineup = defn.getInstallDefinition().getExternalLineup();
				availableProfiles = defn.getAvailableProfiles();
			} else if (xml instanceof MInstallerInstance) {
				MInstallerInstance instance = (MInstallerInstance) xml;
				runtimeSettings = instance.getRuntimeSettings();
				installProfile = instance.getProfile();
				externalLineup = instance.getExternalLineup();
				if (instance.getOptionalSoftware() != null) {
					optionalSoftware.add(instance.getOptionalSoftware());
				}
				iuDisplayCategories = instance.getIuDisplayCategories();
				availableProfiles = instance.getAvailableProfiles();
			}
			if (runtimeSettings != null) {
				if (runtimeSettings.getInstallDirectory() != null) {
					addKeyIfNeeded(runtimeKeys, runtimeSettings
							.getInstallDirectory().getValue());
				}
				if (runtimeSettings.getLocator() != null) {
					addKeyIfNeeded(runtimeKeys, runtimeSettings.getLocator()
							.getValue());
				}
				if (runtimeSettings.getShortcutGroup() != null) {
					addKeyIfNeeded(runtimeKeys, runtimeSettings.getShortcutGroup().getValue());
				}
				if (runtimeSettings.getUninstallShortcutGroup() != null) {
					addKeyIfNeeded(runtimeKeys, runtimeSettings.getUninstallShortcutGroup().getValue());
				}
			}
			if (installProfile != null) {
				if (installProfile.getBlueprint() != null
						&& installProfile.getBlueprint()
								.hasBlueprintFromInstaller()) {
					MBlueprintFromInstaller blueprint = installProfile
							.getBlueprint().getBlueprintFromInstaller();
					addKeyIfNeeded(runtimeKeys, blueprint.getTitle());
					if (blueprint.getPrimaryShortcut() != null) {
						addKeysFromPrimaryShortcut(runtimeKeys,
								blueprint.getPrimaryShortcut());
					}
					if (blueprint.getShortcuts() != null) {
						for (MShortcut shortcut : blueprint.getShortcuts()) {
							addKeysFromShortcut(runtimeKeys, shortcut);
						}
					}
				}
				if (installProfile.getBlueprint() != null
						&& installProfile.getBlueprint()
								.hasBlueprintFromCatalog()) {
					MBlueprintFromCatalog blueprint = installProfile
							.getBlueprint().getBlueprintFromCatalog();
					if (blueprint.getPrimaryShortcut() != null) {
						addKeysFromPrimaryShortcut(runtimeKeys,
								blueprint.getPrimaryShortcut());
					}
					if (blueprint.getShortcuts() != null) {
						for (MShortcut shortcut : blueprint.getShortcuts()) {
							addKeysFromShortcut(runtimeKeys, shortcut);
						}
					}
				}
				if (installProfile.hasUninstaller() && installProfile.getUninstaller().getShortcut() != null) {
					addKeyIfNeeded(runtimeKeys, installProfile.getUninstaller().getName());
					addKeysFromShortcut(runtimeKeys, installProfile.getUninstaller().getShortcut());
				}
				if (installProfile.getProfileSettings() != null && 
						installProfile.getProfileSettings().getWorkspace() != null) {
					addKeyIfNeeded(runtimeKeys, installProfile.getProfileSettings().getWorkspace().getValue());
				}
			}
			if (externalLineup != null && externalLineup.getUninstaller() != null && externalLineup.getUninstaller().getShortcut() != null) {
				addKeyIfNeeded(runtimeKeys, externalLineup.getUninstaller().getName());
				addKeysFromShortcut(runtimeKeys, externalLineup.getUninstaller().getShortcut());				
			}
			for (MOptionalSoftware software : optionalSoftware) {
				if (software.getPresets() != null) {
					for (MPreset preset : software.getPresets()) {
						addKeysFromPreset(runtimeKeys, preset);
					}
				}
				if (software.getCategories() != null) {
					for (MCategory category : software.getCategories()) {
						addKeysFromCategory(runtimeKeys, category);
					}
				}
			}
			if (iuDisplayCategories != null && iuDisplayCategories.getDisplayCategories() != null) {
				for (MDisplayCategory displayCategory: iuDisplayCategories.getDisplayCategories()) {
					addKeysFromDisplayCategory(runtimeKeys, displayCategory);
				}
			}
			if (availableProfiles != null && availableProfiles.getEclipseVersions() != null) {
				for (MEclipseVersion eclipseVersion: availableProfiles.getEclipseVersions()) {
					if (eclipseVersion.getPulseProfiles() != null) {
						for (MPulseProfile pulseProfile: eclipseVersion.getPulseProfiles()) {
							addKeysFromPulseProfile(runtimeKeys, pulseProfile);
						}
					}
				}
			}
			// Each runtime key leaves the unneeded candidates and must resolve like a
			// caller-required key, either in this configuration or through the global or locale
			// rules.
			for (String key : runtimeKeys) {
				unneededConfigurationKeys.remove(key);
				Set<MKeyedValue> list = localeValues.get(key);
				int valuesFound = list == null ? 0 : list.size();
				if (valuesFound == 0) {
					if (configuration.isGlobal()) {
						Set<String> localesDeclared = getLocaleStringsForKey(
								key, localeConfigurations);
						if (localesDeclared.isEmpty()) {
							error(localeConfiguration, "[{0}] is required",
									key);
						} else {
							warning(localeConfiguration,
									"[{0}] is not defined globally but is in the following locales [{1}]",
									key, getString(localesDeclared));
						}
					} else if (configuration.isLocale()) {
						Set<MKeyedValue> defaults = defaultConfiguration
								.getUnscopedKeyedValues(key);
						if (defaults.isEmpty()) {
							error(localeConfiguration, "[{0}] is required",
									key);
						}
					}
				}
			}
			if (this.actuallyUsedConfigurationKeys != null) {
				this.actuallyUsedConfigurationKeys.addAll(runtimeKeys);
			}
			
			// remove any configurations used by the extra consumers (modules, etc)
			if (!unneededConfigurationKeys.isEmpty()) {
				Set<String> ignoredKeyedValues = populateConfigurationConsumerKeys(this.extraConfigurationConsumers, new MultiStatus("com.privavik.pulse.installer.validation", IStatus.OK, "Ignored", null)).keySet();
				unneededConfigurationKeys.removeAll(ignoredKeyedValues);
			
				// report all remaining unneeded configuration keys
				if (!unneededConfigurationKeys.isEmpty()) {
					// One warning per configuration lists every remaining unneeded key,
					// comma-separated in sorted order.
					warning(localeConfiguration,
							"Unneeded configuration keys found; unneeded keys are [{0}]",
							getString(unneededConfigurationKeys));
				}
			}
			
			// now validate all scoped keys
			SortedMap<String, Set<MKeyedValue>> scopedValues = configuration
					.getAllScopedKeyedValues();
			Set<String> unneededScopes = new HashSet<String>();
			for (Map.Entry<String, Set<MKeyedValue>> entry : scopedValues
					.entrySet()) {
				SortedSet<String> errorReportedScopes = new TreeSet<String>();
				Field field = keyedFieldReferences.get(entry.getKey());
				if (field == null) {
					boolean isNeeded = false;
					for (MKeyedValue keydValue : entry.getValue()) {
						if (!keydValue.getProvider().isDefault()) {
							isNeeded = true;
							break;
						}
					}
					if (isNeeded) {
						// there is no currently available key consumed but the
						// configuration declares the key
						errorReportedScopes.add(entry.getKey());
					}
				} else {
					Class<?> keyClass = field.getType();
					// Values for a consumed key are regrouped by scope, and each scope is checked
					// for a single value of the right element type. For example, two values in
					// scope "a" give "[key scope:a] is defined 2 times".
					SortedMap<String, Set<MKeyedValue>> scopeValues = getValuesByScope(scopedValues
							.get(entry.getKey()));
					for (String scope : scopeValues.keySet()) {
						Set<MKeyedValue> list = scopeValues.get(scope);
						if (list.size() == 1) {
							MKeyedValue listedKey = list.iterator().next();
							if (!keyClass.equals(listedKey.getAnnotationClass())) {
								error(localeConfiguration,
										"[{0} scope:{1}] is defined as [{2}] but must be [{3}]",
										entry.getKey(),
										scope,
										getElementForKeyClass(listedKey
												.getAnnotationClass()),
										getElementForKeyClass(keyClass));
							}
						}
						if (list.size() > 1) {
							error(localeConfiguration,
									"[{0} scope:{1}] is defined {2} times",
									entry.getKey(), scope, list.size());
						}
						KeyScopeConsumption scopeUsage = keyScopeConsumption.get(scope);
						if (scopeUsage == null) {
							unneededScopes.add(entry.getKey());
						}
					}
				}
				if (!errorReportedScopes.isEmpty()) {
					warning(localeConfiguration,
							"Unneeded configuration keys scopes found for [{0}]; unneeded keys are [{1}]",
							entry.getKey(), getString(errorReportedScopes));
				}
			}
		}

		return configurationUsage;
	}

	/**
	 * Gather the property references used by all consumers
	 */
	private void populatePropertyConsumers(Set<Class<?>> keyConsumers, Set<String> references, MultiStatus status) {
		// A null consumer set adds nothing. Each @PropertyConsumer value array found on a class,
		// its superclasses or its interfaces is added as is.
		if (keyConsumers == null) {
			return;
		}
		for (Class<?> keyConsumer : keyConsumers) {
			Set<PropertyConsumer> containerConsumers = findAllAnnotations(status,
					keyConsumer, PropertyConsumer.class);
			for (PropertyConsumer consumer : containerConsumers) {
				String[] keys = consumer.value();
				if (keys != null) {
					references.addAll(Arrays.asList(keys));
				}
			}
		}
	}

	/**
	 * Gathers all values for a single key by scope
	 */
	private SortedMap<String, Set<MKeyedValue>> getValuesByScope(
			Set<MKeyedValue> flatValues) {
		// A value with several scopes is filed under each of them, so scopes "a" and "b" put it in
		// both sets. TreeSet requires MKeyedValue to be Comparable, and values that compare equal
		// collapse.
		SortedMap<String, Set<MKeyedValue>> values = new TreeMap<String, Set<MKeyedValue>>();
		for (MKeyedValue flatValue : flatValues) {
			String[] scopes = flatValue.getScopesArray();
			for (String scope : scopes) {
				Set<MKeyedValue> scopeValues = values.get(scope);
				if (scopeValues == null) {
					scopeValues = new TreeSet<MKeyedValue>();
					values.put(scope, scopeValues);
				}
				scopeValues.add(flatValue);
			}
		}
		return values;
	}

	/**
	 * Loads keys from primary shortcut
	 */
	private void addKeysFromPrimaryShortcut(Set<String> runtimeKeys,
			MPrimaryShortcut primaryShortcut) {
		// The description and each icon src may be "%" references; plain literals are ignored by
		// addKeyIfNeeded.
		addKeyIfNeeded(runtimeKeys, primaryShortcut.getDescription());
		for (MIcon icon : primaryShortcut.getIcons()) {
			addKeyIfNeeded(runtimeKeys, icon.getSrc());
		}
	}

	/**
	 * Loads keys from shortcut
	 */
	private void addKeysFromShortcut(Set<String> runtimeKeys, MShortcut shortcut) {
		// Shortcut names are also scanned, unlike the primary shortcut, which has no name here.
		addKeyIfNeeded(runtimeKeys, shortcut.getName());
		addKeyIfNeeded(runtimeKeys, shortcut.getDescription());
		for (MIcon icon : shortcut.getIcons()) {
			addKeyIfNeeded(runtimeKeys, icon.getSrc());
		}
	}

	/**
	 * Loads keys from preset
	 */
	private void addKeysFromPreset(Set<String> runtimeKeys, MPreset preset) {
		addKeyIfNeeded(runtimeKeys, preset.getTitle());
		addKeyIfNeeded(runtimeKeys, preset.getDescription());
		addKeyIfNeeded(runtimeKeys, preset.getIcon());
	}

	/**
	 * Loads keys from category
	 */
	private void addKeysFromCategory(Set<String> runtimeKeys, MCategory category) {
		addKeyIfNeeded(runtimeKeys, category.getTitle());
		addKeyIfNeeded(runtimeKeys, category.getDescription());
		addKeyIfNeeded(runtimeKeys, category.getIcon());
	}

	/**
	 * Loads keys from display category
	 */
	private void addKeysFromDisplayCategory(Set<String> runtimeKeys, MDisplayCategory displayCategory) {
		addKeyIfNeeded(runtimeKeys, displayCategory.getTitle());
		addKeyIfNeeded(runtimeKeys, displayCategory.getImage());
		addKeyIfNeeded(runtimeKeys, displayCategory.getVisibilityThreshold());
	}
	
	/**
	 * Loads keys from profile
	 */
	private void addKeysFromPulseProfile(Set<String> runtimeKeys, MPulseProfile pulseProfile) {
		addKeyIfNeeded(runtimeKeys, pulseProfile.getImage());
		addKeyIfNeeded(runtimeKeys, pulseProfile.getTitle());
		addKeyIfNeeded(runtimeKeys, pulseProfile.getDescription());
	}

	/**
	 * Reports a key if it is a runtime key (i.e. starts with %)
	 */
	private void addKeyIfNeeded(Set<String> runtimeKeys, String key) {
		// Null is ignored, and only strings starting with "%" are kept, without that character.
		// For example, "%a.b" adds "a.b", while "a.b" adds nothing.
		if (key == null) {
			return;
		}
		if (key.startsWith("%")) {
			runtimeKeys.add(key.substring(1));
		}
	}

	/**
	 * Provides the definition for a configuration class
	 */
	private String getElementForKeyClass(Class<?> keyClass) {
		// Maps a key annotation type to the XML element name used in messages; any other class
		// reads "unknown element".
		if (BooleanKey.class.equals(keyClass))
			return "boolean";
		if (ImageKey.class.equals(keyClass))
			return "image";
		if (ImageSetKey.class.equals(keyClass))
			return "imageset";
		if (IntegerKey.class.equals(keyClass))
			return "integer";
		if (PathKey.class.equals(keyClass))
			return "path";
		if (RectangleKey.class.equals(keyClass))
			return "rectangle";
		if (TextKey.class.equals(keyClass))
			return "text";
		return "unknown element";
	}

	/**
	 * Collects all locales that declare a key
	 */
	private Set<String> getLocaleStringsForKey(String key,
			Map<String, MConfiguration> localeConfigurations) {
		// Returns the locales whose configuration defines the key unscoped. The set is a HashSet,
		// so the order of locales in messages is not fixed.
		Set<String> locales = new HashSet<String>();
		for (String locale : localeConfigurations.keySet()) {
			MConfiguration configuration = localeConfigurations.get(locale);
			Set<MKeyedValue> keyDefinitions = configuration
					.getUnscopedKeyedValues(key);
			if (!keyDefinitions.isEmpty()) {
				locales.add(locale);
			}
		}
		return locales;
	}

	/**
	 * Makes a string list out of collected key users
	 */
	private String getString(Set<String> referencedKeys) {
		// Joins with ", " in the set's iteration order. For example, {"a","b"} as a sorted set
		// gives "a, b", and an empty set gives "".
		StringBuffer referencedKeysString = new StringBuffer();
		for (String key : referencedKeys) {
			if (referencedKeysString.length() > 0) {
				referencedKeysString.append(", ");
			}
			referencedKeysString.append(key);
		}
		return referencedKeysString.toString();
	}

	/**
	 * Adds an additional item that consumes container-based artifacts
	 */
	private void addConfigurationConsumer(Class<?> keyConsumer) {
		// Created lazily, so a null set means no consumer was ever recorded in this run.
		if (configurationConsumers == null) {
			configurationConsumers = new HashSet<Class<?>>();
		}
		configurationConsumers.add(keyConsumer);
	}

	/**
	 * Adds an additional item that can consume key references -- but they are
	 * ignored and not reported as needed
	 */
	private void addExtraConfigurationConsumer(Class<?> keyConsumer) {
		if (extraConfigurationConsumers == null) {
			extraConfigurationConsumers = new HashSet<Class<?>>();
		}
		extraConfigurationConsumers.add(keyConsumer);
	}

	/**
	 * Gathers the keys consumed by a series of container-based artifacts
	 */
	private SortedMap<String, Field> populateConfigurationConsumerKeys(
			Set<Class<?>> keyConsumers, MultiStatus status) {
		// Class.getFields returns only public fields, including inherited ones, so a non-public
		// @KeyMeta field is never treated as a consumed key.
		SortedMap<String, Field> keys = new TreeMap<String, Field>();
		if (keyConsumers == null) {
			return keys;
		}
		for (Class<?> keyConsumer : keyConsumers) {
			Set<ConfigurationConsumer> containerConsumers = findAllAnnotations(
					status, keyConsumer, ConfigurationConsumer.class);
			for (ConfigurationConsumer consumer : containerConsumers) {
				Class<?>[] configurationClasses = consumer.value();
				for (Class<?> configurationClass : configurationClasses) {
					Field[] fields = configurationClass.getFields();
					for (Field field : fields) {
						KeyMeta keyMeta = field.getAnnotation(KeyMeta.class);
						if (keyMeta != null) {
							keys.put(keyMeta.name(), field);
						}
					}
				}
			}
		}
		return keys;
	}

	/**
	 * Records a consumer of a key scope
	 * 
	 * @param reference
	 *            The reference to a MSequence, MRun or MProcessor
	 */
	private void addKeyScopeConsumer(Object reference) {
		// Records the model object itself, so a sequence, run or processor with a non-empty key
		// scope is counted once per equal object.
		if (keyScopeConsumers == null) {
			keyScopeConsumers = new HashSet<Object>();
		}
		keyScopeConsumers.add(reference);
	}

	/**
	 * Collates all the references to all scopes
	 * 
	 * @param status
	 *            the status object to track any errors that may occur
	 * @return a map of all scope consumption
	 */
	private SortedMap<String, KeyScopeConsumption> populateAllKeyScopeConsumption(
			MultiStatus status) {
		// Groups the recorded consumers by key scope name; consumers whose scope reads as null are
		// skipped.
		SortedMap<String, KeyScopeConsumption> consumption = new TreeMap<String, KeyScopeConsumption>();
		if (keyScopeConsumers == null) {
			return consumption;
		}
		for (Object reference : keyScopeConsumers) {
			String keyScope = getConsumerKeyScope(reference);
			if (keyScope != null) {
				KeyScopeConsumption consumer = consumption.get(keyScope);
				if (consumer == null) {
					consumer = new KeyScopeConsumption(keyScope);
					consumption.put(keyScope, consumer);
				}
				consumer.addConsumer(reference);
			}
		}
		return consumption;
	}

	/**
	 * Returns the key scope used by a sequence, MRun or processor
	 * @param reference the reference pulled from the consumer set
	 * @return the key scope
	 */
	private String getConsumerKeyScope(Object reference) {
		// Only sequences, runs and processors carry key scopes; any other object yields null and
		// is skipped by the caller.
		if (reference instanceof MSequence) {
			MSequence sequence = (MSequence) reference;
			return sequence.getKeyScope();
		}
		if (reference instanceof MRun) {
			MRun action = (MRun) reference;
			return action.getKeyScope();
		}
		if (reference instanceof MProcessor) {
			MProcessor processor = (MProcessor) reference;
			return processor.getKeyScope();
		}
		return null;
	}

	/**
	 * Loads all extensions for the specified ID
	 */
	private SortedMap<String, Class<?>> loadExtensions(MultiStatus status,
			String extensionId, Dictionary<String, String> filterDictionary) {
		// Results are keyed by the element's id in a TreeMap, so a later element with a duplicate
		// id replaces the earlier one.
		SortedMap<String, Class<?>> extensions = new TreeMap<String, Class<?>>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry
				.getConfigurationElementsFor(extensionId);
		for (IConfigurationElement element : elements) {
			IContributor contributor = element.getContributor();
			String filter = element.getAttribute("filter");
			// Elements without a filter attribute always load; filtered ones load only when the
			// filter matches the current dictionary.
			if (filter != null && !matchesFilter(filterDictionary, filter)) {
				continue;
			}
			String className = element.getAttribute("class");
			// The class is loaded through the contributing bundle. Any exception while resolving
			// the bundle or loading the class becomes an error, and the remaining elements are
			// still processed.
			try {
				Bundle bundle = Platform.getBundle(contributor.getName());
				Class<?> clazz = bundle.loadClass(className);
				extensions.put(element.getAttribute("id"), clazz);
			} catch (Exception e) {
				error(status,
						"Unable to find " + className + " from "
								+ contributor.getName(), e);
			}
		}
		return extensions;
	}

	/**
	 * Returns true or false if the filter matches the runtime
	 */
	private boolean matchesFilter(Dictionary<String, String> filterDictionary,
			String filter) {
		// Builds an OSGi filter from the attribute text through Activator's createFilter and
		// matches it against the dictionary.
		return Activator.getDefault().createFilter(filter).match(filterDictionary);
	}

	/**
	 * Loads all contexts and contexts implementors for the specified ID
	 */
	private Set<Class<?>> loadImplementors(MultiStatus status,
			String extensionId) {
		// Unlike loadExtensions, no filter is applied and ids are ignored, so every registered
		// implementor class is returned.
		Set<Class<?>> extensions = new HashSet<Class<?>>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry
				.getConfigurationElementsFor(extensionId);
		for (IConfigurationElement element : elements) {
			IContributor contributor = element.getContributor();
			String className = element.getAttribute("class");
			try {
				Bundle bundle = Platform.getBundle(contributor.getName());
				Class<?> clazz = bundle.loadClass(className);
				extensions.add(clazz);
			} catch (Exception e) {
				error(status,
						"Unable to find " + className + " from "
								+ contributor.getName(), e);
			}
		}
		return extensions;
	}

	/**
	 * Validates a sequence starting from the root
	 */
	private IStatus validateRootSequence(MSequence rootSequence, Class<?> currentContainer) {
		// Two stacks travel through the recursion: visited sequences for cycle detection, and
		// context sets whose top holds the contexts available at the current point.
		Stack<MSequence> sequences = new Stack<MSequence>();
		Stack<SortedSet<Class<?>>> processorContexts = new Stack<SortedSet<Class<?>>>();
		SortedSet<Class<?>> initialContexts = new TreeSet<Class<?>>(
				new ClassComparator());
		processorContexts.push(initialContexts);
		
		// The root is marked used even if it then fails basic checks.
		if (actuallyUsedSequences != null) {
			actuallyUsedSequences.add(rootSequence.getId());
		}

		MultiStatus sequenceStatus = multi("Sequence [{0}]", rootSequence.getId());
		IStatus contextStatus;
		if (currentContainer != null) {
			// The container's own provided contexts are added into initialContexts before the walk
			// starts, so the first runs can consume them.
			contextStatus = this.validateContainerContext(currentContainer, initialContexts);
			if (!contextStatus.isOK()) {
				sequenceStatus.add(contextStatus);
			}
		}
		// Each root gets a fresh stack of run ids, so go-back targets never cross from one root
		// sequence into another.
		IStatus setupStatus = validateNestedSequence(rootSequence, sequences, processorContexts, currentContainer, new Stack<String>());
		if (!setupStatus.isOK()) {
			// merge folds setupStatus's children directly into sequenceStatus instead of nesting
			// one more node.
			sequenceStatus.merge(setupStatus);
		}
		return sequenceStatus;
	}

	/**
	 * Validates the contexts provided by a container
	 */
	private IStatus validateContainerContext(Class<?> currentContainer, SortedSet<Class<?>> initialContexts) {
		MultiStatus containerContextStatus = multi("Container [{0}]", currentContainer.getSimpleName());
		validateContexts(containerContextStatus, currentContainer, initialContexts);
		return containerContextStatus;
	}

	/**
	 * Validates an encountered sequence, recursing as needed
	 */
	private IStatus validateNestedSequence(MSequence currentSequence, Stack<MSequence> sequences, Stack<SortedSet<Class<?>>> processorContexts, Class<?> currentContainer, Stack<String> actionIDs) {
		String sequenceID = currentSequence.getId();
		if (sequenceID == null || sequenceID.length() == 0) {
			return error("A sequence with no id detected");
		}

		if (actuallyUsedSequences != null) {
			actuallyUsedSequences.add(currentSequence.getId());
		}

		// catch circular references
		MultiStatus sequenceStatus = multi("Nested Sequence [{0}]", currentSequence.getId());
		// For a cycle, the sequence is pushed before formatting so the message shows the repeat,
		// for example A, B, A. It is popped again, leaving the stack as the caller had it.
		if (sequences.contains(currentSequence)) {
			sequences.push(currentSequence); // push so it can be popped off
			error(sequenceStatus,
					"Circular reference; sequence stack is {0}", sequences);
			sequences.pop();
			return sequenceStatus;
		}
		sequences.push(currentSequence);

		// find all the actions
		SortedSet<Class<?>> currentProcessorContexts = new TreeSet<Class<?>>(
				new ClassComparator());
		currentProcessorContexts.addAll(processorContexts.peek());
		processorContexts.push(currentProcessorContexts);
		try {
			// step through all the actions recursing as needed
			List<MStep> steps = currentSequence.getSteps();
			if (steps == null || steps.isEmpty()) {
				error(sequenceStatus,
						"At least one step must be supplied in this sequence");
			} else {
				for (MStep step : steps) {
					String stepID = step.getName();
					if (stepID == null || stepID.length() == 0) {
						sequenceStatus.add(error("A step with no name detected"));
					}
					MultiStatus stepStatus = multi("Step [{0}]", stepID);

					List<MRun> actions = step.getRuns();
					if (actions != null && !actions.isEmpty()) {
						for (MRun run : actions) {
							// The run ids stack covers earlier steps and, through copies, the
							// calling sequences. A repeated id is reported but is still pushed and
							// validated.
							if (actionIDs.contains(run.getId())) {
								error(sequenceStatus, "The ID for [{0}] occurs after it is used by another <run> in earlier steps", run.getId());
							}
							actionIDs.add(run.getId());
							IStatus actionStatus = validateAction(run,
									sequences, processorContexts,
									currentContainer, actionIDs);
							if (!actionStatus.isOK()) {
								stepStatus.add(actionStatus);
							}
						}
						
					}
					// Only non-OK step statuses are attached, so clean steps do not show up in the
					// tree.
					if (!stepStatus.isOK()) {
						sequenceStatus.add(stepStatus);
					}
				}
			}
		} finally {
			sequences.pop();
			processorContexts.pop();
		}

		return sequenceStatus;
	}

	/**
	 * Validate an action case
	 */
	private IStatus validateAction(MRun run, Stack<MSequence> sequences, Stack<SortedSet<Class<?>>> processorContexts,
			Class<?> currentContainer, Stack<String> actionIDs) {
		String runID = run.getId();
		if (runID == null || runID.length() == 0) {
			return error("A run with no id detected");
		}

		// find the module for this action
		MultiStatus runStatus = multi("Run [{0}] using [{1}]", runID,
				run.getModule());
		// The module adds its provided contexts into this shared top-of-stack set, so later runs
		// in the same sequence can consume them.
		Set<Class<?>> sequencingContexts = processorContexts.peek();
		Class<?> module = run.getModule() == null ? null : this.modules.get(run.getModule());
		if (module == null) {
			error(runStatus, "Module [{0}] not found; available modules are {1}",
					run.getModule(), this.modules.keySet());
		} else {
			addConfigurationConsumer(module);
			IStatus moduleStatus = validateModule(module, sequencingContexts,
					currentContainer);
			if (!moduleStatus.isOK()) {
				runStatus.add(moduleStatus);
			}
		}

		// check any processors, recursing as needed
		Set<String> implementedOnActions = new HashSet<String>();
		// availableOnActions holds every declared <on> id, and the annotation checks move consumed
		// ids into implementedOnActions. Whatever remains unconsumed is reported at the end.
		Map<String, MOnRedirect> availableOnActions = new TreeMap<String, MOnRedirect>();
		SortedSet<MOnRedirect> onActions = run.getOnRedirects();
		if (onActions != null) {
			for (MOnRedirect onAction : onActions) {
				availableOnActions.put(onAction.getId(), onAction);
			}
		}
		// Processors are checked before redirects, and they may add their own <on> ids to the
		// shared map.
		validateProcessors(runStatus, sequences, processorContexts,
				currentContainer, sequencingContexts, run.getProcessors(),
				implementedOnActions, availableOnActions, actionIDs);

		// check any on-actions
		if (onActions != null) {
			validateRedirects(runStatus, onActions, sequences,
					processorContexts, currentContainer, implementedOnActions,
					availableOnActions, actionIDs);
		}

		// validate declared actions
		if (module != null) {
			// Module-declared on-ids, branches and cancel handling are checked only when the
			// module class resolved.
			validateModuleOns(runStatus, sequences, processorContexts,
					currentContainer, module, actionIDs, implementedOnActions,
					availableOnActions);
			validateBranches(runStatus, module, implementedOnActions,
					availableOnActions);
			validateOnCancel(runStatus, module, implementedOnActions,
					availableOnActions);
		}

		// check the on-actions used
		availableOnActions.keySet().removeAll(implementedOnActions);
		if (!availableOnActions.isEmpty()) {
			error(runStatus,
					"Unneeded <on> declarations; unrecognized ids are {0}",
					availableOnActions.keySet());
		}

		return runStatus;
	}

	/**
	 * Confirms that a module not declaring @CloseWithoutCancel handles cancel
	 * with a branch
	 */
	protected void validateOnCancel(MultiStatus status,
			Class<?> module, Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions) {
		// A module without @CloseWithoutCancel anywhere in its hierarchy must handle "cancel" with
		// a BRANCH action.
		Set<CloseWithoutCancel> closeWithoutCancels = findAllAnnotations(status, module, CloseWithoutCancel.class);
		if (closeWithoutCancels.isEmpty()) {
			// onCancel required
			MOnRedirect redirect = availableOnActions.get("cancel");
			if (redirect == null) {
				error(status,
						"On [cancel] is required by [{0}] but not handled (or should declare @CloseWithoutCancel)",
						module.getSimpleName());
			} else {
				if (redirect.getActionType() != MOnActionType.BRANCH) {
					error(status,
							"On [cancel] is declared with action type [{0}] but [branch] was expected",
							redirect.getAction());
				}
			}
			// "cancel" is marked as consumed even when it is missing or mistyped, so it is not
			// also reported as unneeded.
			implementedOnActions.add("cancel");
		}
	}

	/**
	 * Confirms that any branches called for are provided
	 */
	private void validateBranches(MultiStatus status, Class<?> module,
			Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions) {
		// Each branch class's @BranchID gives the <on> id. A required id must be declared, and
		// both required and optional ones must use the BRANCH action type.
		for (Branches branches : findAllAnnotations(status, module, Branches.class)) {
			if (branches.required() != null) {
				for (Class<? extends IBranch> branch : branches.required()) {
					String onID = findOnIdentifierForBranch(status, branch);
					if (onID != null) {
						MOnRedirect redirect = availableOnActions.get(onID);
						if (redirect == null) {
							// This message binds the branch class, not the on-id, in slot {0}.
							error(status,
									"On [{0}] is required by [{1}] but not handled",
									branch, module.getSimpleName());
						} else {
							if (redirect.getActionType() != MOnActionType.BRANCH) {
								error(status,
										"On [{0}] is declared with action type [{1}] but [branch] was expected",
										onID, redirect.getAction());
							}
							implementedOnActions.add(onID);
						}
					}
				}
			}
			if (branches.optional() != null) {
				for (Class<? extends IBranch> branch : branches.optional()) {
					String onID = findOnIdentifierForBranch(status, branch);
					if (onID != null) {
						MOnRedirect redirect = availableOnActions.get(onID);
						if (redirect != null) {
							if (redirect.getActionType() != MOnActionType.BRANCH) {
								error(status,
										"On [{0}] is declared with action type [{1}] but [branch] was expected",
										onID, redirect.getAction());
							}
						}
						// An optional branch id is marked consumed whether or not the run declares
						// it.
						implementedOnActions.add(onID);
					}
				}
			}
		}
	}

	/**
	 * Gets the id associated with a branch. Only a single BranchID annotation
	 * is allowed
	 */
	private String findOnIdentifierForBranch(MultiStatus status,
			Class<? extends IBranch> branch) {
		// Annotations are gathered over the class hierarchy into a set. Equal @BranchID
		// annotations found on both a class and its supertype therefore count once, and only
		// differing values trigger the "only one" error.
		Set<BranchID> ids = findAllAnnotations(status, branch,
				BranchID.class);
		if (ids.isEmpty()) {
			error(status, "No BranchID declared on [{0}]", branch.getName());
			return null;
		}
		if (ids.size() > 1) {
			error(status, "Only one BranchID can be declared on [{0}]",
					branch.getName());
			return null;
		}
		BranchID id = ids.iterator().next();
		return id.value();
	}

	/**
	 * Validates all the actions declared on processors
	 */
	private void validateProcessorOns(MultiStatus status,
			Stack<MSequence> sequences,
			Stack<SortedSet<Class<?>>> processorContexts, Class<?> currentContainer,
			Class<?> processor, Stack<String> actionIDs,
			Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions) {
		// Unlike modules, processor-declared ids are checked only for presence; their action type
		// and processors are not examined.
		for (ProcessorOn processorOn : findAllAnnotations(status, processor, ProcessorOn.class)) {
			if (processorOn.required() != null) {
				for (String id : processorOn.required()) {
					MOnRedirect redirect = availableOnActions.get(id);
					if (redirect == null) {
						error(status,
								"On [{0}] is required by [{1}] but not handled",
								id, processor.getSimpleName());
					} else {
						implementedOnActions.add(id);
					}
				}
			}
			if (processorOn.optional() != null) {
				for (String id : processorOn.optional()) {
					MOnRedirect redirect = availableOnActions.get(id);
					if (redirect != null) {
						implementedOnActions.add(id);
					}
				}
			}
		}
	}

	/**
	 * Validates all the actions declared on modules
	 */
	private void validateModuleOns(MultiStatus status,
			Stack<MSequence> sequences,
			Stack<SortedSet<Class<?>>> processorContexts, Class<?> currentContainer,
			Class<?> module, Stack<String> actionIDs,
			Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions) {
		// Each @ModuleOn id that is present goes through validateOnRedirect, which expects goto or
		// go-back. A required id that is missing is an error.
		for (ModuleOn moduleOn : findAllAnnotations(status, module, ModuleOn.class)) {
			if (moduleOn.required() != null) {
				for (String id : moduleOn.required()) {
					MOnRedirect redirect = availableOnActions.get(id);
					if (redirect == null) {
						error(status,
								"On [{0}] is required by [{1}] but not handled",
								id, module.getSimpleName());
					} else {
						MultiStatus onStatus = multi("On [{0}]", id);

						// verify the action type of the redirect
						validateOnRedirect(onStatus, sequences, processorContexts, currentContainer, actionIDs,
								implementedOnActions, availableOnActions, id,
								redirect);

						if (!onStatus.isOK()) {
							status.add(onStatus);
						}
					}
				}
			}
			if (moduleOn.optional() != null) {
				for (String id : moduleOn.optional()) {
					MOnRedirect redirect = availableOnActions.get(id);
					if (redirect != null) {
						MultiStatus onStatus = multi("On [{0}]", id);

						// verify the action type of the redirect
						validateOnRedirect(onStatus, sequences,
								processorContexts, currentContainer, actionIDs,
								implementedOnActions, availableOnActions, id,
								redirect);

						if (!onStatus.isOK()) {
							status.add(onStatus);
						}
					}
				}
			}
		}
	}

	/**
	 * Performs the detailed validation of <on> actions
	 */
	protected void validateOnRedirect(MultiStatus status,
			Stack<MSequence> sequences,
			Stack<SortedSet<Class<?>>> processorContexts, Class<?> currentContainer,
			Stack<String> actionIDs, Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions, String id,
			MOnRedirect redirect) {
		// A module's <on> must be GOTO or GO_BACK. For example, a BRANCH action here is reported,
		// and a GO_BACK additionally needs to= naming a known run id.
		if (redirect.getActionType() != MOnActionType.GOTO
				&& redirect.getActionType() != MOnActionType.GO_BACK) {
			error(status,
					"On [{0}] is declared with action type [{1}] but [goto|go-back] was expected",
					id, redirect.getAction());
		} else if (redirect.getActionType() == MOnActionType.GO_BACK) {
			if (redirect.getTo() == null) {
				error(status,
						"On [{0}] is declared with action type [go-back] but to= must also be supplied",
						id);
			} else {
				// The go-back target must be on the run-id stack, which holds earlier runs, the
				// current run and those of calling sequences.
				if (!actionIDs.contains(redirect.getTo())) {
					error(status,
							"On [{0}] is declared with action type [go-back] referencing [{1}] but that ID is not defined; available are {2}",
							id, redirect.getTo(), actionIDs);
				}
			}
		}
		implementedOnActions.add(id);

		// Processors on the redirect are validated against the current contexts. Any on-ids they
		// introduce but do not consume are reported here, found by comparing with the pre-call
		// snapshot of declared ids.
		if (redirect.getProcessors() != null) {
			Set<Class<?>> processorContext = processorContexts.peek();
			Set<String> processorImplementedOnActions = new HashSet<String>();
			Set<String> oldActions = new HashSet<String>(availableOnActions.keySet());
			validateProcessors(status, sequences, processorContexts, currentContainer, processorContext,
					redirect.getProcessors(), processorImplementedOnActions,
					availableOnActions, actionIDs);

			implementedOnActions.addAll(processorImplementedOnActions);
			Set<String> unverifiedOnActions = new TreeSet<String>(availableOnActions.keySet());
			unverifiedOnActions.removeAll(processorImplementedOnActions);
			unverifiedOnActions.removeAll(oldActions);
			if (!unverifiedOnActions.isEmpty()) {
				error(status,
						"Unneeded <on> declarations; unrecognized ids are {0}",
						unverifiedOnActions);
			}
		}
	}

	/**
	 * Validates all the actions on an action declaration
	 */
	private void validateRedirects(MultiStatus status,
			SortedSet<MOnRedirect> onRedirects, Stack<MSequence> sequences,
			Stack<SortedSet<Class<?>>> processorContexts, Class<?> currentContainer,
			Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions, Stack<String> actionIDs) {
		if (onRedirects == null) {
			return;
		}
		for (MOnRedirect onAction : onRedirects) {
			// Every redirect is registered as declared before its type is examined, so unconsumed
			// ones are later reported as unneeded.
			availableOnActions.put(onAction.getId(), onAction);
			// A go-back returns to an earlier run rather than entering a sequence, so there is
			// nothing to recurse into; the same holds for a return-to-caller.
			if (onAction.getActionType() == MOnActionType.GO_BACK
					|| onAction.getActionType() == MOnActionType.RETURN_TO_CALLER) {
				continue;
			}

			// Any other action type names a target sequence, which must exist in the merged model.
			MSequence redirectSequence = installerXML.getSequenceByID(onAction.getSequence());
			if (redirectSequence == null) {
				error(status,
						"On [{0}]''s Sequence [{1}] not found; available sequences are [{2}]",
						onAction.getId(), onAction.getSequence(),
						getAvailableSequenceIDs());
			} else {
				MultiStatus redirectStatus = multi("On [{0}] Sequence [{1}]",
						onAction.getId(), onAction.getSequence());

				// Contexts provided by the redirect's processors are pushed in a new set, so only
				// the target sequence sees them.
				SortedSet<Class<?>> redirectContexts = new TreeSet<Class<?>>(
						new ClassComparator());
				redirectContexts.addAll(processorContexts.peek());
				processorContexts.push(redirectContexts);
				try {
					// validate on-processors
					validateProcessors(redirectStatus, sequences,
							processorContexts, currentContainer, redirectContexts,
							onAction.getProcessors(), implementedOnActions,
							availableOnActions, actionIDs);
					
					// copy the stack of run IDs for the nested sequence
					Stack<String> newActionIDs = new Stack<String>();
					// The target sequence gets a copy of the run ids, so it can go back to earlier
					// runs, but its own ids do not leak back into the caller's stack.
					newActionIDs.addAll(actionIDs);

					// validate sub-action
					IStatus redirectSequenceStatus = validateNestedSequence(redirectSequence, sequences, processorContexts, currentContainer, newActionIDs);
					if (!redirectSequenceStatus.isOK()) {
						redirectStatus.add(redirectSequenceStatus);
					}
				} finally {
					processorContexts.pop();
				}

				if (!redirectStatus.isOK()) {
					status.add(redirectStatus);
				}
			}
		}
	}

	/**
	 * Validates a series of processors
	 */
	private void validateProcessors(MultiStatus status,
			Stack<MSequence> sequences,
			Stack<SortedSet<Class<?>>> processorContexts, Class<?> container,
			Set<Class<?>> sequencingContexts, List<MProcessor> processors,
			Set<String> implementedOnActions,
			Map<String, MOnRedirect> availableOnActions, Stack<String> actionIDs) {
		if (processors == null) {
			return;
		}
		for (MProcessor processor : processors) {
			// An unknown processor id is reported with the available ids. A known one becomes a
			// configuration consumer and is fully checked.
			Class<?> priorityProcessor = this.processors.get(processor.getId());
			if (priorityProcessor == null) {
				error(status,
						"Processor [{0}] not found; available processors are {1}",
						processor.getId(), this.processors.keySet());
			} else {
				addConfigurationConsumer(priorityProcessor);
				MultiStatus processorError = multi("Processor [{0}]",
						processor.getId());

				// validate all contexts needed with all contexts provided
				validateProcessorContexts(processorError, priorityProcessor, sequencingContexts);

				// validate the call-backs
				validateRedirects(processorError, processor.getOnRedirects(), sequences, processorContexts, container,
						implementedOnActions, availableOnActions, actionIDs);

				// validate action-on
				validateProcessorOns(processorError, sequences,
						processorContexts, container, priorityProcessor,
						actionIDs, implementedOnActions, availableOnActions);
				
				// validate required branches
				validateBranches(processorError, priorityProcessor, implementedOnActions, availableOnActions);
				
				// Only non-OK processor statuses are attached to the parent.
				if (!processorError.isOK()) {
					status.add(processorError);
				}
			}
		}
	}

	/**
	 * Validates that a module is executable in the current context
	 */
	private IStatus validateModule(Class<?> module, Set<Class<?>> currentContexts, Class<?> currentContainer) {
		MultiStatus moduleStatus = multi("Module [{0}]", module.getSimpleName());
		// Container compatibility is checked only when a container is active. A missing
		// @ContainerConsumer is a warning, and a declared type that is not a supertype of the
		// active container is an error.
		if (currentContainer != null) {
			Set<ContainerConsumer> containerConsumers = findAllAnnotations(moduleStatus, module, ContainerConsumer.class);
			if (containerConsumers == null || containerConsumers.isEmpty()) {
				warning(moduleStatus,
						"Should declare @ContainerConsumer to indicate type container needed");
			} else {
				for (ContainerConsumer consumer : containerConsumers) {
					if (consumer != null && consumer.value() != null) {
						if (!consumer.value().isAssignableFrom(currentContainer)) {
							error(moduleStatus,
									"Consumes container [{0}] however available implementation is [{1}]",
									consumer.value().getSimpleName(),
									currentContainer.getSimpleName());
						}
					}
				}
			}
		}
		
		// The module's provided contexts are added into currentContexts here, which is the
		// sequence's shared set.
		validateContexts(moduleStatus, module, currentContexts);
		return moduleStatus;
	}

	/**
	 * Confirms that all contexts needed by a consumer are available
	 * 
	 * @param status
	 *            the MultiStatus instance to add any location specific errors
	 * @param contextConsumer
	 *            the class that needs the contexts
	 * @param currentContexts
	 *            the set of available contexts, updated with any that are
	 *            added by this consumer
	 */
	private void validateContexts(MultiStatus status, Class<?> contextConsumer, Set<Class<?>> currentContexts) {
		// The consumer itself is recorded, so keys from its @ConfigurationConsumer count as
		// needed.
		addConfigurationConsumer(contextConsumer);
		try {
			// find all contexts recursively needed
			Set<Class<?>> contextsChecked = new HashSet<Class<?>>();
			// The work list starts with the consumer's @ContextConsumer types, including those
			// declared on superclasses and interfaces.
			Set<Class<?>> contextsToValidate = findAllTypedContexts(status,
					contextConsumer, ContextConsumer.class);
			Set<Class<?>> contextsProvided = new HashSet<Class<?>>();

			// dig deep through all the providers, consumers, and implementors
			// reporting as needed until all are seen
			Set<Class<?>> branchClasses = new HashSet<Class<?>>();
			// Contexts provided by any branch class the consumer declares are exempt from the
			// availability error below.
			Set<Branches> branchAnnotations = findAllAnnotations(status,
					contextConsumer, Branches.class);
			for (Branches branches : branchAnnotations) {
				branchClasses.addAll(Arrays.asList(branches.required()));
				branchClasses.addAll(Arrays.asList(branches.optional()));
			}

			Set<Class<?>> contextProviders = new HashSet<Class<?>>();
			for (Class<?> branchClass : branchClasses) {
				Set<Class<?>> branchContexts = findAllTypedContexts(status,
						branchClass, ContextProvider.class);
				contextProviders.addAll(branchContexts);
			}

			// Each context is handled once. Its provided contexts are collected, its
			// implementation is queued so the implementation's own needs are checked, and the
			// consumer's contexts are re-queued but skipped as already checked.
			while (!contextsToValidate.isEmpty()) {
				Class<?> context = contextsToValidate.iterator().next();
				addConfigurationConsumer(context);
				contextsToValidate.remove(context);
				if (contextsChecked.contains(context)) {
					continue;
				}
				contextsChecked.add(context);

				// add those provided by the context
				Set<Class<?>> providers = findAllTypedContexts(status, context,
						ContextProvider.class);
				contextsProvided.addAll(providers);

				// queue the implementation of the context
				Class<?> contextImpl = findMatchingContextImpl(context, status);
				if (contextImpl != null) {
					contextsToValidate.add(contextImpl);
				}

				// re-queue the contexts declared by the consumer
				Set<Class<?>> contextConsumerList = findAllTypedContexts(
						status, contextConsumer, ContextConsumer.class);
				contextsToValidate.addAll(contextConsumerList);

				// report interface, module and processor contexts that are
				// neither provided by a branch nor available
				if (!contextProviders.contains(context)
						&& (context.isInterface()
								|| Module.class.isAssignableFrom(context) || (Processor.class
									.isAssignableFrom(context)))
						&& (!currentContexts.contains(context))
						&& (!isImpliedAvailable(status, context, currentContexts))) {
					error(status, "Context [{0}] for [{1}] not available; currently available contexts {2}",
							context.getSimpleName(),
							contextConsumer.getSimpleName(),
							getSimpleNamesForTypes(currentContexts));
				}
			}
			// Provisions become available only after all needs are checked, so they serve later
			// consumers sharing this set rather than this consumer's own needs.
			currentContexts.addAll(contextsProvided);

			// add all contexts declared by the current list -- especially any
			// declared by context implementors
			Set<Class<?>> contextsProcessed = new HashSet<Class<?>>();
			Set<Class<?>> contextsProvisioned = new HashSet<Class<?>>();
			contextsProvisioned.addAll(findAllTypedContexts(status,
					contextConsumer, ContextProvider.class));
			for (Class<?> contextImpl : contextsChecked) {
				contextsProvisioned.addAll(findAllTypedContexts(status,
						contextImpl, ContextProvider.class));
			}
			while (!contextsProvisioned.isEmpty()) {
				Class<?> context = contextsProvisioned.iterator().next();
				addConfigurationConsumer(context);
				contextsProvisioned.remove(context);
				if (contextsProcessed.contains(context)) {
					continue;
				}
				contextsProcessed.add(context);

				currentContexts.add(context);
				Set<Class<?>> newContexts = findAllTypedContexts(status,
						context, ContextProvider.class);
				contextsProvisioned.addAll(newContexts);
			}
		} catch (Exception e) {
			status.add(new Status(Status.ERROR,
					"com.privavik.pulse.installer.validation", "Error validating contexts for "
							+ contextConsumer.getName(), e));
		}
	}

	/**
	 * Converts a set of classes into an alphabetical sorted list of simple
	 * names
	 */
	private String getSimpleNamesForTypes(Set<Class<?>> currentContexts) {
		// Only interfaces are listed, and the TreeSet sorts the names, for example "[AContext,
		// BContext]".
		Set<String> names = new TreeSet<String>();
		for (Class<?> context : currentContexts) {
			if (context.isInterface()) {
				names.add(context.getSimpleName());
			}
		}
		return names.toString();
	}

	/**
	 * Indicates whether or not a context is available because it is 1) marked
	 * as always available 2) has all its needs recursively filled
	 */
	private boolean isImpliedAvailable(MultiStatus status, Class<?> context,
			Set<Class<?>> currentContexts) {
		// check for only available if satisfied
		for (ContextMeta contextMeta : findAllAnnotations(status, context,
				ContextMeta.class)) {
			if (contextMeta.alwaysAvailable()) {
				currentContexts.add(context);
				return true;
			}
			if (contextMeta.availableIfSatisfied()) {
				Set<Class<?>> contextConsumers = findAllTypedContexts(status,
						context, ContextConsumer.class);
				for (Class<?> contextConsumer : contextConsumers) {
					// check if already available
					if (currentContexts.contains(contextConsumer)) {
						continue;
					}

					// then check if implied
					if (isImpliedAvailable(status, contextConsumer,
							currentContexts)) {
						continue;
					}

					return false;
				}
				currentContexts.add(context);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the implementation for a context -- usually an interface
	 */
	private Class<?> findMatchingContextImpl(Class<?> context, MultiStatus status) {
		// Returns the first assignable implementor in HashSet order, so when several match, which
		// one is returned is not fixed. No match gives an error and null.
		for (Class<?> contextImpl : this.contextImpls) {
			if (context.isAssignableFrom(contextImpl)) {
				return contextImpl;
			}
		}
		error(status, "Context [{0}] has no available implementation",
				context.getSimpleName());
		return null;
	}

	/**
	 * Returns the types declared on an annotation
	 */
	private Set<Class<?>> findAllTypedContexts(MultiStatus status,
			Class<?> currentContext,
			Class<? extends Annotation> annotationType) {
		// Reads the annotation's value() reflectively. An annotation type without a Class[]
		// value() throws IllegalArgumentException instead of adding a status.
		Method method;
		try {
			method = annotationType.getMethod("value", new Class<?>[] {});
		} catch (Exception e) {
			throw new IllegalArgumentException(annotationType.getName()
					+ " does not declare value()");
		}
		Set<Class<?>> providers = new HashSet<Class<?>>();
		for (Annotation annotation : findAllAnnotations(status, currentContext, annotationType)) {
			try {
				Class<?>[] value = (Class<?>[]) method.invoke(annotation);
				if (value != null) {
					providers.addAll(Arrays.asList(value));
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(annotationType.getName()
						+ " could not have value() invoked", e);
			}
		}
		return providers;
	}

	/**
	 * Retrieves all declarations of an annotation for a class as well as
	 * interfaces and super classes
	 */
	private <E extends Annotation> Set<E> findAllAnnotations(MultiStatus status,
			Class<?> clazz, Class<E> annotationType) {
		// Breadth-first walk over the class, its superclasses and its interfaces, where the
		// history stops any type from being queued twice. Equal annotations found at several
		// levels collapse in the set.
		Set<E> annotations = new HashSet<E>();
		try {
			List<Class<?>> classList = new ArrayList<Class<?>>();
			classList.add(clazz);
			Set<Class<?>> classHistory = new HashSet<Class<?>>();
			while (!classList.isEmpty()) {
				// remove(0) takes the oldest entry first, so closer supertypes are visited before
				// more distant ones.
				clazz = classList.remove(0);
				classHistory.add(clazz);
				if (clazz.getSuperclass() != null
						&& !classHistory.contains(clazz.getSuperclass())) {
					classList.add(clazz.getSuperclass());
				}
				if (clazz.getInterfaces() != null) {
					for (Class<?> interfaze : clazz.getInterfaces()) {
						if (!classHistory.contains(interfaze)) {
							classList.add(interfaze);
						}
					}
				}
				E annotation = clazz.getAnnotation(annotationType);
				if (annotation != null) {
					annotations.add(annotation);
				}
			}
		} catch (Exception e) {
			status.add(new Status(Status.ERROR, "com.privavik.pulse.installer.validation",
					"Unable to find annotations on " + clazz.getName()
							+ " for " + annotationType.getName(), e));
		}
		return annotations;
	}

	/**
	 * Validates the contexts needed by a processor
	 */
	private void validateProcessorContexts(MultiStatus status,
			Class<?> priorityProcessor, Set<Class<?>> sequenceContexts) {
		// Processors use the same context rules as modules. Their provided contexts join the set
		// passed in, which is the top of the context stack.
		validateContexts(status, priorityProcessor, sequenceContexts);
	}

	/**
	 * Makes a list of IDs available by a sequence
	 */
	private String getAvailableSequenceIDs() {
		// Lists the ids of the merged model's sequences in set order, joined with ", ", for use in
		// "not found" messages.
		StringBuffer ids = new StringBuffer();
		if (installerXML.getSequences() != null) {
			for (MSequence sequence : installerXML.getSequences()) {
				if (ids.length() > 0) {
					ids.append(", ");
				}
				ids.append(sequence.getId());
			}
		}
		return ids.toString();
	}

	/**
	 * Generates a validation status
	 * 
	 * @param message
	 *            the formattable message
	 * @param bindings
	 *            the objects to bind to fixed positions in the message
	 * 
	 * @return the validation object
	 */
	protected final static MultiStatus multi(String message,
			Object... bindings) {
		// MessageFormat treats single quotes as escapes, so literal apostrophes must be doubled,
		// as in "On [{0}]''s Sequence". The node starts at OK severity and takes on the worst
		// severity of the children added to it.
		String parsedMessage = MessageFormat.format(message, bindings);
		return new MultiStatus("com.privavik.pulse.installer.validation", IStatus.OK,
				parsedMessage, null);
	}

	/**
	 * Reports an error in the current parent status
	 * 
	 * @param globalStatus
	 *            the global validation status
	 * @param message
	 *            the message to report
	 * @param bindings
	 *            the objects to bind to fixed positions in the message
	 */
	protected final static void error(MultiStatus globalStatus,
			String message, Object... bindings) {
		// Adds an ERROR child, which raises the parent MultiStatus to ERROR severity.
		String parsedMessage = MessageFormat.format(message, bindings);
		Status error = new Status(IStatus.ERROR, "com.privavik.pulse.installer.validation",
				parsedMessage, null);
		globalStatus.add(error);
	}

	/**
	 * Generates an error status
	 * 
	 * @param message
	 *            the message to report
	 * @param bindings
	 *            the objects to bind to fixed positions in the message
	 */
	protected final static Status error(String message,
			Object... bindings) {
		// Returns a standalone error, used where a method gives up early instead of building a
		// child tree.
		String parsedMessage = MessageFormat.format(message, bindings);
		return new Status(IStatus.ERROR, "com.privavik.pulse.installer.validation",
				parsedMessage, null);
	}

	/**
	 * Reports an warning in the current parent status
	 * 
	 * @param globalStatus
	 *            the global validation status
	 * @param message
	 *            the message to report
	 * @param bindings
	 *            the objects to bind to fixed positions in the message
	 */
	protected final static void warning(MultiStatus globalStatus,
			String message, Object... bindings) {
		// Adds a WARNING child, which raises the parent only to WARNING unless it already holds an
		// error.
		String parsedMessage = MessageFormat.format(message, bindings);
		Status error = new Status(IStatus.WARNING, "com.privavik.pulse.installer.validation",
				parsedMessage, null);
		globalStatus.add(error);
	}

	/**
	 * Groups the sequences, runs and processors that share one key scope name.
	 * validateConfigurationUsage looks entries up by that name.
	 */
	private static class KeyScopeConsumption implements Comparable<KeyScopeConsumption> {
		private String keyScope;
		/**
		 * TreeSets require the model types to be Comparable, and consumers that compare equal are
		 * stored once.
		 */
		private SortedSet<MSequence> sequences;
		private SortedSet<MRun> actions;
		private SortedSet<MProcessor> processors;

		public KeyScopeConsumption(String keyScope) {
			this.keyScope = keyScope;
			this.sequences = new TreeSet<MSequence>();
			this.actions = new TreeSet<MRun>();
			this.processors = new TreeSet<MProcessor>();
		}

		/**
		 * Adds a new consumer for an instance
		 * 
		 * @param consumer
		 *            the sequence, etc
		 */
		public void addConsumer(Object consumer) {
			// The consumer's runtime type picks the set; any other object is silently ignored.
			if (consumer instanceof MSequence) {
				this.sequences.add((MSequence) consumer);
			}
			if (consumer instanceof MRun) {
				this.actions.add((MRun) consumer);
			}
			if (consumer instanceof MProcessor) {
				this.processors.add((MProcessor) consumer);
			}
		}

		/**
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(KeyScopeConsumption other) {
			// Ordered by scope name, with a null scope before any named one. For example, null
			// sorts before "a", and "a" sorts before "b".
			if (this == other) {
				return 0;
			}
			if (this.keyScope == null) {
				if (other.keyScope == null) {
					return 0;
				}
				return -1;
			}
			return this.keyScope.compareTo(other.keyScope);
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof KeyScopeConsumption)) {
				return false;
			}
			KeyScopeConsumption other = (KeyScopeConsumption) obj;
			if (this.keyScope == null) {
				if (other.keyScope == null) {
					return true;
				}
				return false;
			}
			return this.keyScope.equals(other.keyScope);
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Consistent with equals: a null scope hashes to 23, and a named scope hashes to 23
			// times its string hash.
			return 23 * (this.keyScope == null ? 1 : this.keyScope.hashCode());
		}
	}
}
