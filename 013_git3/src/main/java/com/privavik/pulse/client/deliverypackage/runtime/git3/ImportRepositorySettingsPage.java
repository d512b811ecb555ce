/*
 * Presents a modal dialog where the user reviews the repositories whose local state is NEW, sets
 * credentials and local clone paths for them, and picks a default git base directory. The dialog
 * keeps a reference to the repository list passed in and edits its elements directly: credentials,
 * local paths and per-repository error entries. JFace builds the dialog area first and then the
 * button bar, and createButtonsForButtonBar runs validateAndPopulate, because validate needs
 * okButton to exist. Each listener that changes a repository or the base path calls validate
 * again, which updates the error decorations, the red row backgrounds and whether Next is enabled.
 * Pressing Next records the chosen base path and stores it in the EGit preference store.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.client.deliverypackage.runtime.git.common.RepositoryCredentialsPrompt;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepository;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryCredentials;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryCredentialsMode;
import com.privavik.pulse.client.deliverypackage.runtime.git.model.GitRepositoryLocalState;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.egit.ui.Activator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportRepositorySettingsPage extends Dialog{
	
	/**
	 * Keys into each repository's errors map. A non-empty map gives the row a red background in
	 * RepositoryLabelProvider.getBackground, so each key must be removed once its check passes.
	 */
	private static final String MISSING_CREDENTIALS_BOTH_ERROR = "repository.missing.credentials.both.error";
	private static final String MISSING_CREDENTIALS_USER_ERROR = "repository.missing.credentials.user.error";
	/**
	 * Holds every repository passed in. The viewer shows only the NEW ones, filtered by the
	 * content provider each time the input is reset.
	 */
	private final List<GitRepository> repositories;
	private TableViewer repositoryViewer;

	private Text gitDefaultBasePathText;
	private ControlDecoration basePathDecorator;
	private Button credentialsButton;
	private Button setLocalPath;
	private Button useDefaultPath;
	/**
	 * Assigned in createButtonsForButtonBar. validate dereferences it, so validate must not run
	 * before the button bar is created.
	 */
	private Button okButton;
	private ControlDecoration errorDecorator;
	/**
	 * Set only when Next is pressed. It stays null if the dialog is cancelled.
	 */
	private String defaultGitBasePath = null;
	private Label uriValue;
	private Composite composite;

	protected ImportRepositorySettingsPage(Shell parentShell, List<GitRepository> repositories) {
		super(parentShell);
		this.repositories = repositories;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Git Repository Import");
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 900;
		composite.setLayoutData(gd);
		
		Label label = new Label(composite, SWT.WRAP);
		label.setText("Please configure the repositories for the git import.");
		GridData gdLabel = new GridData(SWT.FILL, SWT.FILL, false ,false, 4, 1);
		// With SWT.WRAP, the small width hint keeps the label from asking for its full one-line
		// width. The 900 hint on the composite then sets the dialog's width.
		gdLabel.widthHint = 50;
		label.setLayoutData(gdLabel);
		
		repositoryViewer = new TableViewer(composite, SWT.MULTI | SWT.FULL_SELECTION);
		// This must be in place before createColumns, which casts the table's layout to
		// TableLayout to register each column's weight.
		repositoryViewer.getTable().setLayout(new TableLayout());
		GridData tgd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		tgd.heightHint = 50;
		tgd.widthHint = 50;
		repositoryViewer.getTable().setLayoutData(tgd);
		repositoryViewer.setContentProvider(new RepositoryViewerContentProvider());
		RepositoryLabelProvider repositoryLabelProvider = new RepositoryLabelProvider();
		repositoryLabelProvider.createColumns(repositoryViewer);
		repositoryViewer.setLabelProvider(repositoryLabelProvider);
		repositoryViewer.getTable().setHeaderVisible(true);
		repositoryViewer.setComparator(new RepositoryViewerComparator());
		repositoryViewer.addSelectionChangedListener(new RepositoryViewerSelectionChangedListener());
		ColumnViewerToolTipSupport.enableFor(repositoryViewer, ToolTip.NO_RECREATE);
		// Attached to the table and hidden until validate finds a repository with missing
		// credentials.
		errorDecorator = new ControlDecoration(repositoryViewer.getTable(), SWT.TOP | SWT.LEFT);
		errorDecorator.hide();
		
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));
		buttonComposite.setLayout(new GridLayout());
		
		credentialsButton = new Button(buttonComposite, SWT.PUSH);
		credentialsButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		credentialsButton.setText("Set credentials");
		// All three buttons start disabled. RepositoryViewerSelectionChangedListener enables them
		// once rows are selected.
		credentialsButton.setEnabled(false);
		credentialsButton.addSelectionListener(new SetCredentialsSelectionListener());
		
		setLocalPath = new Button(buttonComposite, SWT.PUSH);
		setLocalPath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setLocalPath.setText("Set local path");
		setLocalPath.setEnabled(false);
		setLocalPath.addSelectionListener(new SetLocalPathSelectionListener());
		
		useDefaultPath = new Button(buttonComposite, SWT.PUSH);
		useDefaultPath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		useDefaultPath.setText("Use default path");
		useDefaultPath.setEnabled(false);
		useDefaultPath.addSelectionListener(new UseGitDefaultPathSelectionListener());
		
		Composite uriComposite = new Composite(composite, SWT.NONE);
		uriComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		GridLayout uriLayout = new GridLayout(2, false);
		uriLayout.marginWidth = 0;
		uriComposite.setLayout(uriLayout);
		Label uriLabel = new Label(uriComposite, SWT.NONE);
		uriLabel.setText("Repository URI:");
		uriLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		uriValue = new Label(uriComposite, SWT.NONE);
		uriValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label baseLabel = new Label(composite, SWT.NONE);
		baseLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		baseLabel.setText("Git default base path:");
		
		// The field is read-only, so its text changes only through populateBasePath and the Browse
		// button.
		gitDefaultBasePathText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd2.horizontalIndent = 3;
		gitDefaultBasePathText.setLayoutData(gd2);
		basePathDecorator = new ControlDecoration(gitDefaultBasePathText, SWT.TOP | SWT.LEFT);
		basePathDecorator.hide();
		Button browseBasePath = new Button(composite, SWT.PUSH);
		browseBasePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		browseBasePath.setText("Browse");
		browseBasePath.addSelectionListener(new BrowseBasePathSelectionListener());
		
		return composite;
	}


	public String getDefaultGitBasePath() {
		return defaultGitBasePath;
	}
		
	/**
	 * The order matters here. The base path text is filled first, so that validateBasePath inside
	 * validate checks a real value. setInput with a fresh Object makes the viewer call
	 * getElements, which ignores the input and reads repositories.
	 */
	private void validateAndPopulate(){
		populateBasePath();
		repositoryViewer.setInput(new Object());
		validate();
	}
	
	/**
	 * The credential check runs first and sets or hides the table decorator. validateBasePath is
	 * the left operand of the && below, so it always runs and updates its own decorator. Next is
	 * enabled only when both checks pass. The refresh updates labels so the row colours reflect
	 * the errors map just rewritten by validateCredentials.
	 */
	public void validate(){
		//start with credentials
		boolean credentialsOK = validateCredentials();
		if (credentialsOK){
			errorDecorator.hide();
		} else {
			String decoratorErrorContent = "Provide credentials for indicated repositories.";
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			showDecorator(errorDecorator, decoratorErrorContent, image);
		}
		boolean result = validateBasePath() && credentialsOK;
		repositoryViewer.refresh(true, true);
		okButton.setEnabled(result);
	}
	
	public void showDecorator(ControlDecoration decorator, String decoratorContent, Image image){
		decorator.setDescriptionText(decoratorContent);
		decorator.setImage(image);
		decorator.show();
	}

	/**
	 * Checks only repositories that are NEW, have credentials and allow them. In BOTH mode a
	 * username and a password are both needed, and in USER mode only a username. For example, BOTH
	 * with username "a" and password "" puts the BOTH key and returns false. Once a password is
	 * entered, the key is removed on the next call.
	 */
	private boolean validateCredentials() {
		boolean credentialsOK = true;
		for (GitRepository repository: repositories) {
			if (repository.getLocalState() != GitRepositoryLocalState.NEW){
				continue;
			}
			GitRepositoryCredentials credentials = repository.getCredentials();
			if (credentials == null) {
				continue;
			}
			if (!repository.allowCredentials()) {
				continue;
			}
			if (credentials.getMode() == GitRepositoryCredentialsMode.BOTH && (credentials.getUsername() == null
					|| credentials.getUsername().length() == 0 || credentials.getPassword() == null
					|| credentials.getPassword().length() == 0)) {
				repository.getErrors().put(MISSING_CREDENTIALS_BOTH_ERROR, "Username and Password are required");
				credentialsOK = false;
				// The continue skips the USER check and its key removal for this repository. A
				// repository only ever fails one of the two checks in a call.
				continue;
			}
			repository.getErrors().remove(MISSING_CREDENTIALS_BOTH_ERROR);
			if (credentials.getMode() == GitRepositoryCredentialsMode.USER
					&& (credentials.getUsername() == null || credentials.getUsername().length() == 0)) {
				repository.getErrors().put(MISSING_CREDENTIALS_USER_ERROR, "Username is required");
				credentialsOK = false;
				continue;
			}
			repository.getErrors().remove(MISSING_CREDENTIALS_USER_ERROR);
		}
		return credentialsOK;
	}
	
	/**
	 * Probes writability by creating destDir and any missing parents, then creating a new file
	 * inside it. It returns true only if that file was newly created. Any directories created are
	 * left in place, and the finally block deletes the probe file on every path.
	 */
	private boolean canWrite(File destDir){
		// The timestamp makes the name unlikely to match an existing file. An existing file would
		// make createNewFile return false even in a writable directory.
		File tmpFile = new File(destDir, "tmp-" + System.currentTimeMillis() + ".txt");
		try {
			destDir.mkdirs();
			return tmpFile.createNewFile();
		} catch (Exception e) {
			return false;
		} finally {
			tmpFile.delete();
		}
	}
	
	/**
	 * Converts the default git directory from ImportGitTaskUtils through Path.toOSString so it
	 * shows with the platform's separators.
	 */
	private void populateBasePath(){
		File defaultGitDirectory = ImportGitTaskUtils.getDefaultGitDirectory();
		gitDefaultBasePathText.setText(new org.eclipse.core.runtime.Path(defaultGitDirectory.getPath()).toOSString());
	}
	
	/**
	 * Shows the base path decorator and returns false for an empty path or one where canWrite
	 * fails. Otherwise it hides the decorator. Because canWrite creates missing directories, a
	 * valid path exists on disk after this returns true.
	 */
	private boolean validateBasePath(){
		if (gitDefaultBasePathText.getText().length() == 0){
			String decoratorErrorContent = "Must select a git base directory";
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			showDecorator(basePathDecorator, decoratorErrorContent, image);
			return false;
		}
		File destDir = new File(gitDefaultBasePathText.getText());
		if (!canWrite(destDir)){
			String decoratorErrorContent = "You don't have the permssion to write here.";
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			showDecorator(basePathDecorator, decoratorErrorContent, image);
			return false;
		}
		basePathDecorator.hide();
		return true;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is labelled Next, so the OK_ID branch in buttonPressed handles Next.
		// Validation starts here rather than in createDialogArea because validate enables or
		// disables this button.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Next", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		validateAndPopulate();
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The preference is written only when the chosen path differs from the stored
		// default_repository_dir. super.buttonPressed then runs the standard OK handling, which
		// closes the dialog.
		if (buttonId == IDialogConstants.OK_ID) {
			defaultGitBasePath = gitDefaultBasePathText.getText();
			IPreferenceStore eGitPrefs = Activator.getDefault().getPreferenceStore();
			String oldDefaultGitPath = eGitPrefs.getString("default_repository_dir");
			if (!defaultGitBasePath.equals(oldDefaultGitPath))
				eGitPrefs.setValue("default_repository_dir", defaultGitBasePath);
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Prefills the credentials prompt. With one selected row it uses that repository's username,
	 * password and URI. With several rows it uses the first selected repository that has a
	 * non-empty username, and passes no URI. For example, if three rows are selected and only the
	 * second has user "dev", the prompt opens with "dev" and that repository's password.
	 */
	private final class SetCredentialsSelectionListener implements
			SelectionListener {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) repositoryViewer.getSelection();
			if (selection.isEmpty())
				return;
			
			String username = "";
			String password = "";
			String uri = null;
			if (selection.size() == 1) {
				GitRepository repo = (GitRepository) selection.getFirstElement();
				username = repo.getCredentials().getUsername() == null ? "" : repo.getCredentials().getUsername();
				password = repo.getCredentials().getPassword() == null ? "" : repo.getCredentials().getPassword();
				uri = repo.getUri();
			}
			else {
				for (Iterator<?> iter = selection.iterator(); iter.hasNext();) {
					GitRepository r = (GitRepository) iter.next();
					GitRepositoryCredentials creds = r.getCredentials();
					if (creds.getUsername() != null && creds.getUsername().length() > 0) {
						username = r.getCredentials().getUsername();
						password = r.getCredentials().getPassword() == null ? "" : r.getCredentials().getPassword();
						break;
					}
				}
			}
			
			RepositoryCredentialsPrompt prompt = new RepositoryCredentialsPrompt(getShell(), username, password, uri);
			if (prompt.open() == Window.OK) {
				username = prompt.getUser();
				password = prompt.getPassword();
				
				// Reads the selection again after the modal prompt closes and applies the entered
				// values to every selected repository, except those whose mode is NONE.
				IStructuredSelection currentSelection = (IStructuredSelection) repositoryViewer.getSelection();
				for (Iterator<?> iter = currentSelection.iterator(); iter.hasNext();) {
					GitRepository repo = (GitRepository) iter.next();
					GitRepositoryCredentials creds = repo.getCredentials();
					if (creds.getMode() == GitRepositoryCredentialsMode.NONE)
						continue;
					creds.setUsername(username);
					creds.setPassword(password);
				}
				
				// Re-validates so the error entries, decorator and Next button reflect the new
				// credentials.
				validate();
				repositoryViewer.refresh(true, true);
			}
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	/**
	 * With no selection, all three buttons are disabled and the URI is cleared. With one row its
	 * URI is shown, and with several the URI is blank. Set credentials is enabled only if at least
	 * one selected repository allows credentials.
	 */
	private final class RepositoryViewerSelectionChangedListener implements
			ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			
			IStructuredSelection selection = (IStructuredSelection) repositoryViewer.getSelection();
			if (selection.isEmpty()) {
				credentialsButton.setEnabled(false);
				setLocalPath.setEnabled(false);
				useDefaultPath.setEnabled(false);
				uriValue.setText("");
				return;
			}
			
			if (selection.size() == 1) {
				setLocalPath.setEnabled(true);
				GitRepository repo = (GitRepository) selection.getFirstElement();
				uriValue.setText(repo.getUri());
				// Re-lays out the whole dialog area so the URI label is resized to fit the new
				// text.
				composite.layout(true, true);
			} else {
				setLocalPath.setEnabled(true);
				uriValue.setText("");
			}
			
			setLocalPath.setEnabled(true);
			useDefaultPath.setEnabled(true);
			
			// see if we have anything we can set credentials to
			boolean enableCredentials = false;
			for (Iterator<?> iter = selection.iterator(); iter.hasNext();) {
				GitRepository repo = (GitRepository) iter.next();
				if (repo.allowCredentials()) {
					enableCredentials = true;
					break;
				}
			}

			credentialsButton.setEnabled(enableCredentials);
		}
	}

	/**
	 * Ignores the viewer input and rebuilds the list on every call, returning only NEW
	 * repositories. It returns an empty array when repositories is null or empty.
	 */
	private class RepositoryViewerContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
			
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (repositories == null || repositories.isEmpty())
				return new Object[0];
			
			List<GitRepository> newRepos = new ArrayList<GitRepository>();
			for (GitRepository repo: repositories) {
				if (repo.getLocalState() == GitRepositoryLocalState.NEW) {
					newRepos.add(repo);
				}
			}
			return newRepos.toArray();
		}
	}

	/**
	 * Sorts rows by URI using CompareUtil.nullSafeCompare, so repositories without a URI do not
	 * cause a failure during sorting.
	 */
	private class RepositoryViewerComparator extends ViewerComparator {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			GitRepository r1 = (GitRepository) e1;
			GitRepository r2 = (GitRepository) e2;
			return CompareUtil.nullSafeCompare(r1.getUri(), r2.getUri());
		}
	}

	/**
	 * Declaration order fixes each column's index, and getColumnText relies on that through
	 * values()[columnIndex]. The weights 3:5:3 split the table width, so Local Path gets 5/11 of
	 * it.
	 */
	public enum RepositoryColumns {
		NAME("Name", new ColumnWeightData(3)),
		PATH("Local Path", new ColumnWeightData(5)),
		USER("User Name", new ColumnWeightData(3))
		;
		
		private String name;
		private ColumnLayoutData layoutData;
		
		private RepositoryColumns(String name, ColumnLayoutData layoutData) {
			this.name = name;
			this.layoutData = layoutData;
		}
		
		public String getName() {
			return name;
		}
		
		public ColumnLayoutData getLayoutData() {
			return layoutData;
		}
	}
	
	/**
	 * Maps column indexes to repository fields and colours any row with errors red. The same
	 * provider creates the table columns.
	 */
	private class RepositoryLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

		private Color errorColor;

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			GitRepository repo = (GitRepository) element;
			RepositoryColumns col = RepositoryColumns.values()[columnIndex];
			switch (col) {
			case NAME:
				return repo.getName();
			case PATH:
				// Passes false, so a repository without its own local path shows as "<base>/"
				// followed by its name rather than the resolved base directory.
				return calculatePath(repo, false).toOSString();
			case USER:
				String user = repo.getCredentials().getUsername();
				return user == null ? "" : user;
			default:
				return "";
			}
		}
		
		@Override
		public Color getBackground(Object element) {
			GitRepository repo = (GitRepository) element;
			if (!repo.getErrors().isEmpty()) {
				if (errorColor == null)
					errorColor = new Color(repositoryViewer.getTable().getDisplay(), new RGB(255, 180, 180));
				return errorColor;
			}
			return super.getBackground(element);
		}

		@Override
		public void dispose() {
			if (errorColor != null)
				errorColor.dispose();
			super.dispose();
		}
		
		/**
		 * Adds one column per RepositoryColumns value, in declaration order. Each weight is added
		 * to the table's TableLayout, so that layout must already be set on the table.
		 */
		public void createColumns(TableViewer parent) {
			for (RepositoryColumns col: RepositoryColumns.values()) {
				TableViewerColumn column = new TableViewerColumn(parent, SWT.LEFT);
				column.getColumn().setText(col.getName());
				column.setLabelProvider(new RepocitoryCellLabelProvider());
				((TableLayout) parent.getTable().getLayout()).addColumnData(col.getLayoutData());
			}
		}
	}
	
	/**
	 * Supplies the table's cell tooltips, which ColumnViewerToolTipSupport enables. Each tooltip
	 * shows the element's string form, offset by 5,5 pixels, appears after 100 ms and stays for
	 * 5000 ms.
	 */
	private class RepocitoryCellLabelProvider extends CellLabelProvider {
	

		@Override
		public void update(ViewerCell cell) {
			cell.setText("wow");
		}

		@Override
		public String getToolTipText(Object element) {
			return "Tooltip (" + element +")";
		}

		@Override
		public Point getToolTipShift(Object object) {
			return new Point(5, 5);
		}

		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 100;
		}

		@Override
		public int getToolTipTimeDisplayed(Object object) {
			return 5000;
		}
		
	}

	/**
	 * Only the first selected repository is changed, even when several rows are selected. The
	 * chosen directory must be writable and empty. Otherwise a warning is shown and the repository
	 * is left unchanged.
	 */
	private final class SetLocalPathSelectionListener implements
			SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) repositoryViewer.getSelection();
			if (selection.isEmpty())
				return;
			
			GitRepository repo = (GitRepository) selection.getFirstElement();
			DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.OPEN);
			dd.setMessage("Select the directory to use as the base path for repository " + repo.getName());
			String targetDirectory = dd.open();
			if (targetDirectory == null)
				return;
			
			File file = new File(targetDirectory);
			// canWrite deletes its probe file before returning, so the probe cannot make the
			// emptiness check below fail.
			if (!canWrite(file)){
				MessageDialog.openWarning(getParentShell(), "Target Directory Problem",
						"It seems you don't have the permissions to write on " + targetDirectory + ".\n" +
						"Please try again on a diferent location.");
				return;
			}
			// listFiles returns null when the path is not a readable directory, and that case is
			// treated as empty.
			File[] children = file.listFiles();
			if (children != null && children.length != 0){
				MessageDialog.openWarning(getParentShell(), "Target Directory Problem",
						"The directory " + targetDirectory + " is not empty, please select an empty directory." );
				return;
			}
			
			repo.setLocalPath(new Path(targetDirectory));
			
			validate();
			repositoryViewer.refresh(true, true);
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
	}

	/**
	 * Any non-null choice replaces the base path text. A cancelled dialog or an unchanged path
	 * returns without further work. For a new path that is usable, existing clones under it are
	 * imported into the repository list, and local states are recalculated. The input is then
	 * reset so that only repositories still NEW are listed.
	 */
	private final class BrowseBasePathSelectionListener implements
			SelectionListener {
				
		@Override
		public void widgetSelected(SelectionEvent e) {
			String defaultBasePathBeforeChoice = gitDefaultBasePathText.getText();
			DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.OPEN);
			String basePath = dd.open();
			if (basePath != null)
				gitDefaultBasePathText.setText(basePath);
			
			if (basePath == null || basePath.equals(defaultBasePathBeforeChoice))
				return;
			if (validateBasePath()){
				List configuredRepositories = ImportGitTaskUtils.getConfiguredRepositories();
				ImportGitTaskUtils.importLocalRepositories(configuredRepositories, new File(basePath), repositories, new NullProgressMonitor());
				ImportGitTaskUtils.calculateReposLocalState(repositories, configuredRepositories, new NullProgressMonitor());
				// A fresh input object makes the content provider filter the repository list again
				// after their local states change.
				repositoryViewer.setInput(new Object());
				MessageDialog.openInformation(getParentShell(), "Repositories Reloaded", 
						"Existing repositories have been detected that match the repositories that require cloning.  These repositories have been automatically removed from the list.");
			}
			// Runs whether or not the new base path passed validation, so the decorator and Next
			// button reflect the new path.
			validate();
			repositoryViewer.refresh(true, true);
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
	}

	/**
	 * After the user confirms, clears each selected repository's local path, so calculatePath
	 * falls back to the base path for it.
	 */
	private final class UseGitDefaultPathSelectionListener implements
			SelectionListener {
				
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) repositoryViewer.getSelection();
			if (selection.isEmpty())
				return;
			
			if (!MessageDialog.openConfirm(getParentShell(), "Use Git Default Path", "Are you sure you want to use the default git base path for the selected repositories?"))
				return;
			
			for (Iterator<?> iter = selection.iterator(); iter.hasNext();) {
				GitRepository repo = (GitRepository) iter.next();
				repo.setLocalPath(null);
			}
			repositoryViewer.refresh(true, true);
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
	}
	
	/**
	 * An explicit local path wins. Otherwise, when validate is true and the base path passes
	 * validateBasePath, the result is the base path plus the repository name. For example, base
	 * "/work/git" and name "core" give "/work/git/core". In every other case the result is the
	 * placeholder "<base>/core".
	 */
	private IPath calculatePath(GitRepository repo, boolean validate){
		if (repo.getLocalPath() != null)
			return repo.getLocalPath();
		
		if (validate && validateBasePath()){
			return new Path(gitDefaultBasePathText.getText()).append(repo.getName());
		}
		
		return new Path("<base>").append(repo.getName());
	}
	
}
