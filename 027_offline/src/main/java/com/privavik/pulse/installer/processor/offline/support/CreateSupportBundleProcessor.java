/*
 * Builds a diagnostic support bundle during an install. run reads the configured file prefix and
 * base directory, gives this processor to a SupportBundleBuilder as its only contributor, and
 * stores the resulting file in the support bundle context. While generating, the builder calls
 * back into addSupportFiles, which adds installer settings documents, the sequence stack, any
 * recorded unexpected errors, the install log and a report of which antivirus products have
 * registry keys. The static scanner list is filled once when the class loads and is only read
 * afterwards.
 */
package com.privavik.pulse.installer.processor.offline.support;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;
import com.privavik.pulse.client.common.winregistry.IRegistryEnabledPlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.client.common.provisioning.support.SupportBundleBuilder;
import com.privavik.pulse2.common.support.ISupportBundleBuilder;
import com.privavik.pulse2.common.support.ISupportBundleContributor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ConfigurationConsumer(SupportBundleKeys.class)
@ContextConsumer({
  IConfigurationContext.class,
  IInstallerDataSourceContext.class,
  IUnexpectedErrorContext.class
})
@ContextProvider(ISupportBundleContext.class)
public class CreateSupportBundleProcessor extends Processor implements ISupportBundleContributor {
  
  // Each entry is probed in generateEnvironmentFile, and the report lists the scanners in the
  // order they are added here.
  private static final List<VirusScanner> SCANNERS = new ArrayList<VirusScanner>();
  static {
    addLocalMachineScanner(SCANNERS, "Avast AntiVirus", "SOFTWARE\\ALWIL Software\\Avast");
    addLocalMachineScanner(SCANNERS, "Avira AntiVir", "SOFTWARE\\Avira");
    addLocalMachineScanner(SCANNERS, "AVG AntiVirus", "SOFTWARE\\AVG");
    addLocalMachineScanner(SCANNERS, "BitDefender AntiVirus", "SOFTWARE\\BitDefender");
    addLocalMachineScanner(SCANNERS, "BullGuard Antivirus", "SOFTWARE\\BullGuard Ltd.\\BullGuard\\Antivirus");
    addLocalMachineScanner(SCANNERS, "Computer Associates", "SOFTWARE\\ComputerAssociates");
    addLocalMachineScanner(SCANNERS, "G DATA AntiVirus", "SOFTWARE\\G DATA");
    addLocalMachineScanner(SCANNERS, "ESET Nod32 AntiVirus", "SOFTWARE\\ESET\\Nod");
    addLocalMachineScanner(SCANNERS, "Kaspersky Laboratories", "SOFTWARE\\KasperskyLab");
    addLocalMachineScanner(SCANNERS, "Panda Software", "Software\\Panda Software");
    addLocalMachineScanner(SCANNERS, "Norton AntiVirus", "SOFTWARE\\Symantec\\Norton AntiVirus");
    addLocalMachineScanner(SCANNERS, "Norton Internet Security", "SOFTWARE\\Symantec\\Internet Security");
    addLocalMachineScanner(SCANNERS, "Network Associates (McAfee)", "SOFTWARE\\Network Associates");
    addLocalMachineScanner(SCANNERS, "McAfee Technologies", "SOFTWARE\\McAfee");
    addLocalMachineScanner(SCANNERS, "Trend Micro", "SOFTWARE\\TrendMicro");
    addLocalMachineScanner(SCANNERS, "VIPRE and/or SunBelt Software", "SOFTWARE\\Sunbelt Software");
    addLocalMachineScanner(SCANNERS, "Webroot Technologies", "SOFTWARE\\Webroot");
  }
  
  // Every scanner added through this helper is rooted at HKEY_LOCAL_MACHINE; note that the label
  // comes after the key path in the constructor call.
  private static final void addLocalMachineScanner(List<VirusScanner> scanners, String label, String keyPath) {
    scanners.add(new VirusScanner(WindowsRegistryRootKey.HKEY_LOCAL_MACHINE, keyPath, label));
  }
  
  // Pairs one registry location with the label printed for it in the environment report.
  private static class VirusScanner {
    protected WindowsRegistryRootKey rootKey;
    protected String key;
    protected String label;
    
    protected VirusScanner(WindowsRegistryRootKey rootKey, String key, String label) {
      this.rootKey = rootKey;
      this.key = key;
      this.label = label;
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getTotalWork() {
    return 50;
  }

  /**
   * {@inheritDoc}
   */
  public SequenceResult run(IProgressMonitor pm) {
    IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
    String prefix = configuration.get(SupportBundleKeys.BUNDLE_PREFIX);
    // Any Throwable from choosing the directory or building the bundle is logged and swallowed, so
    // in that case no bundle is stored in the support bundle context.
    try {
      File baseDir = getBaseDirectory();
      File bundle = createSupportBundle(baseDir, prefix, pm);
      getContextProvider().getContext(ISupportBundleContext.class)
        .setSupportBundle(bundle);
    } catch (Throwable t) {
      InstallLog.io().log(Level.SEVERE, "Could not create a support bundle", t);
    }
    // The sequence continues whether or not a bundle was created.
    return SequenceResult.createNext();
  }

  private static enum BaseDirectoryOption {
    HOME,
    TEMP;
  }

  private File getBaseDirectory() {
    IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
    // Upper-casing lets the configured value match the enum case-insensitively, so "Home" or
    // "home" both resolve to HOME.
    String option = configuration.get(SupportBundleKeys.BUNDLE_BASE_DIRECTORY).toUpperCase();
    BaseDirectoryOption result;
    try {
      result = BaseDirectoryOption.valueOf(option);
    } catch (Throwable t) {
      result = BaseDirectoryOption.TEMP;
    }
    switch (result) {
    case HOME:
      return OSServices.getUserHome();
    case TEMP:
    default:
      // The temporary directory comes from the JVM's java.io.tmpdir system property.
      return new File(System.getProperty("java.io.tmpdir"));
    }
  }

  private File createSupportBundle(File directory, String prefix, IProgressMonitor pm) throws Exception {
    // Passing this processor as the single contributor is what makes the builder call
    // addSupportFiles while generate runs.
    SupportBundleBuilder builder = new SupportBundleBuilder(null, SupportBundleBuilder.SupportBundleGranularity.LOW, Collections.singleton(this));
    builder.generate(directory, prefix, -1, pm);
    // Valid only after generate has completed, which is why it is read last.
    return builder.getTargetFile();
  }

  /**
   * {@inheritDoc}
   */
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
    // unused
  }

  /**
   * {@inheritDoc}
   */
  public void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor pm) throws IOException {
    IInstallerDataSourceContext dataSource = getContextProvider().getContext(IInstallerDataSourceContext.class);
    // Nine units cover six settings files, the sequence dump, the error list and the environment
    // report; when there are no errors, only eight of them are consumed.
    SubMonitor sm = SubMonitor.convert(pm, 9);
    // get the artifacts.xml, blueprint.xml, content.xml, installer.xml and properties as well as software.xml if available - copy into same directory
    addFromInstallerSettings(builder, dataSource, "artifacts.xml", sm.newChild(1));
    addFromInstallerSettings(builder, dataSource, "blueprint.xml", sm.newChild(1));
    addFromInstallerSettings(builder, dataSource, "content.xml", sm.newChild(1));
    addFromInstallerSettings(builder, dataSource, "installer.xml", sm.newChild(1));
    addFromInstallerSettings(builder, dataSource, "properties.xml", sm.newChild(1));
    addFromInstallerSettings(builder, dataSource, "software.xml", sm.newChild(1));
    // add current sequence stack dump and any errors we may have stumbled upon
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out);
    getContextProvider().getSequenceMachine().logSequenceStackTo(ps);
    // The PrintStream is flushed before the bytes are taken, so everything written to it reaches
    // the buffer that is copied into sequence.txt.
    ps.flush();
    builder.addStream(new ByteArrayInputStream(out.toByteArray()), "oneinstall/sequence.txt");
    sm.worked(1);
    List<IStatus> unexpectedErrors = getContextProvider().getContext(IUnexpectedErrorContext.class).getErrors();
    // errors.txt is only written, and its progress unit only counted, when at least one unexpected
    // error was recorded.
    if (unexpectedErrors != null && !unexpectedErrors.isEmpty()) {
      out = new ByteArrayOutputStream();
      ps = new PrintStream(out);
      int numErrors = 0;
      // Errors are numbered from 1, so two errors produce "++ ERROR #1" and "++ ERROR #2" sections
      // followed by "++ END OF ERRORS".
      for (IStatus error : unexpectedErrors) {
        numErrors++;
        ps.println("++ ERROR #" + numErrors);
        ps.println();
        appendStatus(error, ps);
        ps.println();
      }
      ps.println("++ END OF ERRORS");
      ps.flush();
      builder.addStream(new ByteArrayInputStream(out.toByteArray()), "oneinstall/errors.txt");
      sm.worked(1);
    }
    // add the install log
    builder.addFile(InstallLog.getLocationAndFlush(), "logs/oneinstall.log");
    // capture environmental information we can probe - currently only concerned with anti-virus software
    generateEnvironmentFile(builder);
    sm.worked(1);
  }
  
  // Writes one line per scanner, for example "Avira AntiVir - Installed". On platforms whose
  // services cannot query the registry, every scanner is reported as not installed. If a probe
  // throws, the remaining scanners are skipped, and the stack trace is appended to the same text,
  // which is still added as environment.txt.
  private void generateEnvironmentFile(ISupportBundleBuilder builder) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out);
    try {
      ps.println("Virus Scanners:");
      IPlatformServices services = PlatformServices.getInstance();
      for (VirusScanner scanner : SCANNERS) {
        ps.print(scanner.label + " - ");
        // The key only needs to exist under its root key; nothing inside it is read.
        if (services instanceof IRegistryEnabledPlatformServices
            && ((IRegistryEnabledPlatformServices) services).isRegistryKeyDefined(scanner.rootKey, scanner.key)) {
          ps.println("Installed");
        } else {
          ps.println("Not Installed");
        }
      }
    } catch (Throwable t) {
      InstallLog.sequence().log(Level.SEVERE, "Could not read registry looking for virus scanners", t);
      t.printStackTrace(ps);
    }
    ps.flush();
    builder.addStream(new ByteArrayInputStream(out.toByteArray()), "oneinstall/environment.txt");
  }

  // Walks the status tree depth first: a multi-status is printed before its children, and each
  // child is expanded recursively, so nested causes appear directly beneath their parent. A null
  // child array ends that branch.
  private void appendStatus(IStatus status, PrintStream out) {
    if (status.isMultiStatus()) {
      printStatus(status, out);
      IStatus[] children = status.getChildren();
      if (children == null) {
        return;
      }
      for (IStatus child : children) {
        appendStatus(child, out);
      }
    } else {
      printStatus(status, out);
    }
  }

  // Writes the status's string form, then the stack trace of its exception when one is attached.
  private void printStatus(IStatus status, PrintStream out) {
    out.println(status);
    Throwable t = status.getException();
    if (t != null) {
      t.printStackTrace(out);
    }
  }

  // The stream is closed in the finally block even when addStream throws; a failure while closing
  // is ignored, so it cannot replace the outcome of the copy.
  private void addFromInstallerSettings(ISupportBundleBuilder builder, IInstallerDataSourceContext dataSource, String key, IProgressMonitor pm) throws IOException {
    InputStream in = dataSource.getData(key);
    if (in == null) {
      return;
    }
    try {
      builder.addStream(in, "oneinstall/" + key);
    } finally {
      try {
        in.close();
      } catch (Exception e) {
        // ignore
      }
    }
  }
}
