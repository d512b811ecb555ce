/*
 * Lets the user type a blueprint title that no installed blueprint already uses.
 * createBodyContents prefills a text field with a suggested title, and a modify listener keeps the
 * trimmed text in the title field and refreshes the container's buttons. validate decides
 * completeness and also shows or hides an error decoration on the field. goForward stores the
 * validated title in IBlueprintTitleContext with the flag true. Installed blueprints are fetched
 * lazily and shared by suggestion and validation.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ChooseBlueprintTitlePage extends TitledContentPage {

	/**
	 * Holds the current candidate title: the suggestion at first, then the trimmed field text
	 * after each edit.
	 */
	private String title;
	/**
	 * Created at the end of createBodyContents; validate, isComplete and goForward dereference it,
	 * so they need the body built first.
	 */
	private ControlDecoration decoratorError;
	private Set<ClientBlueprint> installedBlueprints;

	public ChooseBlueprintTitlePage() {
		super(ChooseBlueprintTitleKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		title = getSuggestedTitle();
		Composite body = new TransComposite(
				"body", (ITransBrandingProvider) getContextProvider().getContext(IShellBrandingContext.class), parent);

		// Two columns: the message spans both, then the label and the text field share the second
		// row.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		body.setLayout(layout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// top message
		TransLabel topLabel = getToolkit().createLocalizedMessageLabel(body, ChooseBlueprintTitleKeys.MESSAGE);
		topLabel.setLayoutData(new GridData(
				SWT.FILL, SWT.NONE, true, false,
				2, 1));
		getToolkit().adjustForFullWidth(topLabel);
		
		getToolkit().createLocalizedMessageLabel(body, ChooseBlueprintTitleKeys.LABEL)
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		final Text titleText = new Text(body, SWT.BORDER | SWT.TRANSPARENT);
		// Set before the listeners are added, so the initial suggestion does not trigger
		// modifyText or updateButtons.
		titleText.setText(title);
		GridData textLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textLayout.widthHint = 100;
		textLayout.horizontalIndent = 6;
		titleText.setLayoutData(textLayout);
		titleText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
			    title = titleText.getText().trim();
			    // Container buttons are refreshed after every edit; isComplete runs validate,
			    // which also shows or hides the error decoration as a side effect.
			    getContainer().updateButtons();
			}
		});
		titleText.addTraverseListener(new TraverseListener() {
            
            @Override
            public void keyTraversed(TraverseEvent e) {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    // Pressing Return defers the forward step with asyncExec, so it runs on the UI
                    // thread after the current traverse event is handled, and only if the title is
                    // valid at that point.
                    e.widget.getDisplay().asyncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (isComplete()) {
                                getContainer().goForward();
                            }
                        }
                    });
                }
            }
        });
		
		decoratorError = new ControlDecoration(titleText, SWT.TOP | SWT.LEFT);
	}

	/**
	 * A title that was stored with the user flag is returned as is. Otherwise the sanitized source
	 * title gets a numeric suffix until it is unique: with installed titles "Work" and "Work - 1",
	 * the loop tries "Work", then "Work - 1", and returns "Work - 2". Each suffix is added to the
	 * base, never stacked.
	 */
	private String getSuggestedTitle() {
	    IBlueprintTitleContext titleContext = getContextProvider().getContext(IBlueprintTitleContext.class);
	    
	    if (titleContext.wasSetByUser()) {
	        return titleContext.getBlueprintTitle();
	    } else {
    	    String baseTitle = getContextProvider().getContext(ISourceProfileBlueprintMetaContext.class).getBlueprintMeta().getBranding().getTitle();
    	    baseTitle = ClientBlueprint.sanitizeBlueprintTitle(baseTitle);
    	    int i = 1;
    	    String suggestedTitle = baseTitle;
    	    while (!isUnique(suggestedTitle)) {
    	        suggestedTitle = baseTitle + " - " + i;
    	        i++;
    	    }
    	    return suggestedTitle;
	    }
	}

	@Override
	public boolean canGoBack() {
		// Back is disabled only on the sequence machine's first step.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	public SequenceResult goForward() {
		// An invalid title yields null instead of a SequenceResult, and validate has already shown
		// the error.
		if (!validate()) {
			return null;
		}
		IBlueprintTitleContext titleContext = getContextProvider().getContext(IBlueprintTitleContext.class);
		titleContext.setBlueprintTitle(title, true);
		return SequenceResult.createNext();
	}

	@Override
	public boolean isComplete() {
		return validate();
	}

	/**
	 * The checks run in order and stop at the first error. A null or empty title gets the required
	 * message, and only a non-empty title is checked for uniqueness.
	 */
	private boolean validate() {
		IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
		
		String error = null;
		//Validate empty title
		if ((title == null) || (title.length() == 0)) {
		    error = configContext.get(ChooseBlueprintTitleKeys.ERROR_BLUEPRINT_TITLE_REQUIRED);
		}
				            
		if (error == null) {
    		//Validate title unique
            if (!isUnique(title)) {
                error = configContext.get(ChooseBlueprintTitleKeys.ERROR_BLUEPRINT_TITLE_NOT_UNIQUE);
            }
		}
		
		if (error != null) {
			decoratorError.setDescriptionText(error);
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			decoratorError.setImage(image);
			decoratorError.show();
		} else {
			decoratorError.hide();
		}

		return error == null;
	}

	/**
	 * Uses an exact, case-sensitive match against each installed blueprint's branding title; with
	 * a null installed set every title counts as unique.
	 */
	private boolean isUnique(String pTitle) {
	    Set<ClientBlueprint> blueprints = getInstalledBlueprints();
	    
	    if (blueprints == null) {
	        return true;
	    }
	    
	    for (ClientBlueprint blueprint : blueprints) {
	        if (blueprint.getBranding().getTitle().equals(pTitle)) {
	            return false;
	        }
	    }
	    
	    return true;
	}
	
	private Set<ClientBlueprint> getInstalledBlueprints() {
	    // A null result from the context is not cached, so the lookup repeats on each call in that
	    // case.
	    if (installedBlueprints == null) {
	        installedBlueprints = getContextProvider().getContext(IInstalledBlueprintsContext.class).getInstalledBlueprints();
	    }
	    return installedBlueprints;
	}
	
}
