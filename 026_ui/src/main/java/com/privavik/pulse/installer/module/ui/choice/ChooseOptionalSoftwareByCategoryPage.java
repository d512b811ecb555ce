/*
 * Shows the installer's optional software as a checkbox tree of categories with their software
 * beneath, limited to the categories the current preset includes. createBodyContents builds the
 * viewer, derives required, unavailable and implied-software ID sets from the preset, then checks
 * the previously selected and required software. The check-state listener reverts forbidden
 * changes to required or unavailable items and keeps each category's checked and grayed state in
 * step with its children. After each change it recomputes which implied software is left unchecked
 * and shows a warning listing it. Going forward or back stores the checked software IDs plus those
 * missing implied IDs in the selected-software context.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.model.MCategory;
import com.privavik.pulse.installer.model.MCategorySoftware;
import com.privavik.pulse.installer.model.MCustomizations;
import com.privavik.pulse.installer.model.MIncludeCategory;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.internal.Activator;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.osgi.framework.Filter;

public class ChooseOptionalSoftwareByCategoryPage extends TitledContentPage {

	/**
	 * Roots are the categories of an MOptionalSoftware input and children are a category's
	 * software; any other input or parent yields an empty array.
	 */
	private static class CategoryContentProvider implements ITreeContentProvider {
		/**
		 * Filled only as getChildren runs, so getParent returns null for software whose category's
		 * children were never fetched; software listed under two categories maps to whichever
		 * category was fetched last.
		 */
		private Map<MCategorySoftware, MCategory> parentMap = new HashMap<MCategorySoftware, MCategory>();
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}		

		@Override
		public Object[] getElements(Object inputElement) {
			Object[] objects = new Object[0];
			if (inputElement instanceof MOptionalSoftware) {
				MOptionalSoftware optionalSoftware = (MOptionalSoftware) inputElement;
				List<MCategory> categories = optionalSoftware.getCategories();
				if (categories != null) {
					objects = categories.toArray();
				}
			}
			return objects;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			Object[] objects = new Object[0];
			if (parentElement instanceof MCategory) {
				MCategory category = (MCategory) parentElement;
				SortedSet<MCategorySoftware> list = category.getSoftware();
				for (MCategorySoftware software : list) {
					// Recording the parent here is what lets updateParentCategory find a software
					// item's category through getParent.
					parentMap.put(software, category);
				}
				objects = list.toArray();
			}
			return objects;
		}

		@Override
		public Object getParent(Object element) {
			return parentMap.get(element);
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof MCategory) {
				MCategory category = (MCategory) element;
				// Only categories with at least one software item can expand; software items are
				// always leaves.
				return !category.getSoftware().isEmpty();
			}
			return false;
		}

		@Override
		public void dispose() {
			// Called when the viewer disposes its content provider, dropping the cached parent
			// links.
			parentMap.clear();
		}

	}
	
	/**
	 * Enforces the check rules: required software cannot be unchecked, unavailable software cannot
	 * be checked, and categories reflect their children.
	 */
	private class CategoryCheckStateListener implements ICheckStateListener {

		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			// The provider set in createBodyContents is a CategoryContentProvider, so this cast
			// holds.
			ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider();
			
			Object element = event.getElement();
			// A toggled category passes its new state to each ordinary child, leaving required and
			// unavailable children as they are.
			if (element instanceof MCategory) {
				Object[] children = contentProvider.getChildren(element);
				boolean grayed = false;
				boolean hasRequiredSoftware = false;
				boolean hasUnavailableSoftware = false;
				for (Object child : children) {
					if (child instanceof MCategorySoftware) {

						MCategorySoftware software = (MCategorySoftware) child;
						if (isRequiredSoftware(software)) {
							hasRequiredSoftware = true;
						}
						else if (isUnavailableSoftware(software)) {
							hasUnavailableSoftware = true;
						}
						else  {
							viewer.setChecked(software, event.getChecked());
						}

					}
				}				
				// Example: unchecking a category with a required child unchecks the ordinary
				// children, then re-checks and grays the category because the required child stays
				// checked; checking a category with an unavailable child grays it because that
				// child stays unchecked.
				if (hasRequiredSoftware || hasUnavailableSoftware) {
					if (event.getChecked()) {
						if (hasUnavailableSoftware) {
							grayed = true;
						}
					}
					else {
						if (hasRequiredSoftware) {
							viewer.setChecked(element, true);
							grayed = true;
						}						

					}
				}
				// In every other case grayed stays false, so the category shows a plain check or
				// no check.
				viewer.setGrayed(element, grayed);
			}
			if (element instanceof MCategorySoftware) {
				MCategorySoftware software = (MCategorySoftware) element;
				if (event.getChecked()) {
					if (isUnavailableSoftware(software)) {
						// Reverts an attempt to check unavailable software.
						viewer.setChecked(software, false);
					}
				} else {
					if (isRequiredSoftware(software)) {
						// Reverts an attempt to uncheck required software.
						viewer.setChecked(software, true);
					}
				}
				// The parent is recomputed from the viewer's actual checks, so any revert above is
				// already reflected.
				updateParentCategory(software, event.getChecked());
			}
			
			// Runs after every toggle so the implied-software warning matches the current checks.
			updateAnnotationForImplied();
		}

		/* (non-Javadoc)
		 * This is used to manually update the parent category when checking one element manually
		 * The parent is grayed if some of the children are checked but not all
		 */
		private void updateParentCategory(MCategorySoftware software, boolean checked) {
			// Required and unavailable items have just had their change reverted, so their
			// category needs no update.
			if (isRequiredSoftware(software) || isUnavailableSoftware(software)) {
				return;
			}

			ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider();
			Object parent = contentProvider.getParent(software);
			// Null when this item's category children were never fetched, in which case nothing is
			// updated.
			if (!(parent instanceof MCategory)) {
				return;
			}
			MCategory category = (MCategory) parent;
			Object[] children = contentProvider.getChildren(parent);
			// Counts every child, including required and unavailable ones. Example: 3 children
			// with 1 checked leaves the category checked and grayed, 3 checked gives checked
			// without gray, 0 checked gives unchecked.
			int numChecked = 0;
			for (Object child : children) {
				if (viewer.getChecked(child)) {
					numChecked++;
				}
			}
			
			viewer.setChecked(category, numChecked > 0);
			viewer.setGrayed(category, numChecked != 0 && numChecked < children.length);
		}
		
	}
	
	/**
	 * Category rows read "title - description" through configuration text keys; software rows use
	 * the bundled catalog title plus " - Required" when required. Required software is bold, and
	 * required and unavailable software use a gray foreground.
	 */
	private class CategoryLabelProvider implements ILabelProvider, IColorProvider, IFontProvider {
		private final IImagesContext images;
		private final IConfigurationContext configuration;
		private final IBundledSoftwareContext software;
		
		/**
		 * Created in the constructor and released in dispose, which the viewer calls when it
		 * disposes its label provider.
		 */
		private final Font boldFont;
		private final Color requiredForeground, unavailableForeground;
		
		public CategoryLabelProvider(IImagesContext images, IConfigurationContext configuration, IBundledSoftwareContext software, Tree tree) {
			this.images = images;
			this.configuration = configuration;
			this.software = software;
			
			// Keeps the tree font's name, height and style and adds bold.
			FontData fontData = tree.getFont().getFontData()[0];
			boldFont = new Font(tree.getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
			
			requiredForeground = new Color(Display.getDefault(), 0x5f, 0x5f, 0x5f);
			unavailableForeground =  new Color(Display.getDefault(), 0x5f, 0x5f, 0x5f);
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
			if (boldFont != null) {
				boldFont.dispose();
			}
			if (requiredForeground != null) {
				requiredForeground.dispose();
			}
			if (unavailableForeground != null) {
				unavailableForeground.dispose();
			}
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof MCategory) {
				MCategory category = (MCategory) element;
				// The category's icon string is resolved to an image key and drawn at 16x16.
				ImageKey imageKey = ImageKey.resolve(category.getIcon());
				return images.get(imageKey, 16, 16);
			}
			if (element instanceof MCategorySoftware) {
				MCategorySoftware categorySoftware = (MCategorySoftware) element;
				// The icon comes from the catalog entry's image bytes; with no catalog entry for
				// the ID the row has no image.
				ClientCatalogSoftware clientSoftware = software.getSoftware(categorySoftware.getId());
				if (clientSoftware != null) {
					byte[] imageBytes = clientSoftware.getImage();
					return images.get(imageBytes, 16, 16);
				}
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof MCategory) {
				MCategory category = (MCategory) element;
				// Example: a title resolving to "Tools" and a description resolving to "Developer
				// tools" give "Tools - Developer tools".
				StringBuilder builder = new StringBuilder(String.valueOf(getStringForParameter(category.getTitle())));
				builder.append(" - ");
				builder.append(getStringForParameter(category.getDescription()));
				return builder.toString();
			}
			if (element instanceof MCategorySoftware) {
				MCategorySoftware categorySoftware = (MCategorySoftware) element;
				ClientCatalogSoftware clientSoftware = software.getSoftware(categorySoftware.getId());
				String title = clientSoftware.getTitle();
				if (isRequiredSoftware(categorySoftware)) {
					title += " - Required";
				}
				return title;
			}
			return "";
		}

		/**
		 * A null parameter yields an empty string; any other value is treated as a text key name
		 * and looked up in the configuration.
		 */
		private String getStringForParameter(String parameter) {
			if (parameter == null) {
				return "";
			}
			TextKey key = TextKey.resolve(parameter);
			return configuration.get(key);
		}

		@Override
		public Font getFont(Object element) {
			if (element instanceof MCategorySoftware) {
				MCategorySoftware software = (MCategorySoftware) element;
				if (isRequiredSoftware(software)) {
					return boldFont;
				}
			}
			// Null lets the viewer use its default font.
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			if (element instanceof MCategorySoftware) {
				MCategorySoftware software = (MCategorySoftware) element;
				if (isRequiredSoftware(software)) {
					return requiredForeground;
				}
				else if (isUnavailableSoftware(software)) {
					return unavailableForeground;
				}
			}
			// Null keeps the default foreground color for categories and ordinary software.
			return null;
		}

		@Override
		public Color getBackground(Object element) {
			return null;
		}

	}
	
	/**
	 * Keeps only categories whose ID the preset's customizations list as included. With no preset,
	 * customizations or include list the set stays empty and every category is hidden.
	 */
	private static class PresetCategoryViewerFilter extends ViewerFilter {
		private Set<String> ids = new HashSet<String>();
		
		public PresetCategoryViewerFilter(MPreset preset) {
			if (preset != null) {
				MCustomizations customizations = preset.getCustomizations();
				if (customizations != null) {
					SortedSet<MIncludeCategory> categories = customizations.getIncludeCategories();
					if (categories != null) {
						for (MIncludeCategory category : categories) {
							ids.add(category.getId());
						}
					}
				}
			}
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof MCategory) {
				MCategory category = (MCategory) element;
				return ids.contains(category.getId());
			}
			else if (element instanceof MCategorySoftware){
				// Software always passes, since only children of categories that passed are ever
				// shown.
				return true;
			}
			return false;
		}

	}

	/**
	 * Input of the tree; also searched by ID when building the implied-software map.
	 */
	private MOptionalSoftware optionalSoftware;
	/**
	 * When non-null, this page is the explicit target of goBackward.
	 */
	private IContentPage previousPage;
	
	private CheckboxTreeViewer viewer;
	
	/**
	 * IDs the preset marks required; empty when there is no preset.
	 */
	private Set<String> requiredIDs;
	/**
	 * IDs whose every platform-filtered requirement fails to match the running OS, windowing
	 * system and architecture.
	 */
	private Set<String> unavailableIDs;
	/**
	 * Maps a software ID to the IDs it implies, only for software in the preset's included
	 * categories.
	 */
	private Map<String, Set<String>> impliedSoftwareByID;
	private ControlDecoration impliedNotification;
	/**
	 * Implied IDs whose implying software is checked but which are not checked themselves; rebuilt
	 * by updateAnnotationForImplied and added to the stored selection.
	 */
	private Set<String> missingImpliedItems;
	
	public ChooseOptionalSoftwareByCategoryPage(MOptionalSoftware optionalSoftware, IContentPage previousPage) {
		super(ChooseOptionalSoftwareKeys.CATEGORY_TITLE);
		
		this.optionalSoftware = optionalSoftware;
		this.previousPage = previousPage;		
	}

	@Override
	public boolean canGoBack() {
		// Back is offered unless the sequence machine is on its first step.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
		// No selection is required, so the page is always complete.
		return true;
	}

	@Override
	public SequenceResult goForward() {
		// Recomputes missingImpliedItems first, because setSelectedSoftwareOnContext adds them to
		// the stored selection.
		updateAnnotationForImplied();
		setSelectedSoftwareOnContext();
		if (impliedNotification != null) {
			impliedNotification.hide();
		}
		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		updateAnnotationForImplied();
		setSelectedSoftwareOnContext();
		if (impliedNotification != null) {
			impliedNotification.hide();
		}
		// Returns to the given previous page when one was supplied, otherwise to the default
		// previous step.
		return previousPage != null ? SequenceResult.createBack(previousPage) : SequenceResult.createBack();
	}

	/**
	 * Stores only software IDs, never category IDs. Example: A is checked and implies B, which is
	 * unchecked, so the stored set is {A, B}.
	 */
	private void setSelectedSoftwareOnContext() {
		Set<String> softwareIDs = new HashSet<String>();
		for (Object checked : viewer.getCheckedElements()) {
			if (checked instanceof MCategorySoftware) {
				softwareIDs.add(((MCategorySoftware) checked).getId());
			}
		}
		softwareIDs.addAll(missingImpliedItems);
		getContextProvider().getContext(ISelectedOptionalSoftwareContext.class).setSoftwareIDs(softwareIDs);
	}
	
	@Override
	protected void createBodyContents(Composite parent) {
		GridLayout layout = (GridLayout) parent.getLayout();
		// Tighter row spacing on macOS.
		layout.verticalSpacing = isMac() ? 2 : 8;

		TransLabel presetLabel = getToolkit().createLocalizedMessageLabel(parent, ChooseOptionalSoftwareKeys.CATEGORY_MESSAGE);
		getToolkit().adjustForFullWidth(presetLabel);
		
		viewer = new CheckboxTreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 6;
		Tree tree = viewer.getTree();
		getToolkit().adaptFont(tree);
		
		tree.setLayoutData(gd);
		viewer.setContentProvider(new CategoryContentProvider());
		IImagesContext images = getContextProvider().getContext(IImagesContext.class);
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		IBundledSoftwareContext bundledSoftware = getContextProvider().getContext(IBundledSoftwareContext.class);
		viewer.setLabelProvider(new CategoryLabelProvider(images, configuration, bundledSoftware, tree));
		MPreset preset = getContextProvider().getContext(ISelectedOptionalSoftwareContext.class).getPreset();
		viewer.addFilter(new PresetCategoryViewerFilter(preset));
		viewer.addCheckStateListener(new CategoryCheckStateListener());
		
		// A warning decoration anchored at the tree's top left, hidden until some implied software
		// is missing.
		impliedNotification = new ControlDecoration(viewer.getTree(), SWT.TOP | SWT.LEFT);
		impliedNotification.hide();
		final FieldDecoration infoFieldDecoration =
		        FieldDecorationRegistry.getDefault()
		            .getFieldDecoration(FieldDecorationRegistry.DEC_WARNING);
		Image image = infoFieldDecoration.getImage();
		impliedNotification.setImage(image);

		// The ID sets are built before the input is set, because the label provider and check
		// rules read them; the preset checks then need the input, and the warning needs the
		// checks.
		initializeIDSets(bundledSoftware);
		viewer.setInput(optionalSoftware);
		setSoftwareForPresetChecked();
		updateAnnotationForImplied();
	}

	/**
	 * Collects the implied IDs of every checked software item and removes the IDs that are
	 * themselves checked. Example: A implies {B, C} and A and B are checked, so only C is missing
	 * and the warning names C's title; an empty result hides the warning.
	 */
	protected void updateAnnotationForImplied() {
		Set<String> checkedIDs = new HashSet<String>();
		missingImpliedItems = new HashSet<String>();
		for (Object checked : viewer.getCheckedElements()) {
			if (checked instanceof MCategorySoftware) {
				MCategorySoftware software = (MCategorySoftware) checked;
				checkedIDs.add(software.getId());
				
				Set<String> impliedIDs = impliedSoftwareByID.get(software.getId());
				if (impliedIDs != null) {
					missingImpliedItems.addAll(impliedIDs);
				}
			}
		}
		missingImpliedItems.removeAll(checkedIDs);
		
		
		if (!missingImpliedItems.isEmpty()) {
			IBundledSoftwareContext bundledSoftwareContext = getContextProvider().getContext(IBundledSoftwareContext.class);
			// A TreeSet sorts the titles and merges duplicates; its toString, such as "[Alpha,
			// Beta]", becomes the message's {0}.
			SortedSet<String> relevantItems = new TreeSet<String>();
			for (String id : missingImpliedItems) {
				ClientCatalogSoftware software = bundledSoftwareContext.getSoftware(id);
				relevantItems.add(software.getTitle());
			}
			
			IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
			String message = configuration.get(ChooseOptionalSoftwareKeys.IMPLIED_SOFTWARE_NOTIFICATION);
			impliedNotification.setDescriptionText(MessageFormat.format(message, relevantItems.toString()));
			
			impliedNotification.show();
		}
		else {
			impliedNotification.hide();
		}
		
	}

	/**
	 * Rebuilds the required, unavailable and implied sets from the preset; with no preset all
	 * three stay empty, so nothing is required, unavailable or flagged as missing.
	 */
	private void initializeIDSets(IBundledSoftwareContext bundledSoftware) {
		requiredIDs = new HashSet<String>();
		unavailableIDs = new HashSet<String>();
		impliedSoftwareByID = new HashMap<String, Set<String>>();
		ISelectedOptionalSoftwareContext context = getContextProvider().getContext(ISelectedOptionalSoftwareContext.class);
		MPreset preset = context.getPreset();
		if (preset == null) {
			return;
		}

        // OSGi environment properties for the running platform, against which each requirement's
        // filter is matched.
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("osgi.os", Platform.getOS());
        props.put("osgi.ws", Platform.getWS());
        props.put("osgi.arch", Platform.getOSArch());
		
		SortedSet<MPresetSoftware> set = preset.getSoftware();
		for (MPresetSoftware software : set) {
			String id = software.getId();
			// Required status is recorded regardless of whether the software is available here.
			if (software.isRequired()) {
				requiredIDs.add(id);
			}
			// Example: two requirements whose filters both fail to match make the software
			// unavailable; a requirement with no filter is never counted, so it keeps the software
			// available, and software with no requirements is never unavailable.
			int filteredRequirements = 0;
			ClientCatalogSoftware clientSoftware = bundledSoftware.getSoftware(id);
			Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities = clientSoftware.getRequiredCapabilities();
			for (ClientCatalogSoftwareRequiredCapability cap : requiredCapabilities) {
				String filter = cap.getFilter();
				if (filter != null) {
					// The p2 filter expression is parsed, turned into an LDAP string and compiled
					// into an OSGi Filter to evaluate.
					String ldap = P2Provider.getLDAPString(InstallableUnit.parseFilter(filter));
					Filter createFilter = Activator.createFilter(ldap);
					// A requirement that applies to this platform is not counted as filtered.
					if (createFilter.match(props)) {
						continue;
					}
					filteredRequirements++;
				}
			}
			// software is unavailable when every one of its requirements is filtered out on this platform
			if (requiredCapabilities.size() > 0 && filteredRequirements == requiredCapabilities.size()) {
				this.unavailableIDs.add(id);
			}
		}
		
		// Only software listed in the preset's included categories is checked for implied
		// software.
		MCustomizations customizations = preset.getCustomizations();
		if (customizations != null) {
			SortedSet<MIncludeCategory> includeCategories = customizations.getIncludeCategories();
			for (MIncludeCategory includeCategory : includeCategories) {
				MCategory category = this.optionalSoftware.getCategoryByID(includeCategory.getId());
				if (category != null) {
					for( MCategorySoftware catSoftware : category.getSoftware() ) {
						ClientCatalogSoftware featureSoftware = bundledSoftware.getSoftware(catSoftware.getId());
						if (featureSoftware.hasImpliedSoftware()) {
							Set<String> impliedIDs = new HashSet<String>();
							for (ImpliedSoftware implied : featureSoftware.getImpliedSoftware()) {
								impliedIDs.add(implied.getId());
							}
							impliedSoftwareByID.put(featureSoftware.getSoftwareID(), impliedIDs);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the initial checks: software in the saved selection or required is checked, required
	 * and unavailable software is grayed, and unavailable software is unchecked even if saved.
	 * Example: a category with 4 children, one required, one saved and one unavailable, has 2
	 * checked and is checked and grayed.
	 */
	private void setSoftwareForPresetChecked() {
		MPreset preset = getContextProvider().getContext(ISelectedOptionalSoftwareContext.class).getPreset();
		if (preset == null) {
			return;
		}
		ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider();
		// Filters are applied by hand so only the categories visible in the tree are processed.
		Object[] elements = contentProvider.getElements(viewer.getInput());
		for (ViewerFilter filter : viewer.getFilters()) {
			elements = filter.filter(viewer, new Object(), elements);
		}
		Set<String> softwareIDs = getContextProvider().getContext(ISelectedOptionalSoftwareContext.class).getSoftwareIDs();
		List<Object> checked = new ArrayList<Object>();
		List<Object> grayed = new ArrayList<Object>();
		for (Object element : elements) {
			if (element instanceof MCategory) {
				MCategory category = (MCategory) element;
				int numChecked = 0;
				Object[] children = contentProvider.getChildren(element);
				for (Object child : children) {
					if (child instanceof MCategorySoftware) {
						MCategorySoftware software = (MCategorySoftware) child;
						/* If it's selected by the user or required by ourselves, we'll check it later on */ 
						if (softwareIDs.contains(software.getId()) || isRequiredSoftware(software)) {
							numChecked++;
              checked.add(software);
						}
						if (isRequiredSoftware(software)) {
							grayed.add(software);
						}
						if (isUnavailableSoftware(software)) {
							// remove succeeds only if the item was added just above, so the count
							// drops only for an item that was counted.
							if (checked.remove(software)) {
								numChecked--;
							}
							grayed.add(software);
						}
					}
				}
				if (numChecked > 0) {
					checked.add(category);
				}
				// The count is compared with all children, so an unchecked unavailable child keeps
				// its category grayed.
				if (children.length > 0 && numChecked > 0 && numChecked != children.length) {
					grayed.add(category);
				}
			}
		}
		// Replaces any existing checked and grayed state in one step.
		viewer.setCheckedElements(checked.toArray());
		viewer.setGrayedElements(grayed.toArray());
	}

	/**
	 * Looks up by ID, so the same software under two categories gets the same status in each.
	 */
	private boolean isRequiredSoftware(MCategorySoftware software) {
		return requiredIDs.contains(software.getId());
	}
	
	private boolean isUnavailableSoftware(MCategorySoftware software) {
		return this.unavailableIDs.contains(software.getId());
	}

}
