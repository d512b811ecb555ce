/*
 * Merges the stored usage metrics of several per-edition license groups into one unified license
 * group, as a background job. doRun finds the metric entity for each group named in
 * MYECLIPSE_LICENSES and stops early if none exists, then finds or creates the unified entity. It
 * sums every group's correlation rows by time, type and resolution into one row per key for the
 * unified entity, and links each group's ticks to the unified entity once per tick ID. It then
 * folds the all-time global counts and appends the monthly machine usage. The licensesKeys list,
 * filled first, is the shared state that every later step reads.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.server.delivery.api.EventReportingJob;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationCount;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.model.PersistentTickEntity;
import com.privavik.pulse.server.delivery.ws.MySQLSafeQueryUtil;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A job that runs the migration steps in a fixed order on one EntityManager, reporting progress
 * through a SubMonitor of 1000 units.
 */
public class MyEclipseLicenseMetricsMigrationJob extends EventReportingJob {

    /**
     * ENTITY_REF of the unified group. updateGlobalMetrics also treats any global entity whose id
     * starts with this name plus a space as a source group.
     */
    private static final String MY_ECLIPSE_LICENSE_NAME = "MyEclipse";
    /**
     * Edition group names looked up as LICENSE_GROUP entities. Only names that already have an
     * entity get an entry in licensesKeys.
     */
    private final String[] MYECLIPSE_LICENSES = new String[] { "MyEclipse Professional",
            "MyEclipse Blue", "MyEclipse Spring", "MyEclipse Bling" };
    /**
     * One entry per edition group found in the database, in MYECLIPSE_LICENSES order. doRun adds
     * the row counts before any later step reads them.
     */
    private List<MyEclipseLicenseInfo> licensesKeys;

    public MyEclipseLicenseMetricsMigrationJob() {
        super("MyEclipse unified licenses migration");
        this.licensesKeys = new ArrayList<MyEclipseLicenseInfo>();
    }

    @Override
    protected IStatus doRun(IProgressMonitor monitor_) {
        // The 1000 units are split 10 (lookup), 10 (counting), 30 (reading correlations), 50
        // (creating correlations), 850 (ticks), 25 (global metrics) and 25 (machine usage), which
        // adds up to exactly 1000.
        SubMonitor monitor = SubMonitor.convert(monitor_, 1000);
        long startTime = System.currentTimeMillis();

        // The only EntityManager used by every step. The helpers begin and commit their own batch
        // transactions, so no transaction may be open when findMetricEntity or a batch loop
        // starts.
        EntityManager em = EntityManagerServices.getInstance().createEntityManager();
        try {

            // retrieve MyEclipse metric entities for different myeclipse
            // licenses
            for (String licenseGroup : MYECLIPSE_LICENSES) {
                // createIfNeeded is false, so editions with no data are skipped instead of being
                // given empty entities.
                PersistentMetricEntity myEclipseEntity = findMetricEntity(
                        PersistentMetricEntityType.LICENSE_GROUP, licenseGroup, false, em);
                if (myEclipseEntity != null)
                    licensesKeys.add(new MyEclipseLicenseInfo(licenseGroup, myEclipseEntity
                            .getId()));
            }

            // check if MyEclipse metrics exist in the database
            if (licensesKeys.isEmpty()) {
                // Nothing to merge, so the job returns at once. The finally block still closes the
                // EntityManager and clears the running flag.
                DeliveryLog.io().log(
                        Level.INFO,
                        "MyEclipse License Migration: There are no MyEclipse metrics, "
                                + "no migration is needed");
                return Status.OK_STATUS;
            }

            // here we are sure there is at least data for one of the MyEclipse
            // licenses.
            // find the metric entity for the unified MyEclipse license. Create
            // it if doesn't exist
            PersistentMetricEntity unifiedMEEntity = findMetricEntity(
                    PersistentMetricEntityType.LICENSE_GROUP, MY_ECLIPSE_LICENSE_NAME, true, em);

            // The id is read from this entity just below, so the job stops here if it is missing.
            if (unifiedMEEntity == null) {
                DeliveryLog.io().log(
                        Level.WARNING,
                        "Unable to migrate database metrics " + "for license tracking");
                return Status.OK_STATUS;
            }

            // ------------------------------------------------
            // retrieve correlations and ticks count
            // for each license
            // ------------------------------------------------
            monitor.worked(10);
            // This id becomes ENTITY_ID on the new correlation rows and METRIC_ENT_ID on the new
            // tick links, and it forms part of the new machine-usage key.
            int unifiedMEEntityID = unifiedMEEntity.getId();
            int totalCorrCount = 0;
            int totalTicksCount = 0;
            for (MyEclipseLicenseInfo licenseInfo : licensesKeys) {

                // These counts only size the progress tasks. For example, groups with 1200 and 300
                // rows give totalCorrCount 1500 and child monitors of 1200 and 300 units.
                int correlationsCount = ((Number) em.createNativeQuery(
                        "select count(*) from METRIC_CORR where ENTITY_ID = "
                                + licenseInfo.licenseId).getSingleResult()).intValue();
                // Stored on the info object because retrieveMyEclipseCorrelations uses it again as
                // its own beginTask total.
                licenseInfo.setCorrelationCount(correlationsCount);
                totalCorrCount += correlationsCount;

                int ticksCount = ((Number) em.createNativeQuery(
                        "select count(*) from TICK_ENT where METRIC_ENT_ID = "
                                + licenseInfo.licenseId).getSingleResult()).intValue();
                licenseInfo.setTicksCount(ticksCount);
                totalTicksCount += ticksCount;
            }

            // ------------------------------------------------
            // retrieve existing MyEclipse correlations
            // ------------------------------------------------
            monitor.worked(10);
            // The 30 parent units are rescaled over the total row count, so each group's child
            // gets a share that matches its row count.
            SubMonitor subMon = monitor.newChild(30);
            subMon.beginTask("", totalCorrCount);
            // Shared across all groups. Rows with the same time, type and resolution from two
            // groups add into one entry, so the unified entity ends up with one row per key.
            Map<CorrelationKey, Integer> existingCorrelations = new HashMap<CorrelationKey, Integer>();
            for (MyEclipseLicenseInfo licenseInfo : licensesKeys)
                retrieveMyEclipseCorrelations(em, licenseInfo, existingCorrelations, subMon
                        .newChild(licenseInfo.correlationCount));

            // ------------------------------------------------
            // create new unified correlations
            // ------------------------------------------------
            createMyEclipseCorrelations(em, unifiedMEEntityID, existingCorrelations, monitor
                    .newChild(50));

            // ------------------------------------------------
            // migrate ticks to new metric entity
            // ------------------------------------------------
            Set<Long> tickIDs = new HashSet<Long>();
            // Tick migration gets 850 of the 1000 units. Each group's child is sized by its own
            // tick count.
            subMon = monitor.newChild(850);
            subMon.beginTask("", totalTicksCount);
            // tickIDs is shared across groups, so a tick linked to several editions is linked to
            // the unified entity only once, by the first group that lists it.
            for (MyEclipseLicenseInfo licenseInfo : licensesKeys) {
                migrateTickEntitiesForLicense(em, licenseInfo, unifiedMEEntityID, tickIDs, subMon
                        .newChild(licenseInfo.ticksCount));
            }

            // ------------------------------------------------
            // update global metrics
            // ------------------------------------------------
            updateGlobalMetrics(monitor.newChild(25));

            // ------------------------------------------------
            // update machines' usage
            // ------------------------------------------------
            updateMachinesUsage(em, unifiedMEEntityID, monitor.newChild(25));

            //  -------------------- done  --------------------
            new ScanAndPublishJob(null, new String[] { "metrics" }).schedule();
            // Elapsed time in seconds. For example, 12500 ms gives 12.5, which the #.## pattern
            // logs as "12.5".
            double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
            DeliveryLog.io().log(
                    Level.INFO,
                    MessageFormat.format(
                            "Migrated MyEclipse usage metrics for unified tracking "
                                    + "in {0,number,#.##} seconds", elapsedTime));

        } catch (Exception ex) {
            // Any failure in a step is only logged. The job still returns OK_STATUS below.
            DeliveryLog.io().log(
                    Level.WARNING,
                    "Unable to migrate database metrics for " + "MyEclipse license tracking", ex);
        } finally {
            // Rolls back a batch transaction left open by a failing step. Batches committed before
            // the failure stay in the database.
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
            em.close();
            monitor_.done();
            // Cleared on every exit path (success, early return or exception), so the tool sees
            // the job as finished.
            MyEclipseLicenseMetricsMigrationTool.isMyEclipseMigrationRunning = false;
        }

        return Status.OK_STATUS;
    }

    /**
     * Reads GlobalMetrics under a ModelTransaction. For each LICENSE_GROUP entity whose id starts
     * with the unified name plus a space, it adds the INSTALL, UNINSTALL and UPGRADE all-time
     * values into the unified entity: counts are summed, first keeps the minimum and last keeps
     * the maximum. The unified entity's own id has no trailing space, so it is never folded into
     * itself.
     */
    private void updateGlobalMetrics(SubMonitor monitor) throws Exception,
            DeliverySerializationException {
        DeliveryLog.io().log(Level.INFO,
                "MyEclipse License Migration: -------Updating Global Metrics ");
        // The finally block below unlocks this transaction even when saving throws.
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        try {
            GlobalMetrics globalMetrics = tx.getImmutable(GlobalMetrics.class, null);

            // the global metrics may not be available
            if (globalMetrics != null) {
                // find the "LICENSE_GROUP" node for the entire server
                GlobalMetricsEntityBucket licenseGroupMetricEntities = null;
                // Uses the first bucket of type LICENSE_GROUP. If there is none, the model is
                // still saved with only the unified entity.
                for (GlobalMetricsEntityBucket entityType : globalMetrics.getMetricEntityTypes()) {
                    if (entityType.getType() == GlobalMetricsEntityType.LICENSE_GROUP) {
                        licenseGroupMetricEntities = entityType;
                        break;
                    }
                }

                // the unified MyEclipse entity that collects the values
                GlobalMetricsEntity myEclipseEntity = globalMetrics.getOrCreateEntity(
                        GlobalMetricsEntityType.LICENSE_GROUP, MY_ECLIPSE_LICENSE_NAME);
                if (licenseGroupMetricEntities != null) {

                    for (GlobalMetricsEntity metricsEntity : licenseGroupMetricEntities
                            .getMetricEntities()) {
                        // Matches the names in MYECLIPSE_LICENSES, since each one begins with the
                        // unified name and a space. All other license groups are skipped.
                        if (!metricsEntity.getId().startsWith(MY_ECLIPSE_LICENSE_NAME
                                + " ")) {
                            // do nothing if it's not a MyEclipse license group.
                            continue;
                        }

                        SortedSet<GlobalMetricsEntityValue> metricsEntityValues = metricsEntity
                                .getValues();
                        if (metricsEntityValues == null)
                            continue;

                        // iterate each GLOBAL_ALLTIME count, from all different
                        // MyEclipse license groups
                        for (GlobalMetricsEntityValue metricEntityValue : metricsEntityValues) {

                            // The three cases fall through to the same assignment. Every other
                            // value type leaves the flag false and is skipped.
                            boolean isTypeInteresting = false;
                            switch (metricEntityValue.getType()) {
                            case INSTALL_ALLTIME:
                            case UNINSTALL_ALLTIME:
                            case UPGRADE_ALLTIME:
                                isTypeInteresting = true;
                            }

                            if (!isTypeInteresting)
                                continue;

                            // a global metric entity value to update, just for
                            // myEclipse
                            GlobalMetricsEntityValue value = getOrCreateEntityValueToUpdate(
                                    myEclipseEntity, metricEntityValue);
                            // For example, starting from a fresh value (count 0, first
                            // Long.MAX_VALUE, last Long.MIN_VALUE), a source with count 40, first
                            // 100, last 500 gives 40/100/500. A second source with count 10, first
                            // 50, last 300 then gives 50/50/500.
                            value.setCount(value.getCount() + metricEntityValue.getCount());
                            if (metricEntityValue.getFirst() < value.getFirst()) {
                                value.setFirst(metricEntityValue.getFirst());
                            }
                            if (metricEntityValue.getLast() > value.getLast()) {
                                value.setLast(metricEntityValue.getLast());
                            }
                            // Each value uses half of the remaining work, so the bar advances even
                            // though the total number of values is not known in advance.
                            monitor.setWorkRemaining(2);
                            monitor.worked(1);
                        }
                    }
                }
                // Saves the whole model, including the values added to the unified entity.
                tx.saveImmutable(globalMetrics);
            }
        } finally {
            tx.unlock();
        }
    }

    /**
     * Returns the unified entity's value of the same type, or adds a new one. A new value starts
     * with count 0, first Long.MAX_VALUE and last Long.MIN_VALUE, so the first min/max comparison
     * in updateGlobalMetrics always takes the source's first and last. If the entity has no value
     * set yet, a TreeSet is created and attached.
     */
    private GlobalMetricsEntityValue getOrCreateEntityValueToUpdate(GlobalMetricsEntity entityToUpdate,
            GlobalMetricsEntityValue metricEntityValue) {
        GlobalMetricsEntityValue valueToSave = entityToUpdate.getValue(metricEntityValue
                .getType());
        if (valueToSave != null)
            return valueToSave;

        GlobalMetricsEntityValue newValue = new GlobalMetricsEntityValue();
        newValue.setCount(0);
        newValue.setFirst(Long.MAX_VALUE);
        newValue.setLast(Long.MIN_VALUE);
        newValue.setType(metricEntityValue.getType());
        SortedSet<GlobalMetricsEntityValue> newEntitySortedSet = entityToUpdate.getValues();
        if (newEntitySortedSet == null) {
            newEntitySortedSet = new TreeSet<GlobalMetricsEntityValue>();
            entityToUpdate.setValues(newEntitySortedSet);
        }
        newEntitySortedSet.add(newValue);
        return newValue;
    }

    /**
     * Loads the gzipped properties file of machine usage, joins each group's monthly USAGE value
     * with commas, stores the result under the unified entity's key and rewrites the file. Keys
     * are the USAGE type's string, a dash, the entity id, a dash and the MONTH resolution. Errors
     * are logged and swallowed, so doRun still goes on to publish.
     */
    private void updateMachinesUsage(EntityManager em, int unifiedMEEntityID, SubMonitor monitor) {
        DeliveryLog.io().log(Level.INFO,
                "MyEclipse License Migration: -------Updating Machines Usage ");
        try {
            File myEclipseUsageFile = new File(ModelTransaction.getDataDirectory(),
                    "metrics/machines.usage.gz");
            Properties myEclipseUsage = new Properties();
            // With no usage file there is nothing to merge, so nothing is written.
            if (!myEclipseUsageFile.isFile()) {
                return;
            }
            // The file is fully loaded into memory and closed before the same path is opened again
            // for writing below.
            InputStream is = new GZIPInputStream(new FileInputStream(myEclipseUsageFile),
                    65536);
            try {
                myEclipseUsage.load(is);
            } finally {
                is.close();
            }
            String unifiedLicensesData = "";
            // in case we want to migrate any other usage fields in the future,
            // we have to modify the code below
            for (MyEclipseLicenseInfo licInfo : licensesKeys) {
                String key = PersistentMetricType.USAGE.toString() + "-" + licInfo.licenseId + "-"
                        + PersistentCorrelationResolution.MONTH;
                String usageData = myEclipseUsage.getProperty(key);
                if (usageData == null)
                    continue;

                // The comma goes only between pieces. For example, groups holding "a" and "b" give
                // "a,b", and a group with no property adds nothing.
                if (unifiedLicensesData.length() > 0)
                    unifiedLicensesData += ",";
                unifiedLicensesData += usageData;
                monitor.setWorkRemaining(2);
                monitor.worked(1);
            }
            String newKey = PersistentMetricType.USAGE.toString() + "-" + unifiedMEEntityID + "-"
                    + PersistentCorrelationResolution.MONTH;
            // Replaces any earlier value under the unified key. If no group had data, an empty
            // string is stored. The per-group keys are kept.
            myEclipseUsage.put(newKey, unifiedLicensesData);
            // Overwrites the file in place with every loaded property plus the new key.
            OutputStream os = new GZIPOutputStream(new FileOutputStream(myEclipseUsageFile),
                    65536);
            try {
                myEclipseUsage.store(os, null);
            } finally {
                os.close();
            }
        } catch (Exception ex) {
            DeliveryLog.io().log(Level.WARNING,
                    "MyEclipse License Migration: Unable to update machines usage", ex);
        }
    }

    /**
     * Pages through one group's METRIC_CORR rows 500 at a time, mapped to
     * PersistentCorrelationCount, and adds each row's count to existingCorrelations under its
     * time/type/resolution key. Paging stops at the first short page. For example, 1200 rows give
     * pages of 500, 500 and 200. Exactly 1000 rows need a third, empty query to stop.
     */
    private void retrieveMyEclipseCorrelations(EntityManager em, MyEclipseLicenseInfo licenseInfo,
            Map<CorrelationKey, Integer> existingCorrelations, SubMonitor subMon) {

        String licenseGroup = licenseInfo.licenseGroup;
        int id = licenseInfo.licenseId;
        subMon.beginTask("Retrieve Correlations for " + licenseGroup, licenseInfo.correlationCount);

        DeliveryLog.io().log(
                Level.INFO,
                "MyEclipse License Migration: -------Retrieving MyEclipse correlations for "
                        + licenseGroup);
        int start = 0;
        int SAFE_BATCH = 500;
        Query correlationsQuery = em.createNativeQuery("SELECT * FROM METRIC_CORR WHERE ENTITY_ID="
                + id, PersistentCorrelationCount.class);
        correlationsQuery.setMaxResults(SAFE_BATCH);
        correlationsQuery.setFirstResult(start);

        boolean noMoreCorrelations = false;
        int correlationsRetrieved = 0;

        while (!noMoreCorrelations) {
            List<PersistentCorrelationCount> list = correlationsQuery.getResultList();
            int size = list.size();
            if (size < SAFE_BATCH) {
                noMoreCorrelations = true;
            }
            // Checked before the page is processed, so it logs on the first page (0 retrieved) and
            // then whenever the running total is a multiple of 5000.
            if (correlationsRetrieved % 5000 == 0) {
                DeliveryLog.io().log(
                        Level.INFO,
                        MessageFormat.format(
                                "MyEclipse License Migration: Retrieving correlations "
                                        + "{0} to {1} for {2}", start, correlationsRetrieved + size,
                                licenseGroup));

            }

            // collect all the correlations for all the licenses
            for (PersistentCorrelationCount count : list) {

                CorrelationKey corrKey = new CorrelationKey(count.getWhen(), count.getType(),
                        count.getResolution());
                // Adds to any sum already stored for this key from earlier pages or earlier
                // groups. A missing key counts as 0.
                existingCorrelations.put(
                        corrKey,
                        (existingCorrelations.get(corrKey) == null ? 0 : existingCorrelations
                                .get(corrKey).intValue())
                                + count.getCount());
                correlationsRetrieved++;
                subMon.worked(1);
            }

            // Moves the offset one full page forward for the next query.
            start += SAFE_BATCH;
            correlationsQuery.setFirstResult(start);
        }

        DeliveryLog
                .io()
                .log(Level.INFO,
                        MessageFormat
                                .format("MyEclipse License Migration: Finish retrieving correlations "
                                        + "for {0}, {1} correlations retrieved", licenseGroup,
                                        correlationsRetrieved));
    }

    /**
     * Persists one unified-entity row per map key, committing every 500 rows. A transaction is
     * begun whenever the batch counter is 0, so an empty map opens none. For example, 1234 keys
     * commit at 500 and 1000 inside the loop, then the remaining 234 after it, logging a total of
     * 1234.
     */
    private void createMyEclipseCorrelations(EntityManager em, int unifiedMEEntityID,
            Map<CorrelationKey, Integer> existingCorrelations, SubMonitor monitor) {

        monitor.beginTask("Create MyEclipse Correlations", existingCorrelations.size());

        // create new unified correlations here. Manual transaction begin/commit
        // it will be used for batch transactions
        // all new correlations will be persisted
        DeliveryLog.io().log(Level.INFO,
                "MyEclipse License Migration: -------Creating new MyEclipse correlations");
        int total = 0;
        int SAFE_BATCH = 500;
        int correlationsPersisted = 0;
        for (CorrelationKey corrKey : existingCorrelations.keySet()) {

            // Opens the transaction for a new batch, either the first one or the next after a
            // commit.
            if (correlationsPersisted == 0) {
                em.getTransaction().begin();
            }

            Integer correlationValue = existingCorrelations.get(corrKey);

            PersistentCorrelationCount correlationNew = new PersistentCorrelationCount();
            correlationNew.setCount(correlationValue);
            correlationNew.setMetricEntityID(unifiedMEEntityID);
            correlationNew.setResolution(corrKey.resolution);
            correlationNew.setType(corrKey.type);
            correlationNew.setWhen(corrKey.when);
            em.persist(correlationNew);
            monitor.worked(1);
            correlationsPersisted++;

            // The threshold equals SAFE_BATCH, so each commit adds exactly one batch to total.
            if (correlationsPersisted >= 500) {
                total += SAFE_BATCH;
                correlationsPersisted = 0;
                em.getTransaction().commit();
                // Logs once every ten committed batches.
                if (total % 5000 == 0) {

                    DeliveryLog.io().log(
                            Level.INFO,
                            MessageFormat.format(
                                    "MyEclipse License Migration: {0} correlations created", total));
                }
            }
        }

        // Commits the last partial batch, which would otherwise be rolled back by doRun's finally
        // block.
        if (correlationsPersisted > 0) {
            em.getTransaction().commit();
            total = total + correlationsPersisted;
        }
        DeliveryLog
                .io()
                .log(Level.INFO,
                        MessageFormat
                                .format("MyEclipse License Migration: Finished creating MyEclipse "
                                        + "correlations, {0} created", total));
    }

    /**
     * Pages through one group's tick IDs in TICK_ENT 500 at a time. For each ID it persists a new
     * PersistentTickEntity linking that tick to the unified entity, using one transaction per
     * page. Only new links are persisted here, and the group's own rows stay as they are.
     */
    private void migrateTickEntitiesForLicense(EntityManager em,
            MyEclipseLicenseInfo licenseInfo, int unifiedMEEntityID, Set<Long> tickIDs,
            SubMonitor monitor) {

        String licenseGroup = licenseInfo.licenseGroup;
        int id = licenseInfo.licenseId;
        monitor.beginTask("Migrate ticks for " + licenseGroup, licenseInfo.ticksCount);

        DeliveryLog.io().log(Level.INFO,
                "MyEclipse License Migration: -------Migrating metric ticks for " + licenseGroup);
        int start = 0;
        int SAFE_BATCH = 500;
        // find the ticks for each myEclipse license
        Query ticksQuery = em
                .createNativeQuery("SELECT METRIC_TICK_ID FROM TICK_ENT WHERE METRIC_ENT_ID="
                        + id);
        ticksQuery.setMaxResults(SAFE_BATCH);
        ticksQuery.setFirstResult(start);

        boolean noMoreTicks = false;
        int tickCount = 0;

        // this could take a lot of time so start the transaction
        // manually for each batch
        while (!noMoreTicks) {
            List<Object> listTicks = ticksQuery.getResultList();
            int size = listTicks.size();
            if (size < SAFE_BATCH) {
                noMoreTicks = true;
            }

            // Logs when the running total after this page is a multiple of 5000, for example after
            // the tenth full page.
            if ((size + tickCount) % 5000 == 0) {
                DeliveryLog
                        .io()
                        .log(Level.INFO,
                                MessageFormat
                                        .format("MyEclipse License Migration: Migrating ticks {0} to {1} for {2}",
                                                start, tickCount + size, licenseGroup));
            }

            // start transaction
            em.getTransaction().begin();
            for (Object tickIDObj : listTicks) {
                PersistentTickEntity licenseTick = new PersistentTickEntity();
                // change the metric entity id to the unified one
                licenseTick.setEntityID(unifiedMEEntityID);

                // retrieve the tickID from the database
                try {
                    // avoid duplicate ticks
                    long tickID = ((Number) tickIDObj).longValue();
                    // Skips ticks already linked for an earlier group or page. The skip happens
                    // inside the open transaction and does not advance the monitor.
                    if (tickIDs.contains(new Long(tickID)))
                        continue;

                    licenseTick.setTickID(tickID);
                    em.persist(licenseTick);

                    // we only want to update ticks which haven't already been
                    // updated, they would probably result in exceptions
                    tickIDs.add(new Long(tickID));
                    monitor.worked(1);
                } catch (ClassCastException ex) {
                    // A non-numeric ID is logged and skipped. The rest of the page is still
                    // migrated.
                    DeliveryLog.io().log(Level.WARNING,
                            "Expected number from database, got " + tickIDObj);
                }
            }
            // Commits once per page, even if every tick on it was skipped.
            em.getTransaction().commit();
            // Counts rows read, including skipped duplicates, so the final log reports rows read
            // rather than links created.
            tickCount += size;
            start += SAFE_BATCH;
            ticksQuery.setFirstResult(start);
        }
        DeliveryLog
                .io()
                .log(Level.INFO,
                        MessageFormat
                                .format("MyEclipse License Migration: Finished Ticks migration for {0}, "
                                        + "{1} migrated", licenseGroup, tickCount));
    }

    /**
     * Selects METRIC_ENT rows by ENTITY_TYPE and ENTITY_REF, limited to one row, and returns that
     * row. If no row exists it returns null, or, when createIfNeeded is set, persists a new entity
     * in its own transaction and refreshes it so the generated id can be read. Because it begins a
     * transaction, it must not be called while one is active on em.
     */
    private PersistentMetricEntity findMetricEntity(PersistentMetricEntityType type, String ref,
            boolean createIfNeeded, EntityManager em) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM METRIC_ENT WHERE ENTITY_TYPE ='").append(type).append(
                "' AND ENTITY_REF ='");
        sql.append(ref);
        sql.append("'");
        // to protect against using dirty data in the database, limit the result
        // to the first metric entity
        Query query = MySQLSafeQueryUtil.createNativeQueryWithMaxResult(em, sql.toString(),
                PersistentMetricEntity.class, 1);
        PersistentMetricEntity entity = null;
        try {
            entity = (PersistentMetricEntity) query.getSingleResult();
        } catch (NoResultException ex) {
            if (!createIfNeeded) {
                return null;
            }
            entity = new PersistentMetricEntity();
            entity.setEntity(ref);
            entity.setType(type);
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
            // Reloads the committed row so getId returns the stored id.
            em.refresh(entity);
        }
        return entity;
    }

    @Override
    protected void setupInitialAlert(Alert alert) {
        // Sets the job's initial alert to an informational status.
        alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID,
                "Migrating MyEclipse Licenses"));
    }

    /**
     * Identifies a correlation row apart from its entity and count, so rows from different groups
     * with the same time, type and resolution merge into one map entry.
     */
    private class CorrelationKey {
        private long when;
        private PersistentMetricType type;
        private PersistentCorrelationResolution resolution;

        public CorrelationKey(long when, PersistentMetricType type,
                PersistentCorrelationResolution resolution) {
            this.when = when;
            this.type = type;
            this.resolution = resolution;
        }

        @Override
        public int hashCode() {
            // The long sum is cast to int, keeping its low 32 bits. Keys that are equal share
            // when, type and resolution, so their hashes always match.
            return (int) (when + 17 * type.toString().hashCode() + 31
                    * resolution.toString().hashCode());
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj)
                return true;
            if (!(obj instanceof CorrelationKey))
                return false;

            CorrelationKey castedObj = (CorrelationKey) obj;
            if (when != castedObj.when)
                return false;
            // The enums are compared by reference, which works because each enum constant is a
            // single instance.
            if (type != castedObj.type)
                return false;
            if (resolution != castedObj.resolution)
                return false;

            return true;
        }
    }

    /**
     * Holds one edition group's name and entity id, plus the correlation and tick counts that
     * doRun fills in. These counts size the progress children and the helpers' beginTask totals.
     */
    private class MyEclipseLicenseInfo {
        private String licenseGroup;
        private int licenseId;
        private int correlationCount;
        private int ticksCount;

        public MyEclipseLicenseInfo(String licenseGroup, int licenseId) {
            this.licenseGroup = licenseGroup;
            this.licenseId = licenseId;
        }

        public void setCorrelationCount(int correlationCount) {
            this.correlationCount = correlationCount;
        }

        public void setTicksCount(int ticksCount) {
            this.ticksCount = ticksCount;
        }
    }
}
