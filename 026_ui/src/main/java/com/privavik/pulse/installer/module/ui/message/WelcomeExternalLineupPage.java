/*
 * Asks for the lineup location through a text field with an error decoration, a browse button, and
 * an error notification that appears when an earlier check failed. The location string is the
 * single value edited by typing, browsing and open-file events. isComplete parses it into
 * locationURI and shows or hides the decoration; goForward then stores that URI in the context and
 * clears the failed-check flag. As a container open-file listener, the page can receive a file
 * before its body exists; createBodyContents replays that file, and openFile then advances
 * asynchronously.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.IOpenFileListener;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IExternalLineupLocationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the user for the external location of the lineup file.
 * 
 */
public class WelcomeExternalLineupPage extends TitledContentPage implements
    IOpenFileListener {

  protected Text locationText; // Shows the location of the chosen external configuration file

  /**
   * Starts as the empty string, so the text field is filled with "" when no earlier location
   * exists.
   */
  protected String location = "";

  protected ControlDecoration decoratorError;

  /**
   * Set by isComplete, which leaves it null after failed validation, or by openFile; goForward
   * stores whatever value it holds at that moment.
   */
  private URI locationURI;
  private IGUIContainer container;
  /**
   * The last file received through openFile, kept so createBodyContents can replay it if it
   * arrived before the body was built.
   */
  private File openTriggered;

  public WelcomeExternalLineupPage(IGUIContainer container) {
    super(WelcomeExternalLineupKeys.TITLE);
    this.container = container;
    // Registration happens at construction; unregister, called from goForward or by the module
    // when the page is skipped, removes it.
    container.addOpenFileListener(this);
  }

  public void createBodyContents(Composite parent) {
    IExternalLineupLocationContext context = getContextProvider()
        .getContext(IExternalLineupLocationContext.class);

    // Pre-fills from the context: file URIs are shown as a plain path, so file:/tmp/a.oneinstall
    // shows /tmp/a.oneinstall, and any other URI is shown as its unencoded string.
    if (context.getExternalLineupLocation() != null) {
      URI originalURI = context.getExternalLineupLocation();
      if (URIUtil.isFileURI(originalURI)) {
        location = originalURI.getPath();
      } else {
        location = URIUtil.toUnencodedString(originalURI);
      }
      locationURI = originalURI;
    }

    Composite composite = new TransComposite(
        "body",
        (ITransBrandingProvider) getContextProvider().getContext(
            IShellBrandingContext.class), parent);
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

    TransLabel label = getToolkit().createLocalizedMessageLabel(composite,
        WelcomeExternalLineupKeys.MESSAGE);
    GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
    gridData.horizontalSpan = 2;
    label.setLayoutData(gridData);
    getToolkit().adjustForFullWidth(label);

    getToolkit()
        .createLocalizedMessageLabel(composite,
            WelcomeExternalLineupKeys.LOCATION_LABEL).setLayoutData(
            new GridData(SWT.LEFT, SWT.CENTER, false, false));
    locationText = new Text(composite, SWT.BORDER | SWT.TRANSPARENT);
    getToolkit().adaptFont(locationText);
    locationText.setText(location);
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData.widthHint = 100;
    gridData.horizontalIndent = 6;
    locationText.setLayoutData(gridData);
    locationText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Keeps location in step with the field, trimmed, and asks the container to refresh its
        // buttons.
        location = locationText.getText().trim();
        getContainer().updateButtons();
      }
    });
    locationText.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if (e.detail == SWT.TRAVERSE_RETURN) {
          // Enter moves forward only if isComplete passes, and the move is posted with asyncExec
          // so it runs after the traverse event has been handled.
          e.widget.getDisplay().asyncExec(new Runnable() {

            public void run() {
              if (isComplete()) {
                getContainer().goForward();
              }
            }
          });
        }
      }
    });

    // Starts with no image; isComplete shows or hides it.
    decoratorError = new ControlDecoration(locationText, SWT.LEFT | SWT.TOP);

    Button button = new Button(composite, SWT.NONE);
    gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
    gridData.horizontalSpan = 2;
    button.setLayoutData(gridData);
    button
        .setText(getContextProvider().getContext(
            IConfigurationContext.class)
            .get(WelcomeExternalLineupKeys.BROWSE_LABEL));
    getToolkit().adaptFont(button);

    // When a previous location check failed, the stored reason is shown in a full-width
    // notification under the field.
    if (context.hasFailedLocationCheck()) {

      final IShellBrandingContext branding = getContextProvider()
          .getContext(IShellBrandingContext.class);

      TransNotification errorBox = getToolkit().createDirectNotification(
          "notification", composite);

      errorBox.show(getContextProvider().getContext(
          IImagesContext.class).get(WelcomeExternalLineupKeys.ERROR_IMAGE),
          context.getFailedLocationCheckReason(), null, null, null);
      gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      gridData.horizontalSpan = 2;
      gridData.verticalIndent = 8;
      errorBox.setLayoutData(gridData);
      getToolkit().adjustForFullWidth(errorBox);
    }

    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        FileDialog dialog = new FileDialog(
            getContainer().getShell(), SWT.OPEN);
        dialog
            .setText(getContextProvider().getContext(
                IConfigurationContext.class)
                .get(WelcomeExternalLineupKeys.BROWSE_MESSAGE));
        // The dialog starts from the current text: a file URI is reduced to its path, and any text
        // that does not parse is used as typed; an empty value leaves the dialog's default folder.
        String currentLocation = locationText.getText().trim();
        try {
          URI currentURI = URIUtil.fromString(currentLocation);
          if (URIUtil.isFileURI(currentURI)) {
            currentLocation = currentURI.getPath();
          }
        } catch (Exception ex) {
          // not a URI; the typed text is used as it is
        }
        if (currentLocation.length() > 0) {
          dialog.setFilterPath(currentLocation);
        }
        String result = dialog.open();
        if (result != null) {
          File resultFile = new File(result);
          // The chosen file is stored as an unencoded file URI of its absolute path; setText also
          // fires the modify listener, which re-trims the same value.
          WelcomeExternalLineupPage.this.location = URIUtil
              .toUnencodedString(resultFile.getAbsoluteFile().toURI());
          locationText.setText(WelcomeExternalLineupPage.this.location);
          getContainer().updateButtons();
        }
      }
    });

    // A file opened before the body existed is replayed now; because locationText exists at this
    // point, openFile also posts the forward move.
    if (openTriggered != null) {
      openFile(openTriggered);
    } else {
      // Otherwise the field gets one deferred repaint, skipped if it has been disposed in the
      // meantime.
      Display.getCurrent().asyncExec(new Runnable() {
        public void run() {
          if (locationText != null && !locationText.isDisposed()) {
            locationText.redraw();
          }
        }
      });
    }
  }

  public boolean isComplete() {
    String error = null;

    if (location != null) {
      try {
        locationURI = URIUtil.fromString(location);
        if (locationURI.getScheme() == null) {
          // incomplete path without a scheme
          throw new Exception("Missing component");
        }

      } catch (Exception ex) {
        //relative path
        if (new File(location).exists()) {
          locationURI = new File(location).toURI();
        } else {
          error = getContextProvider().getContext(
              IConfigurationContext.class)
              .get(WelcomeExternalLineupKeys.LOCATION_INVALID);
          locationURI = null;
        }
      }
    } else {
      error = getContextProvider().getContext(
          IConfigurationContext.class)
          .get(WelcomeExternalLineupKeys.LOCATION_INVALID);
      locationURI = null;
    }

    // Alter the decoration accordingly
    if (error != null) {
      decoratorError.setDescriptionText(error);
      // The error icon is the standard JFace field-decoration error image.
      Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
          FieldDecorationRegistry.DEC_ERROR).getImage();
      decoratorError.setImage(image);
      decoratorError.show();
    } else {
      decoratorError.hide();
    }

    return (error == null);
  }

  public SequenceResult goForward() {
    IExternalLineupLocationContext context = getContextProvider()
        .getContext(IExternalLineupLocationContext.class);
    // Clears any earlier failure before storing the location, so a later showing of the page
    // starts without the error notification.
    context.setFailedLocationCheck(false, null);

    context.setExternalLineupLocation(locationURI);

    unregister();

    return SequenceResult.createNext();
  }

  public boolean canGoBack() {
    return false;
  }

  public SequenceResult goBackward() {
    // Returns null because backward navigation is never offered; canGoBack is false.
    return null;
  }

  public void unregister() {
    container.removeOpenFileListener(this);
  }

  /**
   * This can run before the body exists. It records the file, sets the location directly without
   * validation and, once the body exists, moves forward asynchronously on the UI thread; before
   * that, createBodyContents replays it.
   */
  public void openFile(File file) {
    InstallLog.sequence().log(Level.INFO,
        "Redirecting .oneinstall to use: " + file);

    this.openTriggered = file;
    this.location = file.getAbsolutePath();
    // Both values are taken from the file directly, bypassing isComplete, so goForward stores this
    // URI even though the decoration was never checked.
    this.locationURI = file.toURI();

    if (locationText != null) {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          getContainer().goForward();
        }
      });
    }
  }
}
