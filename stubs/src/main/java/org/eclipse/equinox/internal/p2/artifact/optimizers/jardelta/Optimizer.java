// Stand-in for p2's jar delta optimizer (org.eclipse.equinox.p2.artifact.optimizers, which no
// registry serves); written from its caller in this code base (the site tools' --optimize).
package org.eclipse.equinox.internal.p2.artifact.optimizers.jardelta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IProcessingStepDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ProcessingStepDescriptor;

/**
 * Adds jar deltas to a repository: for the newest width versions of each bundle, a delta against
 * each of its depth predecessors (format "jardelta", processing step JarDelta whose data is the
 * predecessor's key). A delta is a zip of the entries that are new or changed, with
 * META-INF/DELETES naming the entries the predecessor has and the version lacks.
 */
public class Optimizer {

    public static final String JAR_DELTA_FORMAT = "jardelta";
    public static final String JAR_DELTA_STEP = "org.eclipse.equinox.p2.processing.JarDelta";

    private final IArtifactRepository repository;
    private final int width;
    private final int depth;

    public Optimizer(IArtifactRepository repository, int width, int depth) {
        this.repository = repository;
        this.width = width;
        this.depth = depth;
    }

    public void run() {
        Map<String, List<IArtifactDescriptor>> versions = new HashMap<String, List<IArtifactDescriptor>>();
        for (IArtifactDescriptor descriptor : repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS, null)) {
            IArtifactKey key = descriptor.getArtifactKey();
            if ("osgi.bundle".equals(key.getClassifier()) && descriptor.getProperty(IArtifactDescriptor.FORMAT) == null
                    && descriptor.getProcessingSteps().length == 0) {
                versions.computeIfAbsent(key.getId(), id -> new ArrayList<IArtifactDescriptor>()).add(descriptor);
            }
        }
        for (List<IArtifactDescriptor> list : versions.values()) {
            list.sort(Comparator.comparing((IArtifactDescriptor d) -> d.getArtifactKey().getVersion()).reversed());
            for (int i = 0; i < Math.min(width, list.size()); i++) {
                for (int j = i + 1; j <= i + depth && j < list.size(); j++) {
                    addDelta(list.get(i), list.get(j));
                }
            }
        }
    }

    private void addDelta(IArtifactDescriptor target, IArtifactDescriptor predecessor) {
        IArtifactKey from = predecessor.getArtifactKey();
        String fromKey = from.getClassifier() + "," + from.getId() + "," + from.getVersion();
        for (IArtifactDescriptor existing : repository.getArtifactDescriptors(target.getArtifactKey())) {
            for (IProcessingStepDescriptor step : existing.getProcessingSteps()) {
                if (JAR_DELTA_STEP.equals(step.getProcessorId()) && fromKey.equals(step.getData())) {
                    return;
                }
            }
        }
        try {
            byte[] delta = delta(entries(predecessor), entries(target));
            ArtifactDescriptor descriptor = new ArtifactDescriptor(target);
            descriptor.setProperty(IArtifactDescriptor.FORMAT, JAR_DELTA_FORMAT);
            descriptor.setProperty(IArtifactDescriptor.DOWNLOAD_MD5, null);
            descriptor.setProperty("download.checksum.md5", null);
            descriptor.setProperty("download.checksum.sha-256", null);
            descriptor.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(delta.length));
            descriptor.setProcessingSteps(new IProcessingStepDescriptor[] { new ProcessingStepDescriptor(JAR_DELTA_STEP, fromKey, true) });
            try (OutputStream out = repository.getOutputStream(descriptor)) {
                out.write(delta);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not make a delta of " + target.getArtifactKey() + " from " + from, e);
        }
    }

    private Map<String, byte[]> entries(IArtifactDescriptor descriptor) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        repository.getRawArtifact(descriptor, raw, null);
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (InputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(raw.toByteArray()))) {
            ZipInputStream zip = (ZipInputStream) in;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static byte[] delta(Map<String, byte[]> from, Map<String, byte[]> to) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            StringBuilder deletes = new StringBuilder();
            for (String name : from.keySet()) {
                if (!to.containsKey(name)) {
                    deletes.append(name).append('\n');
                }
            }
            for (Map.Entry<String, byte[]> entry : to.entrySet()) {
                if (!Arrays.equals(entry.getValue(), from.get(entry.getKey()))) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry("META-INF/DELETES"));
            zip.write(deletes.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
