/*
 * Builds the page shown after an uninstall that raised warnings. It shows a description, a bold
 * message, a label, and a bordered scrolling table of every entry in the installer warning
 * context, each with a warning or error icon. Rows come from SuccessWithWarningsContentProvider,
 * and icons and text from SuccessWithWarningsLabelProvider, both set once when the body is built.
 * Navigation matches the plain success page: no back or cancel, always complete, and forward
 * yields next.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.SuccessWithWarningsContentProvider;
import com.privavik.pulse.installer.module.ui.result.SuccessWithWarningsLabelProvider;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The success page displayed when an uninstall operation completed with warnings. 
 * 
 */
public class UninstallSuccessWithWarningsPage extends TitledContentPage {

	public UninstallSuccessWithWarningsPage() {
		super(UninstallSuccessWithWarningsKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		// no vertical spacing between the body rows
		((GridLayout) parent.getLayout()).verticalSpacing = 0;
		
		TransLabel descriptionLabel = getToolkit().createLocalizedMessageLabel(parent, UninstallSuccessWithWarningsKeys.DESCRIPTION);
		if (descriptionLabel != null) {
			descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			getToolkit().adjustForFullWidth(descriptionLabel);
		}
		
		TransLabel imageLabel = getToolkit().createLocalizedMessageLabel(parent, UninstallSuccessWithWarningsKeys.MESSAGE);
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		imageLabel.setDropEffect(true);
		// The bold font copies the name and height of the first font data entry only; any further
		// entries are ignored.
		FontData fontDatas[] = imageLabel.getFont().getFontData();
		final Font boldFont = new Font(imageLabel.getDisplay(), fontDatas[0].getName(), fontDatas[0].getHeight(), SWT.BOLD);
		imageLabel.setFont(boldFont);
		// A Font created here is not owned by the label, so it is disposed together with the label
		// to release its native handle; setFont alone would leave it allocated.
		imageLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		
		getToolkit().adjustForFullWidth(imageLabel);
		
		TransLabel warningLabel = getToolkit().createLocalizedMessageLabel(parent, UninstallSuccessWithWarningsKeys.LABEL);
		warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// The shell branding context is cast to ITransBrandingProvider; the cast throws if that
		// context does not implement it.
		TransComposite transComposite = new TransComposite("warning", (ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), parent);
		transComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		transComposite.setLayout(layout);
		
		IInstallerWarningContext warningContext = getWarningContext();
		
		TableViewer viewer = new TableViewer(transComposite, SWT.BORDER | SWT.V_SCROLL);
		viewer.setContentProvider(new SuccessWithWarningsContentProvider());
		IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class);
		// The label provider receives both icons once, up front, rather than looking them up for
		// each row.
		viewer.setLabelProvider(new SuccessWithWarningsLabelProvider(imagesContext.get(UninstallSuccessWithWarningsKeys.WARNING_IMAGE), imagesContext.get(UninstallSuccessWithWarningsKeys.ERROR_IMAGE)));
		Table table = viewer.getTable();
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 6;
		table.setLayoutData(layoutData);
		TableColumn imageColumn = new TableColumn(table, SWT.LEFT);
		// The column packing below recomputes this width from the icon cells, so 38 pixels is only
		// the starting size.
		imageColumn.setWidth(38);
		TableColumn descriptionColumn = new TableColumn(table, SWT.LEFT|SWT.WRAP);
		// The input is set before the columns are packed so that packing measures the real warning
		// rows; packing first would size the columns for an empty table.
		viewer.setInput(warningContext.getWarnings());
		descriptionColumn.pack();
		imageColumn.pack();
		// Passing true makes the table recompute its size rather than reuse cached values, now
		// that the columns have changed.
		table.pack(true);
	}

	private IInstallerWarningContext getWarningContext() {
		return getContextProvider().getContext(IInstallerWarningContext.class);
	}
	
	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean canCancel() {
		return false;
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}

	@Override
	public boolean isComplete() {
		return true;
	}
	
	@Override
	public String getForwardText() {
		// The forward label comes from UninstallSuccessKeys, so both success pages share one
		// button text.
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		return configurationContext.get(UninstallSuccessKeys.FORWARD);
	}
}
