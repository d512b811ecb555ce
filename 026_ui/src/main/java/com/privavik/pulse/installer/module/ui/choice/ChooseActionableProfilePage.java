/*
 * Picks among client blueprints by install time and stores the pick as the actionable blueprint in
 * its context. Blueprints are sorted by install timestamp in ascending order. Each one is labelled
 * with a short install title and a longer description, and the same strings fill the table's two
 * columns. Whether each blueprint's own image is shown comes from a boolean configuration key.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.client.trans.ui.TransSelectable;
import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import org.eclipse.jface.viewers.IBaseLabelProvider;

public abstract class ChooseActionableProfilePage extends ChooseAbstractProfilePage<ClientBlueprint> {
    private BooleanKey useBlueprintKey;

    public ChooseActionableProfilePage(TextKey titleKey, TextKey messageKey, BooleanKey useBlueprintKey, ImageKey imageKey, Set<ClientBlueprint> blueprints) {
        super(titleKey, messageKey, imageKey, blueprints);
        this.useBlueprintKey = useBlueprintKey;
    }

    /**
     * A negative timestamp means not installed. Today's time uses the hour-minute format with an
     * AM/PM marker; other days use month, day and year.
     */
    private static String getBlueprintInstalledTitle(long installedOn) {
        if (installedOn < 0) {
            return "Not Installed";
        }

        StringBuffer buffer = new StringBuffer();
        Date date = new Date(installedOn);

        SimpleDateFormat format = null;
        if (isToday(date)) {
            // The single quotes make the formatter print the words literally instead of reading
            // them as pattern letters.
            format = new SimpleDateFormat("'" + "Today at" + "' h:mm a");
        } else {
            format = new SimpleDateFormat("MMM d, yyyy");
        }

        buffer.append(format.format(date));

        return buffer.toString();
    }

    /**
     * Uses isInstalled rather than the timestamp's sign, so the title and the description are
     * decided by different checks.
     */
    private static String getBlueprintInstalledDescription(ClientBlueprint blueprint) {
        if (!blueprint.isInstalled()) {
            return "Not Installed";
        }

        Date date = new Date(blueprint.getInstalledOn());
        SimpleDateFormat format = new SimpleDateFormat("'" + "Installed" + "' MMM d, yyyy 'at' h:mm a");
        StringBuffer buffer = new StringBuffer();
        buffer.append(format.format(date));
        buffer.append(" to ");
        // The install location is appended after " to ".
        buffer.append(blueprint.getInstallLocation());

        return buffer.toString();
    }

    /**
     * Compares year, month and day of month in the default calendar and time zone.
     */
    private static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && c.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && c.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean useBlueprintImage() {
        // get the value from configuration context
        IConfigurationContext configuationContext = getContextProvider().getContext(IConfigurationContext.class);
        // The image choice is read from the configuration each time it is asked for, not cached.
        return configuationContext.get(useBlueprintKey);
    }

    @Override
    protected Comparator<ClientBlueprint> createComparator() {
        return new ActionableBlueprintComparator();
    }

    @Override
    protected void updateTextAndNotes(TransSelectable selectable, ClientBlueprint blueprint) {
        selectable.setText(getBlueprintInstalledTitle(blueprint.getInstalledOn()));
        selectable.setNotes(getBlueprintInstalledDescription(blueprint));
    }

    @Override
    protected void saveBlueprintIntoContext(ClientBlueprint selectedBlueprint) {
        IActionableBlueprintContext actionableBlueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
        actionableBlueprintContext.setActionableBlueprint(selectedBlueprint);
    }
    

    @Override
    protected IBaseLabelProvider createLabelProvider(IImagesContext imagesContext, IConfigurationContext configurationContext) {
        return new BlueprintsLabelProvider(imagesContext, configurationContext);
    }
    
    /**
     * Returns only the sign of the difference, because casting a long difference to int could
     * wrap. For example, a difference of 2^32 milliseconds would truncate to 0. Equal timestamps
     * return 0, so the TreeSet keeps one of them.
     */
    public class ActionableBlueprintComparator implements Comparator<ClientBlueprint> {
        public int compare(ClientBlueprint bp1, ClientBlueprint bp2) {
            long diff = bp1.getInstalledOn() - bp2.getInstalledOn();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0;
        }
    }

    private class BlueprintsLabelProvider extends AbstractBlueprintsLabelProvider {
        public BlueprintsLabelProvider(IImagesContext images, IConfigurationContext config) {
            super(images, config);
        }

        /**
         * Column 0 shows the short title, column 1 the full description, and any other column is
         * empty.
         */
        public String getColumnText(Object obj, int col) {
            if (obj instanceof ClientBlueprint) {
                ClientBlueprint bp = (ClientBlueprint) obj;
                if (col == 0) {
                    return getBlueprintInstalledTitle(bp.getInstalledOn());
                } else if (col == 1) {
                    return getBlueprintInstalledDescription(bp);
                }
            }
            return "";
        }
    }
}
